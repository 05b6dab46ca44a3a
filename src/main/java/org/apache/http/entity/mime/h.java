package org.apache.http.entity.mime;

/**
 * One header field of a multipart part: name a, value b.
 */
public final class h {
    final String a;
    final String b;

    public h(String name, String value) {
        this.a = name;
        this.b = value;
    }

    @Override
    public String toString() {
        return a + ": " + b;
    }
}
