package org.apache.http.entity.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import com.lanvavik.gcm.component.SdkUtils;

/**
 * name-value header.
 */
final class f extends a {

    private final List<SdkUtils.FormPart> d;

    public f(Charset charset, String boundary, List<SdkUtils.FormPart> parts) {
        super(charset, boundary);
        this.d = parts;
    }

    @Override
    public final List<SdkUtils.FormPart> a() {
        return d;
    }

    @Override
    protected final void a(SdkUtils.FormPart part, OutputStream outputStream) throws IOException {
        // Every field is written in insertion order. Names and values go through a(String,
        // OutputStream), which always encodes with g.a_3, not c.
        for (h field : part.getHeaders()) {
            a(field.a, outputStream);
            a(a_3, outputStream);
            a(field.b, outputStream);
            a(b_3, outputStream);
        }
    }
}
