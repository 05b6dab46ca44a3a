/*
 * Static helpers over PackageManager and the install intent. The lookups log failures and return 0
 * instead of throwing. installAPK logs, rather than throws, when the installer cannot be started.
 */
package org.obvabex.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import unnamed.GuluUtils;

/**
 * 包信息相关的工具方法
 */
public class PackageUtil {
	private static final String TAG = "Guru.PackageUtil";

	public static int getSelfVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return versionCode;
	}

	/**
	 * 签名的MD5值
	 */
	public static byte[] getSigHash(Signature[] signatures) {
		if (signatures == null || signatures.length == 0) {
			return null;
		}
		// Only the first signature is hashed. A null or empty array gives null rather than a
		// digest.
		return GuluUtils.computeDigest("MD5", signatures[0].toByteArray());
	}

	public static long getPackageFirstInstallTime(Context context, String packageName) {
		long time = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			time = pi.firstInstallTime;
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return time;
	}

	public static boolean isInstalled(Context context, String packageName) {
		return Libs.isInstalled(context, packageName);
	}

	/**
	 * 调用系统安装界面安装apk
	 */
	public static void installAPK(Context context, String path) {
		// Hands the archive to the system installer as a file URI.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Needed because the context passed in may be an application context rather than an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "install apk failed: " + path, e);
		}
	}
}
