/*
 * Gzip codec for ZipManager.IZipWapper built on the java.util.zip streams; both directions return
 * an empty array unchanged, and an IOException leaves whatever bytes were already produced as the
 * result.
 */
package com.lanvavik.sdk.im.net.iface.zip;

import com.lanvavik.sdk.im.net.iface.ZipManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipWapper implements ZipManager.IZipWapper {
    private static final String TAG = "GzipUtil";

    public GzipWapper() {

    }

    @Override
    public byte[] compress(byte[] data) {

        if (data.length == 0) return data;
        ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
        GZIPOutputStream gzip_stream;
        try {
            gzip_stream = new GZIPOutputStream(out_stream);
            gzip_stream.write(data);
            // finish() writes the gzip trailer with its CRC and length; only after it do the bytes
            // in out_stream form a complete gzip stream.
            gzip_stream.finish();
            gzip_stream.close();
        } catch (IOException e) {

        }

        return out_stream.toByteArray();

    }

    @Override
    public byte[] decompress(byte[] data) {

        if (data.length == 0) return data;
        ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
        ByteArrayInputStream in_stream = new ByteArrayInputStream(data);
        GZIPInputStream unzip_stream;
        try {
            unzip_stream = new GZIPInputStream(in_stream);
            byte[] buffer = new byte[1024];
            int offset = -1;
            // read returns -1 at the end of the gzip data; input without a gzip header already
            // fails in the constructor and gives an empty array.
            while ((offset = unzip_stream.read(buffer)) >= 0) {
                out_stream.write(buffer, 0, offset);
            }
        } catch (IOException e) {
        }

        return out_stream.toByteArray();
    }


}
