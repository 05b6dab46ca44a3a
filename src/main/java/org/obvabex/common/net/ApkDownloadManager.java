/*
 * downloadAndInstall downloads into the external cache directory taken from GuruLibLoader's
 * config. It sends the resulting file to install, whether the file is reported through the
 * listener or returned at once. install reads the archive's package info and calls
 * PackageUtil.installAPK only when three checks pass: the package name matches, the version is not
 * lower, and, when a signature was given, the first signature matches byte for byte. A failed
 * check logs a warning and stops.
 */
package org.obvabex.common.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

import org.obvabex.common.utils.PackageUtil;
import org.ralvitix.GuruLibLoader;

import unnamed.DownloadFileManager;
import unnamed.DownloadInfo;
import unnamed.DownloadListener;

/**
 * 下载apk到缓存目录，校验包名、版本和签名后调用安装。
 */
public final class ApkDownloadManager {
	private static final String TAG = "Guru.ApkDownloadManager";

	private final Context context;

	public ApkDownloadManager(Context context) {
		// Keeps only the application context, so the manager does not hold the caller's activity.
		this.context = context.getApplicationContext();
	}

	/** 下载请求 */
	public static final class Request {
		/** 包名 */
		public String packageName;
		/** 下载地址 */
		public String url;
		/** 标题 */
		public String title;
		/** 当前版本号 */
		public int versionCode;
		/** 当前签名 */
		public Signature signature;
	}

	/**
	 * 开始下载；已缓存的apk直接校验安装。
	 */
	public final void downloadAndInstall(final Request request) {
		DownloadListener listener = new DownloadListener() {
			@Override
			public boolean onStartFileDownload(DownloadInfo downloadInfo) {
				return true;
			}

			@Override
			public void onFileDownloaded(DownloadInfo downloadInfo) {
				// Failed downloads are dropped here without a log.
				if (downloadInfo.isDownloaded()) {
					install(request, new File(downloadInfo.localPath));
				}
			}

			@Override
			public void onFinished() {
			}
		};
		String dir = GuruLibLoader.getInstance().mGuruLibConfigParam.EXTERNAL_CACHE_DIR;
		File apk = DownloadFileManager.downloadFile(context, request.url, dir, 0, listener, 7);
		if (apk != null) {
			install(request, apk);
		}
	}

	private void install(Request request, File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				request.signature == null ? 0 : PackageManager.GET_SIGNATURES);
		if (pi == null || !request.packageName.equals(pi.packageName)) {
			Log.w(TAG, "invalid apk: " + apk);
			return;
		}
		// An equal version passes: with a requested 12, an archive of 12 installs and an archive
		// of 11 is rejected.
		if (pi.versionCode < request.versionCode) {
			Log.w(TAG, "apk version " + pi.versionCode + " < " + request.versionCode);
			return;
		}
		// Only the first signature of the archive is compared, and a missing signature array fails
		// the check.
		if (request.signature != null && (pi.signatures == null
				|| !Arrays.equals(pi.signatures[0].toByteArray(), request.signature.toByteArray()))) {
			Log.w(TAG, "apk signature invalid");
			return;
		}
		PackageUtil.installAPK(context, apk.getAbsolutePath());
	}
}
