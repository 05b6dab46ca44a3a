/*
 * Output filter that XORs every byte with a fixed key before passing it on; XorInflaterInputStream
 * undoes the same XOR when reading.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 异或过滤输出流.
 * <p>
 */
public final class XorOutputStream extends FilterOutputStream {

    private byte key;

    public XorOutputStream(OutputStream out, byte key) {
        super(out);
        this.key = key;
    }

    public final void write(int oneByte) throws IOException {
        // Byte 0x41 with key 0x0f is written as 0x4e, and the same key turns it back into 0x41.
        out.write((oneByte & 0xFF) ^ key);
    }

    public final void write(byte[] buffer) throws IOException {
        for (int i = 0; i < buffer.length; i++) {
            write(buffer[i]);
        }
    }

    public final void write(byte[] buffer, int offset, int count) throws IOException {
        // Array writes go byte by byte through write(int), so each byte is XORed exactly once.
        for (int i = 0; i < count; i++) {
            write(buffer[offset + i]);
        }
    }

}
