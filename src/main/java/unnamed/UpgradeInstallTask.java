/*
 * Runs this app's self-upgrade on a background executor: submitUpgrade wraps an UpgradeInfo in
 * this task and hands it to AsyncExecutor. The APK already at info.apkPath is installed directly
 * if it parses as this same package, with a version no lower than the installed one and the same
 * first signature. Otherwise that file is deleted and startUpgrade takes over. startUpgrade either
 * launches the market listing or starts an ApkDownloadManager download carrying the current
 * version and signature, optionally followed by a toast.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.ralvitix.GuruLibLoader;
import org.ralvitix.core.GuruLibOperator;
import org.obvabex.common.net.ApkDownloadManager;
import org.obvabex.common.utils.PackageUtil;

public final class UpgradeInstallTask implements Runnable {
    
    private static final String TAG = "Guru.UpgradeInstallTask";
    
    private final Context context;
    private final UpgradeInfo info;
    /**
     * Private, so instances come only from submitUpgrade, which drops null info.
     */
    private UpgradeInstallTask(Context ctx, UpgradeInfo upgradeInfo) {
        context = ctx;
        info = upgradeInfo;
    }

    @Override
    public final void run() {
    	if(isLocalApkValid(context,info)){
    		Log.i(TAG,"本地已经存在，则自己安装吧。");
    		// Both branches cancel the same notification id and collapse the status bar before
    		// handing off to the installer or to startUpgrade.
    		GuluUtils.cancelNotification(context, 1609);
            collapseStatusBar(context.getApplicationContext());
            PackageUtil.installAPK(context, info.apkPath);
    	}else{
    		if(!TextUtils.isEmpty(info.apkPath)){
    			final File f = new File(info.apkPath);
    			f.delete();
    		}
    		Log.i(TAG,"本地已经不存在或者文件错误，删除错误文件,走原有逻辑.");
    		startUpgrade(context,info);
    	}
    	
    }
    
    /**
     * Checks run in order, and the first failure returns false. The running app's package info
     * must load and the archive must parse. The package names must match. The archive's
     * versionCode must be at least the installed one, a check skipped when that is 0 or less. If
     * the installed app has a signature, the archive's first signature bytes must equal it.
     * Example: installed 120, archive 118 fails; archive 120 passes.
     */
    private static boolean isLocalApkValid(Context context, UpgradeInfo info){
		Log.d(TAG, "checkApk updateinfo=" + info);
		boolean valid = false;
		if (!TextUtils.isEmpty(info.apkPath)) {
			final PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo_cur = null;
			try {
				packageInfo_cur = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			} catch (Exception e) {
				Log.e(TAG,"err", e);
			}
			if (packageInfo_cur != null) {
				int curVersionCode = 0;
				if (packageInfo_cur.versionCode > 0) {
					curVersionCode = packageInfo_cur.versionCode;
				}
				Signature cur_sig = null;
				if (packageInfo_cur.signatures != null) {
					cur_sig = packageInfo_cur.signatures[0];
				}
				try {
					PackageInfo packageInfo = packageManager.getPackageArchiveInfo(info.apkPath,
							cur_sig == null ? 0 : PackageManager.GET_SIGNATURES);
					if (packageInfo == null) {
						Log.d(TAG, "文件有誤");
						return valid;
					}
					Log.d(TAG, "local apk, versionCode: " + packageInfo.versionCode + ", versionName: "
							+ packageInfo.versionName + ", package: " + packageInfo.packageName);

					if (!context.getPackageName().equals(packageInfo.packageName)) {
						Log.w(TAG, "pkgname invalied, should be " + context.getPackageName());
						return valid;
					}
					// Equal versions pass, so an archive of the installed build counts as valid.
					if (!(curVersionCode <= 0 || packageInfo.versionCode >= curVersionCode)) {
						Log.w(TAG, "pkgname invalied, version should >=" + curVersionCode);
						return valid;
					}
					if (cur_sig != null) {
						if (packageInfo.signatures == null
								|| !Arrays.equals(packageInfo.signatures[0].toByteArray(), cur_sig.toByteArray())) {
							Log.d(TAG, "sig invalid!");
							return valid;
						} else {
							Log.d(TAG, "sig valid!");
						}
					}
					
				} catch (Exception e) {
					Log.e(TAG,"parse apk failed", e);
					return valid;
				}

				Log.d(TAG, "apk valid!");
				valid = true;
			}
		}
		return valid;
		
	}
    
    /**
     * StatusBarManager is reached by reflection: collapsePanels from API 17 (JELLY_BEAN_MR1),
     * collapse before that. Any exception is logged and ignored.
     */
    private static void collapseStatusBar(Context context){
        try {
            Object statusBarService = GuluUtils.getSystemService(context, "statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapse = statusbarManager.getMethod("collapsePanels");
            } else {
                collapse = statusbarManager.getMethod("collapse");
            }
            collapse.setAccessible(true);
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            Log.e(TAG, "[catched]", e); 
        }
    }
    
    public static void startUpgrade(Context context,UpgradeInfo info){
    	GuluUtils.cancelNotification(context, 1609);
        collapseStatusBar(context.getApplicationContext());
        final String pkg = context.getPackageName();
        if (!TextUtils.isEmpty(pkg)) {
            // Downloads directly when info is not marked fromGooglePlay. Otherwise it tries the
            // market first and downloads only if launchMarket returns false. With null info the
            // market is tried, and on failure nothing is downloaded because the block below needs
            // info.
            if ((info != null && !info.fromGooglePlay) || !GuluUtils.launchMarket(context, pkg, true, null)) {
        	Log.d(TAG, "[update] start download apk");
        	if(info != null){
	    		ApkDownloadManager apkDownloadManager = new ApkDownloadManager(context);
	    		ApkDownloadManager.Request request = new ApkDownloadManager.Request();
	    		request.url = info.downloadUrl;
	    		request.packageName = pkg;
	    		request.title = pkg;
	    		try {
	    			// The installed versionCode and first signature are added to the request when
	    			// available. A lookup failure is logged and the request is sent without them.
	    			PackageInfo packageInfo_cur = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
	    			if (packageInfo_cur != null) {
	    				if (packageInfo_cur.versionCode > 0) {
	    					request.versionCode = packageInfo_cur.versionCode;
	    				}
	    				if (packageInfo_cur.signatures != null) {
	    					request.signature = packageInfo_cur.signatures[0];
	    				}
	    			}
	    		} catch (Exception e) {
	    			Log.e(TAG,"err", e);
	    		}
	    		apkDownloadManager.downloadAndInstall(request);
	    		if(info.downloadUpgradeApkToast > 0){
	    			// On the main thread the toast is shown directly. Elsewhere it is posted to
	    			// the loaded GuruLibOperator's UI handler, and skipped if no operator is
	    			// loaded.
	    			if(Thread.currentThread() == Looper.getMainLooper().getThread()){
	    				ToastUtils.showToast(context, info.downloadUpgradeApkToast);
	    			}else{
	    				GuruLibOperator operator = GuruLibLoader.getInstance().mGuruLibOperator;
	    				if(operator != null){
	    					operator.getUiHandler().post(new Runnable() {
								@Override
								public void run() {
									ToastUtils.showToast(context, info.downloadUpgradeApkToast);
								}
							});
	    				}
	    			}
	    		}
        	}
            }else{
        	Log.d(TAG, "[update] update from google play");
            }
        }
    }

    /**
     * Null info is ignored; otherwise the task runs on AsyncExecutor, not on the caller's thread.
     */
    public static void submitUpgrade(Context context, UpgradeInfo updateInfo) {
    	if(updateInfo != null){
	        final UpgradeInstallTask task = new UpgradeInstallTask(context, updateInfo);
	        AsyncExecutor.getInstance().submit(task);
    	}
    }
}
