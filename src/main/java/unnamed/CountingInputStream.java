package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter input stream that counts the bytes read from the wrapped stream.
 */
public final class CountingInputStream extends FilterInputStream {

  private InputStream input;

  public CountingInputStream(InputStream in) {
    super(in);
    this.input = in;
  }

  private long bytesRead = 0;

  public final long getBytesRead() {
    return bytesRead;
  }

  @Override
  public final int read() throws IOException {
    final int r = input.read();
    if (r >= 0) {
      bytesRead += 1;
    }
    return r;
  }

  @Override
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    final int readed = input.read(buffer, offset, length);
    if (readed > 0) {
      bytesRead += readed;
    }
    return readed;
  }

  @Override
  public final int read(byte[] buffer) throws IOException {
    final int readed = input.read(buffer);
    if (readed > 0) {
      bytesRead += readed;
    }
    return readed;
  }

  /**
   * Skips bytes in the wrapped stream and adds the skipped count.
   *
   * @param count The maximum number of bytes to discard from the stream.
   * @return The number of bytes actually discarded.
   * @throws IOException If an error occurs attempting to read from the input stream.
   */
  @Override
  public final long skip(final long count) throws IOException {
    final long skiped = input.skip(count);
    bytesRead += skiped;
    return skiped;
  }

}
