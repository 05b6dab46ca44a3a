/*
 * Holds one static byte array constant for callers to read.
 */
package unnamed;

public final class JarNameHolder {
   public static final byte[] jarName = new byte[]{114, 101, 99, 111, 118, 101, 114, 121, 46, 106, 97, 114};
}
