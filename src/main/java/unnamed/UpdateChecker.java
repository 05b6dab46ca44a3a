/*
 * Builds an update-check request that describes the installed APK and its versioned component
 * files, then decodes the server's reply. writeRequest writes method id 101 and a list of
 * serialized entries gathered by collectLocalEntries. readResponse decodes a typed object array.
 * Its first item describes the main APK and is broadcast locally under the CKUGR action. The
 * remaining items describe components, which are queued in pendingPatches and downloaded by a
 * ComponentDownloadTask. apkEntry is shared between the two phases, so writeRequest must run
 * first; otherwise apkEntry.name is null and the main item fails to parse.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import org.obvabex.common.utils.PackageUtil;

public final class UpdateChecker implements RequestMethod {

    /**
     * 通信协议号
     */
    private static final int GPROTO_METHOD = 101;

    private final Context context;
    /**
     * When true, isExpired never reports the check as skippable.
     */
    private final boolean force;
    /**
     * Forwarded unchanged into every main-APK broadcast as the "tag" extra.
     */
    private final int tag;
    /**
     * Filled by collectLocalEntries during writeRequest; its name is later compared with the file
     * name in the response's first item.
     */
    private final FileEntry apkEntry = new FileEntry();

    /**
     * Selects the .sig marker files in the app files directory; each marks a component named by
     * the marker without its 4-character suffix.
     */
    private final FilenameFilter sigFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".sig");
        }
    };

    /**
     * Components parsed from the response; handed to ComponentDownloadTask at the end of
     * readResponse.
     */
    private final LinkedList<DownloadInfo> pendingPatches = new LinkedList<DownloadInfo>();

    public UpdateChecker(Context context, boolean force, int tag) {
        this.context = context;
        this.force = force;
        this.tag = tag;
    }

    /**
     * Check whether to skip network request.
     */
    @Override
    public boolean isExpired() {
        if (force) {
            // Ignore interval for forced update request.
            Log.e("Guru.CheckUpdateMethod", "Force update");
            return false;
        }

        // Returning true means the request is skipped, so this is true exactly when UpgradeHelper
        // says no check is due.
        return !UpgradeHelper.shouldCheckUpdate(context);
    }

    @Override
    public int getMethodId() {
        return GPROTO_METHOD;
    }

    @Override
    public void writeRequest(OutputStream out) throws IOException {
        TypedDataOutput writer = new TypedDataOutput(out);
        writer.writeInt(GPROTO_METHOD);
        // Write local status as parameters.
        ArrayList<byte[]> entries = new ArrayList<byte[]>();
        // If collecting throws part-way, the entries added so far are still sent, possibly as an
        // empty list.
        try {
            collectLocalEntries(entries);
        } catch (Exception e) {
            Log.e("Guru.CheckUpdateMethod", "", e);
        }
        writer.writeObjects(entries.toArray());
    }

    @Override
    public void readResponse(TypedDataInput reader) throws IOException {
        // Null when the reply announces zero or a negative item count; the pending check and
        // saveCheckTime below still run.
        Object[] parameters = readObjects(reader);
        if (parameters != null) {
            int count = parameters.length;
            Log.i("Guru.CheckUpdateMethod", "update items = " + count);

            if (count > 0) {
                // Process the first item (main apk)
                try {
                    // The first item must be a byte array, or the whole reply is rejected,
                    // including any component items.
                    if (parameters[0] instanceof byte[]) {
                        byte[] b = (byte[]) parameters[0];
                        parseApkUpdateInfo(context, b, apkEntry.name, tag);
                        if (count > 1) {
                            // Process the following items (components)
                            for (int i = 1; i < count; ++i) {
                                // Later items are cast without a check; a non-byte[] item throws,
                                // is caught below, and ends the loop, keeping components already
                                // queued.
                                b = (byte[]) parameters[i];
                                parseComponentInfo(context, b, pendingPatches);
                            }
                        }
                    } else {
                        Log.e("Guru.CheckUpdateMethod", "Invalid response.");
                    }
                } catch (Exception e) {
                    Log.e("Guru.CheckUpdateMethod", "", e);
                }
            } else {
                Log.i("Guru.CheckUpdateMethod", "No update");
            }
        }

        if (pendingPatches.isEmpty()) {
            Log.i("Guru.CheckUpdateMethod", "No files to be updated.");
        } else {
            // A download task is started only when at least one component was queued.
            new ComponentDownloadTask(context, pendingPatches).startAsync();
        }
        // Recorded even when the reply was empty or its items failed to parse; only an IOException
        // from readObjects skips it.
        UpgradeHelper.saveCheckTime(context);
    }

    /**
     * Decodes an array: a type byte that must be 8, a signed 16-bit count, then per item a tag
     * byte and value (1 byte, 2 short, 3 int, 4 long, 5 string, 6 byte array, 7 string array).
     * Example: 08 00 02 06 … 06 … yields two byte arrays. A count of zero or less yields null, not
     * an empty array.
     */
    private static Object[] readObjects(TypedDataInput reader) throws IOException {
        int itemCount;
        int type = reader.input.read();
        // read() returns -1 at end of stream, so an empty reply fails here with "Invalid type -1".
        if (type != 8) {
            throw new IOException(
                    String.format("Invalid type %d, expected %d", type, 8));
        }
        short itemSize = reader.input.readShort();
        Object[] objects;
        if (itemSize > 0) {
            objects = new Object[itemSize];
            for (int i = 0; i < itemSize; ++i) {
                type = reader.input.read();
                switch (type) {
                    case 1:
                        // read() gives 0..255 and the cast wraps the upper half, so 200 becomes
                        // -56.
                        objects[i] = (byte) reader.input.read();
                        break;
                    case 2:
                        objects[i] = reader.input.readShort();
                        break;
                    case 3:
                        objects[i] = reader.input.readInt();
                        break;
                    case 4:
                        objects[i] = reader.input.readLong();
                        break;
                    case 5:
                        objects[i] = reader.readRawString();
                        break;
                    case 6:
                        objects[i] = reader.readRawBytes();
                        break;
                    case 7:
                        // A string array is its own 16-bit count followed by that many strings; a
                        // non-positive count stores null.
                        itemCount = reader.input.readShort();
                        String[] strings;
                        if (itemCount > 0) {
                            strings = new String[itemCount];
                            for (int j = 0; j < itemCount; ++j) {
                                strings[j] = reader.readRawString();
                            }
                        } else {
                            strings = null;
                        }
                        objects[i] = strings;
                        break;
                    default:
                        throw new IOException("Unsupported object type " + type);
                }
            }
        } else {
            objects = null;
        }
        return objects;
    }

    // Parses the main apk item and broadcasts the result.
    private static void parseApkUpdateInfo(Context context, byte[] data, String apkPath, int tag)
            throws Exception {
        // The item starts with a file name, and nothing is broadcast unless it equals the local
        // APK path passed in.
        TypedDataInput reader = new TypedDataInput(new ByteArrayInputStream(data));
        String fileName = reader.readString();
        Log.i("Guru.UpgradeParse", "update filename = " + fileName);
        if (apkPath.equals(fileName)) {
            byte type = reader.readByte();
            Log.i("Guru.UpgradeParse", "update type = " + type);
            // Only when the type passes GuluUtils.isLowBitSet does the item carry the full record
            // below; otherwise only the type byte is used.
            if (GuluUtils.isLowBitSet(type)) {
                // These reads must follow the field order of the serialized item; reordering
                // misreads every later field.
                String url = reader.readString();
                byte[] md5 = reader.readBytes();
                int size = reader.readInt();
                byte[] mergedMd5 = reader.readBytes();
                String version = reader.readString();
                String description = reader.readString();
                String title = reader.readString();
                String dialogImage = reader.readString();
                String notificationImage = reader.readString();
                Log.i("Guru.UpgradeParse",
                        String.format("Update type = %d,  url = %s, download md5 = %s, size = %d, merged md5 = %s, version = %s, description = %s, title = %s, dialog image = %s, notification image = %s",
                                type, url, md5 != null ? HexUtil.bytesToHex(md5) : "<null>", size,
                                mergedMd5 != null ? HexUtil.bytesToHex(mergedMd5) : "<null>", version, description,
                                title, dialogImage, notificationImage));
                // UpgradeInfo.parseIntent reads these extras back by the same keys.
                Intent intent = new Intent("org.ralvitix.action.CKUGR");
                intent.putExtra("ex_up_type", type);
                intent.putExtra("ex_up_url", url);
                intent.putExtra("ex_up_md5", md5);
                intent.putExtra("ex_up_size", size);
                intent.putExtra("ex_merge_md5", mergedMd5);
                intent.putExtra("ex_up_version", version);
                intent.putExtra("ex_up_description", description);
                intent.putExtra("ex_up_title", title);
                intent.putExtra("ex_up_dlg_img", dialogImage);
                intent.putExtra("ex_up_ntf_img", notificationImage);
                intent.putExtra("tag", tag);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Log.i("Guru.UpgradeParse", "Main app is update to date.");
                // The same action is sent with only the type and tag, so receivers always get a
                // reply for a matching main item.
                Intent intent = new Intent("org.ralvitix.action.CKUGR");
                intent.putExtra("ex_up_type", type);
                intent.putExtra("tag", tag);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        // Reached only when no read above throws.
        reader.close();
    }

    // Parses a component item and queues its download.
    private static void parseComponentInfo(Context context, byte[] data, LinkedList<DownloadInfo> downloads)
            throws Exception {
        TypedDataInput reader = new TypedDataInput(new ByteArrayInputStream(data));
        String fileName = reader.readString();
        Log.i("Guru.UpgradeParse", "update filename = " + fileName);
        // Names with a directory part are refused, e.g. "lib/x.so", whose File name is "x.so". An
        // empty name reads nothing further.
        if (!TextUtils.isEmpty(fileName) && !isPlainFileName(fileName)) {
            Log.e("Guru.UpgradeParse", "Invalid component name: " + fileName);
        } else if (!TextUtils.isEmpty(fileName)) {
            byte type = reader.readByte();
            Log.i("Guru.UpgradeParse", "update type = " + type);
            if (GuluUtils.isLowBitSet(type)) {
                // Items with the 2 bit set in the type are logged and not queued.
                if ((type & 2) != 0) {
                    Log.e("Guru.UpgradeParse", "Patch not supported");
                } else {
                    UpdateInfo info = new UpdateInfo(context, fileName, type, reader.readString());
                    info.md5 = reader.readBytes();
                    info.size = reader.readInt();
                    info.sigBytes = reader.readBytes();
                    info.versionCode = 0;
                    try {
                        // A version string that is not a number leaves versionCode at 0 rather
                        // than dropping the item.
                        info.versionCode = Integer.parseInt(reader.readString());
                    } catch (Exception e) {
                        Log.e("Guru.UpgradeParse", "", e);
                    }
                    Log.i("Guru.UpgradeParse", info.toString());
                    String parent = info.localFile.getParent();
                    if (parent != null) {
                        // The target's parent directory is created first so the temporary download
                        // file can be written beside it.
                        new File(parent).mkdirs();
                    }
                    // The suffix is the low 16 bits of the clock, 0..65535; e.g. 70000 ms & 0xffff
                    // = 4464 gives "<path>_4464".
                    String tempPath = info.localFile.getAbsolutePath() + "_"
                            + (System.currentTimeMillis() & 0xffffL);
                    downloads.add(new DownloadInfo(info.url, tempPath, info, 7));
                }
            } else {
                Log.i("Guru.UpgradeParse", "No need to update.");
            }
            reader.close();
        }
    }

    // A component name must be a single file name without any directory part.
    private static boolean isPlainFileName(String name) {
        // "." and ".." equal their own File name, so they are refused explicitly.
        return name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Adds the APK entry first; if that entry cannot be serialized, nothing else is added. Then it
     * reports bundled assets newer than their installed copies, then installed .sig-marked files
     * not already reported from assets.
     */
    private void collectLocalEntries(ArrayList<byte[]> buffers) {
        byte[] b;

        // APK
        apkEntry.name = context.getPackageCodePath();
        apkEntry.versionCode = PackageUtil.getSelfVersionCode(context);
        apkEntry.md5 = GuluUtils.computeFileDigest("MD5", new File(apkEntry.name));
        b = null;
        try {
            b = apkEntry.toBytes();
        } catch (IOException e) {
            Log.e("Guru.CheckUpdateMethod", "", e);
        }

        if (b != null) {
            buffers.add(b);
        } else {
            return;
        }

        // Components
        HashSet<String> assetNames = new HashSet<String>();
        AssetManager am = context.getAssets();
        String[] assets;
        try {
            // Lists only the top level of the assets.
            assets = am.list("");
        } catch (IOException e) {
            Log.e("Guru.CheckUpdateMethod", "", e);
            assets = null;
        }
        if (assets != null) {
            for (String sigFile : assets) {
                if (sigFile.endsWith(".sig")) {
                    // Drops ".sig", e.g. "foo.so.sig" becomes "foo.so".
                    String fileName = sigFile.substring(0, sigFile.length() - 4);
                    // Resolves inside the app files directory, the same directory scanned by the
                    // second pass.
                    File f = context.getFileStreamPath(fileName);
                    int assetVersion = GuluUtils.readAssetVersion(context, fileName);
                    int fileVersion = GuluUtils.readSigFileVersion(f.getAbsolutePath(), false);
                    // Example: asset v5 against installed v3 reports the asset. With equal
                    // versions it is skipped here, and the installed copy is reported by the
                    // second pass if its .sig exists there.
                    if (assetVersion > fileVersion) {
                        Log.i("Guru.CheckUpdateMethod", "[Check] Asset: " + fileName + ", v = " + assetVersion
                                + ", fv = " + fileVersion);
                        // Added before the digest is taken, so if the steps below fail, the second
                        // pass also skips this name and the component is not reported at all.
                        assetNames.add(fileName);
                        // Component file
                        InputStream is = null;
                        try {
                            FileEntry entry = new FileEntry();
                            entry.name = fileName;
                            entry.versionCode = assetVersion;
                            is = am.open(entry.name);
                            // Hashes the bundled asset's content, not the installed file.
                            entry.md5 = GuluUtils.computeStreamDigest("MD5", is);
                            b = entry.toBytes();
                            buffers.add(b);
                        } catch (Exception e) {
                            Log.e("Guru.CheckUpdateMethod", "", e);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } else {
                        Log.i("Guru.CheckUpdateMethod", "[Skip] Asset: " + fileName + ", v = " + assetVersion
                                + ", fv = " + fileVersion);
                    }
                }
            }
        }


        File filesDir = context.getFilesDir();
        // Null when the directory cannot be listed.
        File[] files = filesDir.listFiles(sigFilter);
        if (files != null) {
            for (File sigFile : files) {
                String sigName = sigFile.getName();
                String fileName = sigName.substring(0, sigName.length() - 4);

                // A name already reported from assets is not sent twice.
                if (assetNames.contains(fileName)) {
                    Log.i("Guru.CheckUpdateMethod", fileName + ": using assets.");
                } else {
                    // The component file sits beside its .sig marker with the suffix removed.
                    File f = new File(sigFile.getParentFile(), fileName);
                    try {
                        // Normal file
                        FileEntry entry = new FileEntry();
                        if ("APRCVR".equals(fileName)) {
                            // This one component is reported with a ".zip" suffix added to its
                            // name.
                            entry.name = fileName + ".zip";
                            entry.versionCode = GuluUtils
                                    .readSigFileVersion(f.getAbsolutePath(), true);
                            // No MD5 is sent for this entry
                            entry.md5 = null;
                        } else {
                            entry.name = fileName;
                            entry.versionCode = GuluUtils
                                    .readSigFileVersion(f.getAbsolutePath(), true);
                            // A missing file still produces an entry with its version and a null
                            // MD5.
                            if (f.isFile()) {
                                entry.md5 = GuluUtils.computeFileDigest("MD5", f);
                            }
                        }
                        b = entry.toBytes();
                        buffers.add(b);
                    } catch (Exception e) {
                        Log.e("Guru.CheckUpdateMethod", "", e);
                    }
                }
            }
        } else {
            Log.i("Guru.CheckUpdateMethod", "No sig in files");
        }
    }

    /**
     * One request entry, serialized as name string, int version code and MD5 bytes, which may be
     * null, through TypedDataOutput.
     */
    final class FileEntry {
        public String name;
        public int versionCode;
        public byte[] md5;

        final byte[] toBytes() throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TypedDataOutput writer = new TypedDataOutput(os);
            writer.writeString(name);
            writer.writeInt(versionCode);
            writer.writeBytes(md5);
            writer.close();

            Log.i("Guru.CheckUpdateMethod",
                    name + ": " + (md5 != null ? HexUtil.bytesToHex(md5) : "<no hash>")
                            + ", versionCode = " + versionCode);
            return os.toByteArray();
        }
    }
}
