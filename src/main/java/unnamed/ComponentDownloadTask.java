/*
 * Downloads an update list on one background thread. runUpdate drops the files that are already
 * current, broadcasts the total size, waits briefly, then batch-downloads the rest. Each finished
 * file comes back to onFileDownloaded, which hands files of the expected size to
 * UpgradeFileHandler and deletes the others. onFinished broadcasts the FUF action when the batch
 * ends.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ComponentDownloadTask extends DownloadFileTask implements DownloadListener {

	private static final String TAG = "Guru.DownloadFileTask";

	private LinkedList<DownloadInfo> updateFiles;
	/**
	 * Static, so all instances share one thread and update batches run one after another.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public ComponentDownloadTask(Context context, LinkedList<DownloadInfo> files) {
		super(context);
		// Makes this object the superclass's download listener, so the downloads report to the
		// callbacks below.
		listener = this;
		updateFiles = files;
	}

	public final Future<Integer> startAsync() {
		return executor.submit(this);
	}

	@Override
	public final Integer call() throws Exception {
		return runUpdate();
	}

	private Integer runUpdate() throws Exception {
		Log.i(TAG, "Updating files...");
		int totalSize = 0;
		Iterator<DownloadInfo> iter = updateFiles.iterator();
		while (iter.hasNext()) {
			DownloadInfo info = iter.next();
			UpdateInfo updateInfo = (UpdateInfo)info.tag;
			// A file is kept for download when it lives in the files dir, when the version read
			// from it differs from the expected one, or when a signature is expected and its
			// length differs. Otherwise it is removed from the list as current.
			if (updateInfo.inFilesDir
					|| GuluUtils.readSigFileVersion(updateInfo.localFile.getAbsolutePath(), false) != updateInfo.versionCode
					|| (updateInfo.sigBytes != null && updateInfo.localFile.length() != updateInfo.size)) {
				// The total counts only the kept files, so an all-current list broadcasts 0.
				totalSize += updateInfo.size;
			} else {
				Log.i(TAG, updateInfo.localFile.getAbsolutePath() + " is update to date.");
				iter.remove();
			}
		}

		Log.i(TAG, "Total download size = " + totalSize);
		// now, notify main thread
		Intent intent = new Intent("com.apus.launcher.action.FUS");
		intent.putExtra("ex_up_size", totalSize);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		try {
			// sleep a little
			Thread.sleep(500);
		} catch (InterruptedException ignored) {
			// ignored
		}

		batchDownload(updateFiles, 20000, 40000);
		return 0;
	}

	@Override
	public final boolean onStartFileDownload(DownloadInfo dci) {
		return true;
	}

	@Override
	public final void onFileDownloaded(DownloadInfo dci) {
		if (dci.tag instanceof UpdateInfo) {
			if (dci.downloadedSize > 0) {
				Log.i(TAG, dci.localPath + ": DONE");
				final UpdateInfo updateInfo = (UpdateInfo) dci.tag;
				// Sizes within 32 bytes count as complete. With an expected 1000, 980 downloaded
				// is a difference of 20 and is handled, while 960 is 40 and the file is deleted.
				if (Math.abs(updateInfo.size - dci.downloadedSize) < 32) {
					AsyncExecutor.getInstance().submit(new UpgradeFileHandler(appContext, dci.localPath, updateInfo));
				} else {
					Log.i(TAG, "[Skip] " + dci.localPath + ": expect size = " + updateInfo.size + ", downloaded = " + dci.downloadedSize);
					File downloadFile = new File(dci.localPath);
					// Partial or failed files are deleted so no stale copy is left at localPath.
					downloadFile.delete();
				}
			} else {
				Log.i(TAG, "[Skip] Fail: " + dci.localPath);
				File downloadFile = new File(dci.localPath);
				downloadFile.delete();
			}
		} else {
			Log.e(TAG, "Invalid tag: " + dci.url);
		}
	}

	@Override
	public final void onFinished() {
		Log.i(TAG, "File update finished.");
		Intent intent = new Intent("com.apus.launcher.action.FUF");
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}
}
