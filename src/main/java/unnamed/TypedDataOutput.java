/*
 * Writes values in a tagged binary form: one type byte followed by the value in DataOutputStream's
 * big-endian encoding. The tags are 1 byte, 2 short, 3 int, 4 long, 5 string, 6 byte array, 7
 * string array and 8 mixed array. Strings and arrays are prefixed with a 2-byte count, and a null
 * or empty value is written as count 0. TypedDataInput reads back tags 1, 3, 5 and 6 with the same
 * layout.
 */
package unnamed;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * 类型数据输出
 * <p>
 *
 */
public final class TypedDataOutput {
  /** The backed {@link DataOutputStream}. */
  private final DataOutputStream out;
  
  /**
   * Construct a {@link TypedDataOutput} instance, the parameter is used to construct the backed {@link DataOutputStream}.
   * 
   * @param out the {@link DataOutputStream}, recommended to use {@link java.io.BufferedOutputStream} wrapped.
   */
  public TypedDataOutput(OutputStream out) {
    // Every write goes through this wrapper; close also closes the stream passed in here.
    this.out = new DataOutputStream(out);
  }
  
  /**
   * Close the backed {@link DataOutputStream}. Release the system resource.
   */
  public final void close() {
    try {
      out.close();
    } catch (IOException e) {
      //ignore
    }
  }
  
  public final void writeByte(byte value) throws IOException {
    out.write(1);
    out.write(value);
  }
  
  public final void writeShort(short value) throws IOException {
    out.write(2);
    out.writeShort(value);
  }
  
  public final void writeInt(int value) throws IOException {
    out.write(3);
    out.writeInt(value);
  }
  
  public final void writeLong(long value) throws IOException {
    out.write(4);
    out.writeLong(value);
  }
  
  public final void writeString(final String value) throws IOException {
    out.write(5);
    // The length counts encoded bytes, not characters, so a character that encodes to two bytes
    // adds 2.
    if (value != null) {
      final byte[] data = value.getBytes();
      out.writeShort((short) data.length);
      if (data.length > 0) {
        out.write(data);
      }
    } else {
      out.writeShort(0);
    }
  }
  
  public final void writeBytes(final byte[] data) throws IOException {
    out.write(6);
    // Null and empty arrays produce the same bytes, tag 6 then 0, so a reader cannot tell them
    // apart.
    if (data != null && data.length > 0) {
      out.writeShort((short) data.length);
      out.write(data);
    } else {
      out.writeShort(0);
    }
  }
  
  public final void writeStrings(final String[] values) throws IOException {
    out.write(7);
    if (values != null && values.length > 0) {
      // The element count comes first, then each element as a 2-byte length and its bytes, without
      // per-element tags.
      out.writeShort(values.length);
      for (final String s : values) {
        // Null and empty elements both become length 0.
        if (TextUtils.isEmpty(s)) {
          out.writeShort(0);
        } else {
          final byte[] data = s.getBytes();
          out.writeShort((short) data.length);
          if (data.length > 0) {
            out.write(data);
          }
        }
      }
    } else {
      out.writeShort(0);
    }
  }
  
  public final void writeObjects(Object[] values) throws IOException {
    out.write(8);
    if (values != null && values.length > 0) {
      out.writeShort(values.length);
      // Each element is written with its own type tag through the single-value writers; null
      // elements write nothing.
      for (Object value : values) {
        if (value == null) {
          continue;
        }
        if (value instanceof Byte) {
          writeByte((Byte) value);
        } else if (value instanceof Short) {
          writeShort((Short) value);
        } else if (value instanceof Integer) {
          writeInt((Integer) value);
        } else if (value instanceof Long) {
          writeLong((Long) value);
        } else if (value instanceof String) {
          writeString((String) value);
        } else if (value instanceof byte[]) {
          writeBytes((byte[]) value);
        } else if (value instanceof String[]) {
          writeStrings((String[]) value);
        } else {
          // When this is thrown, the elements before the unsupported one have already been
          // written.
          throw new InvalidParameterException("Unsupported data type " + value.getClass().getName());
        }
      }
    } else {
      out.writeShort(0);
    }
  }

}
