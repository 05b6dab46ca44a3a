/*
 * Decompresses a raw deflate stream whose compressed bytes were each XORed with a one-byte key.
 * read pulls up to 512 bytes from the wrapped stream into inputBuffer, undoes the XOR in place and
 * feeds the bytes to the Inflater. It repeats until the Inflater yields output or finishes. The
 * read, skip and available methods check the closed flag. close releases the Inflater and the
 * wrapped stream once.
 */
package unnamed;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * 读取先用zip压缩,再用简单的异或修改过的数据流.
 */
public final class XorInflaterInputStream extends FilterInputStream {
  
  private final byte key;
  
  /**
   * true selects nowrap mode, meaning the input has no zlib header or checksum.
   */
  private Inflater inflater = new Inflater(true);
  
  private byte[] inputBuffer = new byte[512];
  
  /**
   * Number of valid bytes in inputBuffer after the last fill; the Inflater is given exactly this
   * many.
   */
  private int chunkLength;

  private boolean closed = false;
  
  public XorInflaterInputStream(InputStream in, byte key) {
    super(in);
    this.key = key;
  }
  
  private void ensureOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream closed");
    }
  }
  
  /**
   * Set once the Inflater finishes or the stream ends; available reports it.
   */
  private boolean eof = false;
  
  private byte[] singleByte = new byte[1];
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final int read() throws IOException {
    ensureOpen();
    // The byte is masked to 0..255, so 0xff comes back as 255 and is not confused with -1 at the
    // end.
    return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xff;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    ensureOpen();
    if (buffer == null) {
      throw new NullPointerException();
    }
    // Same argument checks as InputStream.read; a zero length returns 0 without touching the
    // Inflater.
    if (offset < 0 || length < 0 || length > buffer.length - offset) {
      throw new IndexOutOfBoundsException();
    } else if (length == 0) {
      return 0;
    }
    do {
      try {
        int count;
        // Try to read decompressed data...
        if ((count = inflater.inflate(buffer, offset, length)) != 0) {
          return count;
        }
        // if inflater.needsDictionary() is true, it means zip input contains a dictionary, but in this implementation, it is not supported
        if (inflater.finished() || inflater.needsDictionary()) {
          eof = true;
          return -1;
        }
        // Another chunk is read only when the Inflater has consumed all its input; otherwise the
        // loop inflates again.
        if (inflater.needsInput()) {
          fillInput();
        }
      } catch (final DataFormatException e) {
        final String message = e.getMessage();
        throw new ZipException(message == null ? "Invalid data format" : message);
      }
    } while (true);
  }

  /**
   * If the inflater's eof has not reached, return 1, else return 0.
   */
  @Override
  public final int available() throws IOException {
    ensureOpen();
    // 1 means more data may follow, not that a byte can be read without blocking.
    return eof ? 0 : 1;
  }

  private final byte[] skipBuffer = new byte[512];

  @Override
  public final long skip(final long byteCount) throws IOException {
    if (byteCount < 0) {
      throw new IllegalArgumentException("skip " + byteCount);
    }
    ensureOpen();
    // Requests larger than Integer.MAX_VALUE are capped, and the bytes are read and discarded up
    // to 512 at a time, so skip(1200) reads 512, 512 and 176.
    int toSkip = (int) Math.min(byteCount, Integer.MAX_VALUE);
    int skipped = 0;
    while (skipped < toSkip) {
      int next = toSkip - skipped;
      if (next > skipBuffer.length) {
        next = skipBuffer.length;
      }
      final int count = read(skipBuffer, 0, next);
      if (count == -1) {
        eof = true;
        break;
      }
      skipped += count;
    }
    return skipped;
  }

  public final void close() throws IOException {
    if (!closed) {
      // end frees the Inflater; the closed flag keeps a second close from ending it twice.
      inflater.end();
      in.close();
      closed = true;
    }
  }

  // -------------------------------- Private Method ------------------------------------------------------------------------------------------

  /**
   * Fill compressed data in the buffer, and update the inflater by feed these data. <br/>
   * The data is encrypted with specific key.
   * 
   * @throws IOException
   */
  private void fillInput() throws IOException {
    ensureOpen();
    chunkLength = in.read(inputBuffer, 0, inputBuffer.length);
    // Compressed input that ends before the Inflater finishes is treated as an error, not a normal
    // end.
    if (chunkLength == -1) {
      throw new EOFException("Unexpected end of input stream");
    }
    // Decrypt the inputBuffer
    for (int i = 0; i < chunkLength; i++) {
      // XOR with the same key that XorOutputStream applies; applying it a second time restores the
      // original byte.
      inputBuffer[i] ^= key;
    }
    inflater.setInput(inputBuffer, 0, chunkLength);
  }

  @Override
  public final boolean markSupported() {
    // No mark/reset, because the Inflater's state cannot be rewound.
    return false;
  }

}
