package org.apache.http.entity.mime;

import java.nio.charset.Charset;

/**
 * Charsets of the multipart framing: a_3 for the separators, b for RFC 6532 header fields.
 */
final class g {
    static final Charset a_3 = Charset.forName("US-ASCII");
    static final Charset b = Charset.forName("UTF-8");

    private g() {
    }
}
