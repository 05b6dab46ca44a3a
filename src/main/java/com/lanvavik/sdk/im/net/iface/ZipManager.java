/*
 * Picks a compression codec by HTTP content-encoding name and forwards compress and decompress
 * calls to it. getInstance keeps one shared manager and replaces it whenever the requested
 * encoding differs from the one it holds. "deflate" or "gzip", in any letter case and after
 * trimming, selects DeflateWapper or GzipWapper. With no encoding set, both operations return null
 * without calling a codec.
 */
package com.lanvavik.sdk.im.net.iface;

import android.text.TextUtils;

import com.lanvavik.sdk.im.net.iface.zip.DeflateWapper;
import com.lanvavik.sdk.im.net.iface.zip.GzipWapper;

public class ZipManager {
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ENCODING_DEFLATE = "deflate";
    public static final String ENCODING_GZIP = "gzip";
    /**
     * The one shared manager; getInstance reads and replaces it under the class lock.
     */
    private static ZipManager zipManager = null;

    public interface IZipWapper {
        public byte[] compress(byte[] src);

        public byte[] decompress(byte[] src);
    }

    IZipWapper iZipWapper;

    public ZipManager() {

    }

    private String zip;

    private ZipManager(String type) {
        if (!TextUtils.isEmpty(type)) {
            zip = type.trim();

            if (ENCODING_DEFLATE.equalsIgnoreCase(zip)) {
                iZipWapper = new DeflateWapper();
            } else if (ENCODING_GZIP.equalsIgnoreCase(zip)) {
                iZipWapper = new GzipWapper();
            }
        }
    }

    /**
     * The manager for this encoding; the last one made is kept and reused while callers ask for
     * the same encoding.
     */
    public static final synchronized ZipManager getInstance(String type) {
        // The comparison is exact and case-sensitive, so getInstance("gzip") followed by
        // getInstance("GZIP") builds a second manager, even though both choose GzipWapper.
        if (zipManager == null || !TextUtils.equals(zipManager.zip, type)) {
            zipManager = new ZipManager(type);
        }

        return zipManager;
    }

    public byte[] compress(byte[] src) {
        // A null or empty encoding gives null here, and callers must handle null as well as a byte
        // array.
        if (TextUtils.isEmpty(zip)) {
            return null;
        } else {
            return iZipWapper.compress(src);
        }
    }

    public byte[] decompress(byte[] src) {
        if (TextUtils.isEmpty(zip)) {
            return null;
        } else {
            return iZipWapper.decompress(src);
        }
    }

    public static String getAllZipType() {
        // Returns "gzip,deflate": the two supported names joined with a comma, gzip first.
        return ENCODING_GZIP + "," + ENCODING_DEFLATE;
    }
}
