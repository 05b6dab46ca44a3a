/*
 * Takes a downloaded file at filePath, checks it against the expected MD5 in UpdateInfo when one
 * is present, and moves it onto UpdateInfo.localFile. An existing target is first renamed to a
 * .tmp backup. The backup is put back if the move fails and deleted if it succeeds. After a
 * successful move the handler writes a .sig file with the version code and sends a local broadcast
 * carrying the configured file name as extra "ex_fn".
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class UpgradeFileHandler implements Runnable {

    private static final String TAG = "Guru.UpgradeFileHandler";

    private final UpdateInfo info;
    private final String filePath;
    private final Context context;

    public UpgradeFileHandler(Context ctx, String path, UpdateInfo updateInfo) {
        context = ctx;
        filePath = path;
        info = updateInfo;
    }

    @Override
    public final void run() {
        Log.i(TAG, "[Process] " + filePath + " -> " + info.localFile.getAbsolutePath());

        // With no expected digest the file is accepted unchecked. On a mismatch the downloaded
        // file is deleted and the target is left untouched.
        if (info.md5 != null) {
            File srcFile = new File(filePath);
            byte[] digest = GuluUtils.computeFileDigest("MD5", srcFile);
            if (!Arrays.equals(info.md5, digest)) {
                Log.e(TAG, "MD5 Check: Fail, expected = " + HexUtil.bytesToHex(info.md5));
                srcFile.delete();
                return;
            }
            Log.i(TAG, "MD5 Check: OK");
        } else {
            Log.i(TAG, "No MD5 checksum from server.");
        }

        String localFileStr = info.localFile.getAbsolutePath();
        boolean success = false;
        // The old file is moved aside first so the rename has a free target and the previous
        // content can be restored.
        if (info.localFile.exists()) {
            File oldFile = new File(localFileStr + ".tmp");
            if (info.localFile.renameTo(oldFile)) {
                Log.i(TAG, localFileStr + " renamed to " + oldFile.getAbsolutePath());
                if ((new File(filePath)).renameTo(info.localFile)) {
                    success = true;
                    Log.i(TAG, filePath + " renamed to " + localFileStr);
                    
                    if (oldFile.delete())
                        Log.i(TAG, oldFile.getAbsolutePath() + " deleted");
                    else
                        Log.e(TAG, oldFile.getAbsolutePath() + " delete failed");
                    // write sig file
                    writeSigFile(localFileStr, info.versionCode);
                } else {
                    Log.e(TAG, filePath + ": rename failed");
                    // Puts the backup back so the target keeps its old content; the downloaded
                    // file stays at filePath.
                    oldFile.renameTo(info.localFile);
                }
            } else {
                // If the old file cannot be moved aside, nothing is replaced, success stays false
                // and no broadcast is sent.
                Log.e(TAG, localFileStr + ": rename failed");
            }
        } else {
            if (new File(filePath).renameTo(info.localFile)) {
                success = true;
                Log.i(TAG, filePath + " renamed to " + localFileStr);
                // write sig file
                writeSigFile(localFileStr, info.versionCode);
            } else {
                Log.e(TAG, filePath + " failed renaming to " + localFileStr);
            }
        }

        // notify main thread
        if (success) {
        	// Only a completed move sends the broadcast. The extra carries the configured
        	// filename, not the resolved absolute path.
        	String filename = info.filename;
			Log.d(TAG, "notifyMainThread, filename="+filename);
			Intent intent = new Intent("com.apus.launcher.action.FUD");
			intent.putExtra("ex_fn", filename);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Writes versionCode and a newline to out + ".sig" in the platform default charset. Failures
     * are only logged, so the caller still counts the move as successful.
     */
    private static void writeSigFile(String out, int versionCode) {
        if (versionCode == 0) {
            Log.i(TAG, out + ": no sig file needed");
        }

        FileOutputStream fis = null;
        try {
            fis = new FileOutputStream(out + ".sig");
            fis.write((versionCode + "\n").getBytes());
            fis.flush();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                    // ignored
                }
            }
        }
    }
}
