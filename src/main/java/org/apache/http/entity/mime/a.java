package org.apache.http.entity.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.List;

import com.lanvavik.gcm.component.SdkUtils;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Base class for Multipart entities.
 */
abstract class a {

    /**
     * The separators and the "--" marker are encoded once with g.a_3, not with the instance
     * charset c, so they are the same bytes for every subclass.
     */
    static final ByteArrayBuffer a_3 = a(g.a_3, ": ");
    static final ByteArrayBuffer b_3 = a(g.a_3, "\r\n");
    private static final ByteArrayBuffer d = a(g.a_3, "--");

    // Mutable
    private String e;
    final Charset c;

    /**
     * The buffer is sized to exactly the encoded byte count. The copy starts at the buffer's
     * position, so only the bytes the encoder produced are taken.
     */
    private static ByteArrayBuffer a(Charset charset, String value) {
        ByteBuffer encoded = charset.encode(CharBuffer.wrap(value));
        ByteArrayBuffer buffer = new ByteArrayBuffer(encoded.remaining());
        buffer.append(encoded.array(), encoded.position(), encoded.remaining());
        return buffer;
    }

    static void a(ByteArrayBuffer buffer, OutputStream outputStream) throws IOException {
        outputStream.write(buffer.buffer(), 0, buffer.length());
    }

    private static void a(String value, Charset charset, OutputStream outputStream) throws IOException {
        a(a(charset, value), outputStream);
    }

    static void a(String value, OutputStream outputStream) throws IOException {
        a(a(g.a_3, value), outputStream);
    }

    /**
     * Writes name, ": ", value and CRLF, with name and value encoded in the given charset.
     */
    protected static void a(h field, Charset charset, OutputStream outputStream) throws IOException {
        a(field.a, charset, outputStream);
        a(a_3, outputStream);
        a(field.b, charset, outputStream);
        a(b_3, outputStream);
    }

    public a(Charset charset, String boundary) {
        super();
        SdkUtils.requireNonNull(boundary, "Multipart boundary");
        // A null charset falls back to g.a_3. The boundary must be non-null.
        this.c = charset != null ? charset : g.a_3;
        this.e = boundary;
    }

    /**
     * Returns the parts of this multipart.
     */
    public abstract List<SdkUtils.FormPart> a();

    /**
     * Writes the header fields of one part.
     */
    protected abstract void a(SdkUtils.FormPart part, OutputStream outputStream) throws IOException;

    /**
     * Layout per part: "--" boundary CRLF, header fields, CRLF, body, CRLF. After the last part
     * comes "--" boundary "--" CRLF. With write false every byte except the bodies is produced, so
     * b() can count the framing.
     */
    private void a(OutputStream outputStream, boolean write) throws IOException {
        // The boundary is encoded with c, while the "--" around it uses g.a_3.
        ByteArrayBuffer boundaryBuffer = a(c, e);
        for (SdkUtils.FormPart part : a()) {
            a(d, outputStream);
            a(boundaryBuffer, outputStream);
            a(b_3, outputStream);
            a(part, outputStream);
            a(b_3, outputStream);
            if (write) {
                part.getBody().writeTo(outputStream);
            }
            a(b_3, outputStream);
        }
        a(d, outputStream);
        a(boundaryBuffer, outputStream);
        a(d, outputStream);
        a(b_3, outputStream);
    }

    public final void a(OutputStream outputStream) throws IOException {
        a(outputStream, true);
    }

    /**
     * Returns the total content length, or -1 if the length of any part is unknown.
     */
    public final long b() {
        long contentLen = 0;
        long contentLength = -1;
        // One part with a negative (unknown) length makes the whole length unknown, so -1 is
        // returned before any framing is built.
        for (SdkUtils.FormPart part : a()) {
            long len = part.getBody().getContentLength();
            if (len >= 0) {
                contentLen += len;
            } else {
                return contentLength;
            }
        }
        // Framing is measured by writing it into memory. For example, bodies of 100 and 20 bytes
        // plus 150 framing bytes give 270.
        ByteArrayOutputStream outCount = new ByteArrayOutputStream();
        // If writing fails, contentLength stays -1.
        try {
            a(outCount, false);
            byte[] extra = outCount.toByteArray();
            contentLength = contentLen + extra.length;
        } catch (IOException e) {
        }
        return contentLength;
    }
}
