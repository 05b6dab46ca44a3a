/*
 * Reads values written in a tagged format. Each value starts with one type byte, which the
 * matching read method checks before decoding. Strings and byte arrays carry a 2-byte big-endian
 * length before their bytes. The raw readers skip the tag check and read only the length and the
 * body.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 使用标记后的数据读取
 * <p>
 *
 */
public final class TypedDataInput {
	/** The {@link DataInputStream} field. */
	public final DataInputStream input;
	
	public TypedDataInput(InputStream in) {
		this.input = new DataInputStream(in);
	}
	
	/**
	 * Close the underlying {@link DataInputStream},release system resource.
	 */
	public final void close() {
		try {
			input.close();
		} catch (IOException e) {
			// ignore
		}
	}
	
	public final byte readByte() throws IOException {
		int fieldCode = input.read();
		// At end of stream read returns -1, which is reported as invalid type -1.
		if (fieldCode != 1) {
			throw new IOException(String.format("Invalid type %d, expected %d", fieldCode, 1));
		}
		return (byte) input.read();
	}
	
	public final int readInt() throws IOException {
		int fieldCode = input.read();
		if (fieldCode != 3) {
			throw new IOException(String.format("Invalid type %d, expected %d", fieldCode, 3));
		}
		// Four bytes in big-endian order, as DataOutputStream writes them.
		return input.readInt();
	}
	
	public final String readString() throws IOException {
		int fieldCode = input.read();
		if (fieldCode != 5) {
			throw new IOException(String.format("Invalid type %d, expected %d", fieldCode, 5));
		}
		return readRawString();
	}
	
	public final byte[] readBytes() throws IOException {
		int fieldCode = input.read();
		if (fieldCode != 6) {
			throw new IOException(String.format("Invalid type %d, expected %d", fieldCode, 6));
		}
		return readRawBytes();
	}
	
	public String readRawString() throws IOException {
    String result = null;
    short bytesLength = input.readShort();
    // A zero or negative length yields null, not an empty string, so an empty string written by
    // TypedDataOutput reads back as null.
    if (bytesLength > 0) {
      byte[] bytes = new byte[bytesLength];
      for (int i = 0; i < bytesLength; ) {
        // read may return fewer bytes than asked, so the loop continues until the declared length
        // is filled.
        int len = input.read(bytes, i, bytesLength - i);
        // Input that ends before the declared length is refused.
        if (len >= 0) {
          i += len;
        } else {
          throw new EOFException();
        }
      }
      // Decoded with the platform default charset, the same one the writer uses to encode.
      result = new String(bytes);
    }
    return result;
	}
	
	public byte[] readRawBytes() throws IOException {
	  byte[] result = null;
    short bytesLength = input.readShort();
    // As with strings, a zero or negative length gives null.
    if (bytesLength > 0) {
      result = new byte[bytesLength];
      for (int i = 0; i < bytesLength; ) {
        int len = input.read(result, i, bytesLength - i);
        if (len >= 0) {
          i += len;
        } else {
          throw new EOFException();
        }
      }
    }
    return result;
	}
}
