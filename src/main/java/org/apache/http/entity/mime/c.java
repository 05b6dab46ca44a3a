package org.apache.http.entity.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import com.lanvavik.gcm.component.SdkUtils;

/**
 * Multipart/form header.
 */
final class c extends a {

    private final List<SdkUtils.FormPart> d;

    public c(Charset charset, String boundary, List<SdkUtils.FormPart> parts) {
        super(charset, boundary);
        this.d = parts;
    }

    @Override
    public final List<SdkUtils.FormPart> a() {
        return d;
    }

    @Override
    protected final void a(SdkUtils.FormPart part, OutputStream outputStream) throws IOException {
        b header = part.getHeaders();
        // The part must carry a Content-Disposition field, because lookup returns null when it is
        // absent.
        a(header.a("Content-Disposition"), c, outputStream);
        if (part.getBody().getFilename() != null) {
            a(header.a("Content-Type"), c, outputStream);
        }
    }
}
