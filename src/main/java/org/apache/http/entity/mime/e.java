package org.apache.http.entity.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import com.lanvavik.gcm.component.SdkUtils;

/**
 * Writes every header field of a part using the {@link g#b} charset.
 */
final class e extends a {

    private final List<SdkUtils.FormPart> d;

    public e(Charset charset, String boundary, List<SdkUtils.FormPart> parts) {
        super(charset, boundary);
        this.d = parts;
    }

    @Override
    public final List<SdkUtils.FormPart> a() {
        return d;
    }

    @Override
    protected final void a(SdkUtils.FormPart part, OutputStream outputStream) throws IOException {
        // Every field is written in insertion order, encoded with g.b whatever charset this
        // instance holds.
        for (h field : part.getHeaders()) {
            a(field, g.b, outputStream);
        }
    }
}
