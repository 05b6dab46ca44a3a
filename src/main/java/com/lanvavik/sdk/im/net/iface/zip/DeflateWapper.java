/*
 * Compresses and restores byte arrays with zlib-format Deflate from java.util.zip, as one codec
 * behind ZipManager.IZipWapper. Each call builds its own Deflater or Inflater, drains it through a
 * 1024-byte buffer and then ends it, so no state is kept between calls.
 */
package com.lanvavik.sdk.im.net.iface.zip;

import com.lanvavik.sdk.im.net.iface.ZipManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeflateWapper implements ZipManager.IZipWapper {

    @Override
    public byte[] compress(byte[] data) {
        Deflater compresser = new Deflater();
        // Maximum level gives the smallest output for the most CPU; an empty input still yields a
        // short zlib stream rather than an empty array.
        compresser.setLevel(Deflater.BEST_COMPRESSION);
        compresser.setInput(data);
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        byte[] buf = new byte[1024];
        while (!compresser.finished()) {
            int i = compresser.deflate(buf);
            bos.write(buf, 0, i);
        }
        compresser.end();
        try {
            bos.close();
        } catch (IOException e) {

        }
        return bos.toByteArray();

    }

    @Override
    public byte[] decompress(byte[] decompressData) {
        Inflater decompresser = new Inflater();
        decompresser.setInput(decompressData);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(decompressData.length);
        byte[] buf = new byte[1024];
        while (!decompresser.finished()) {
            try {
                int i = decompresser.inflate(buf);
                // Zero output with no input left (truncated data) or with a preset dictionary
                // required would never reach finished(); breaking here, or on a
                // DataFormatException, returns only what was inflated so far.
                if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    break;
                }
                bos.write(buf, 0, i);
            } catch (DataFormatException e) {
                break;
            }
        }
        decompresser.end();
        try {
            bos.close();
        } catch (IOException ioe) {

        }
        return bos.toByteArray();
    }


}
