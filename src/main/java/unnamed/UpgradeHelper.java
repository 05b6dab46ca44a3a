/*
 * Schedules update checks, shows the upgrade notification and downloads the upgrade package,
 * keeping its timing state in preferences and in one static field. checkUpdate applies a
 * ten-minute in-process throttle and then the one-hour gate of shouldCheckUpdate, whose timestamp
 * saveCheckTime writes, before submitting an ApiServerTask; force skips both gates.
 * showUpgradeNotifyBar applies a fifteen-day gate stored under SP_KEY_LAST_UPGRADE_NOTIFY_TIME
 * unless forced. showUpgradeDialog picks its path by the APK-channel flag in the library
 * configuration.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.ralvitix.GuruLibLoader;
import org.ralvitix.core.GuruLibOperator;

/**
 * 功能说明：自升级辅助方法
 * 
 */
public final class UpgradeHelper {

	private static final String TAG = "Guru.UpgradeHelper";

	/** sp key of the last upgrade notification time */
	static final String SP_KEY_LAST_UPGRADE_NOTIFY_TIME = "sp_key_r_s_u_n_t";

	/**
	 * Held only in memory for this process, so it is lost on restart; the preference timestamp
	 * carries the hourly gate across restarts.
	 */
	private static long lastCheckTime = 0L;

	public static void saveCheckTime(Context context) {
		PrefsStore.putLong(context, "l_c_up_t", System.currentTimeMillis());
	}

	public static boolean shouldCheckUpdate(Context context) {
		boolean check = false;
		// A missing value reads as 0, so the first call passes the one-hour test.
		long last = PrefsStore.getLong(context, "l_c_up_t", 0L);
		long now = System.currentTimeMillis();
		// A stored time in the future means the clock moved back, so the check is allowed rather
		// than blocked until the clock catches up.
		if (last > now) {
			Log.e(TAG, "Invalid check update time, reset.");
			check = true;
		} else if (now - last > 60 * 60 * 1000) {
			check = true;
		}
		return check;
	}
	
	public static void showUpgradeDialog(Context context, UpgradeInfo upgradeInfo) {
		// The APK channel submits the upgrade; otherwise it is started directly.
		if (GuruLibLoader.getInstance().mGuruLibConfigParam.SUPPORT_APK_CHANNEL) {
			UpgradeInstallTask.submitUpgrade(context, upgradeInfo);
		} else {
			UpgradeInstallTask.startUpgrade(context, upgradeInfo);
		}
	}

	public static void showUpgradeNotifyBar(final Context context, UpgradeInfo upgradeInfo, boolean isForce) {
		Log.i(TAG, "showUpgradeNotifyTools **start**");
		boolean isNeedShowNotify = false;

		// 如果是强制显示的，那么显示
		if (isForce) {
			isNeedShowNotify = true;
		} else {
			// 非强制的
			final long currentTime = System.currentTimeMillis();
			// The stored time defaults to now, so with nothing stored the interval is 0; Math.abs
			// treats a clock moved back like one moved forward.
			final long timeInterval = Math.abs(currentTime
					- PrefsStore.getLong(context, UpgradeHelper.SP_KEY_LAST_UPGRADE_NOTIFY_TIME,
							currentTime));

			// Fifteen days is 1,296,000,000 ms, which still fits in an int.
			if (timeInterval >= (15 * 24 * 3600 * 1000)) {
				isNeedShowNotify = true;
				Log.i(TAG, "时间超过了15天，所以显示通知栏吧.");
			} else {
				// Only the first unforced call records the start of the fifteen-day wait, and it
				// shows nothing. Example: a call on day 0 stores the time, and the first
				// notification can appear on a call from day 15.
				if (timeInterval == 0) {
					PrefsStore.putLong(context, UpgradeHelper.SP_KEY_LAST_UPGRADE_NOTIFY_TIME, currentTime);
				}

				isNeedShowNotify = false;
				Log.d(TAG, "时间没有超过15天，所以不显示通知栏");
			}
		}

		if (!isNeedShowNotify) {
			Log.i(TAG, "showUpgradeNotifyTools **end**");
			return;
		}

		Log.i(TAG, "开始显示通知栏吧……");

		// 没有新版本时，复制一份升级信息并使用常规的通知标题和内容
		if (!upgradeInfo.hasNewVersion()) {
			// Copied so the caller's object keeps its own title and description.
			upgradeInfo = upgradeInfo.copy();
			upgradeInfo.title = context.getString(upgradeInfo.regular_show_upgrade_notify_title);
			upgradeInfo.description = context.getString(upgradeInfo.regular_show_upgrade_notify_msg);
		}
		if(upgradeInfo == null){
			PrefsStore.putLong(context, UpgradeHelper.SP_KEY_LAST_UPGRADE_NOTIFY_TIME, System.currentTimeMillis());
			Log.i(TAG, "showUpgradeNotifyTools **end**");
			return;
		}

		NotificationParams notifyParams = new NotificationParams();
		notifyParams.notifyId = 1609;
		notifyParams.bigTitle = TextUtils.isEmpty(upgradeInfo.title) ? context
				.getString(upgradeInfo.notifyDefaultTitle) : upgradeInfo.title;
		notifyParams.bigSummary = upgradeInfo.description;
		notifyParams.ticker = context.getString(upgradeInfo.notifyTicker);
		notifyParams.contentInfo = null;
		notifyParams.normalTitle = notifyParams.bigTitle;
		notifyParams.normalSummary = notifyParams.bigSummary;

		int pendingFlags;
		// KitKat cancels any earlier PendingIntent and makes a new one, while other versions
		// update the existing one in place.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;
		} else {
			pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		}
		// Tapping the notification or its button starts notifyClickService with this action,
		// limited to this app's package.
		notifyParams.clickIntent = PendingIntent.getService(context, 0,
				new Intent(context, upgradeInfo.notifyClickService)
						.setAction("action_broadcast_upd_dld").setPackage(context.getPackageName()),
				pendingFlags);
		notifyParams.smallIconResId = upgradeInfo.notifySmallIconId;
		notifyParams.largeIcon = BitmapFactory.decodeResource(
				context.getResources(), upgradeInfo.notifyLargeIconId);
		if (GuruLibLoader.getInstance().mGuruLibConfigParam.SUPPORT_APK_CHANNEL) {
			// On the APK channel the notification is ongoing, so it cannot be swiped away.
			notifyParams.ongoing = true;
		}
		// Below Jelly Bean no action button is added. From Jelly Bean on, an image path selects
		// the big-picture style and otherwise the big-text style.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			GuluUtils.showBigPictureNotification(context, notifyParams, null);
		} else {
			ArrayList<NotificationAction> actions = new ArrayList<NotificationAction>(1);
			actions.add(new NotificationAction(0,
					context.getString(upgradeInfo.notifyBtn),
					notifyParams.clickIntent));
			if (!TextUtils.isEmpty(upgradeInfo.imagePath)) {
				notifyParams.bigPicture = BitmapFactory
						.decodeFile(upgradeInfo.imagePath);
				GuluUtils.showBigPictureNotification(context, notifyParams,
						actions);
			} else {
				GuluUtils.showBigTextNotification(context, notifyParams, actions);
			}

		}
		// Recorded after showing, which restarts the fifteen-day wait; forced calls record it too.
		PrefsStore.putLong(context, UpgradeHelper.SP_KEY_LAST_UPGRADE_NOTIFY_TIME,
				System.currentTimeMillis());

		Log.i(TAG, "showUpgradeNotifyTools **end**");
	}

	/**
	 * 检测升级
	 * 
	 * @param force 是否强制检查（跳过检查间隔限制）
	 * @return 检查任务的 Future，未进行检查时返回 null
	 */
	public static Future<Integer> checkUpdate(final Context context, final String url, int tag, boolean force) {
		final long currentTime = System.currentTimeMillis();
		// A second unforced call within ten minutes returns null. A clock set back, with now
		// before lastCheckTime, passes this test.
		if (currentTime >= lastCheckTime && currentTime - lastCheckTime <= 10 * 60 * 1000 && !force) {
			Log.i(TAG, "为了防止用户频繁点击更新操作。要求检查更新的间隔时间是10分钟");
			return null;
		}
		// Updated before the hourly gate, so a call that gate blocks still starts a new ten-minute
		// window.
		lastCheckTime = currentTime;

		if (!shouldCheckUpdate(context) && !force) {
			Log.i(TAG, "No need update");
			Log.i(TAG, "每隔一小时才进行一次升级检查");
			return null;
		}

		Log.i(TAG, "Check update");
		final short productid = GuruLibLoader.getInstance().mGuruLibConfigParam.PRODUCTID;
		return new ApiServerTask(context, url, productid, false, force, tag).submitAsync();
	}
	
	/**
	 * 下载升级APK更新包到本地(下载的文件目录由外部指定)
	 */
	public static void downloadUpgradeApk(Context context, UpgradeInfo upgradeInfo, DownloadListener downloadListener) {
		if (upgradeInfo == null) return;

		Log.i(TAG, "downloadUpgradeApkInBackground **start** ");
		Log.d(TAG, "下载升级apk缓存到本地的逻辑……");

		Log.i(TAG, "自己下载自己对应的升级apk包到本地。");
		final File localPath = DownloadFileManager.downloadFile(context, 
				upgradeInfo.downloadUrl, upgradeInfo.downloadPathDir, upgradeInfo.downloadTag, 
				downloadListener,  upgradeInfo.downloadNetEnv);
		Log.i(TAG, "localPath=" + localPath);

		// Only a readable file updates apkPath and saves it; otherwise apkPath is left unchanged.
		if (localPath != null && localPath.canRead()) {
			upgradeInfo.apkPath = localPath.getAbsolutePath();
			upgradeInfo.saveApkPath();
			Log.i(TAG, "[update] 已匹配到本地缓存：" + localPath);
		}

		Log.i(TAG, "downloadUpgradeApkInBackground **end** ");
	}

	/**
	 * APK渠道：后台预先下载升级apk，下载结果交给operator
	 */
	public static void handleApkChannel(Context context, UpgradeInfo upgradeInfo, GuruLibOperator operator) {
		// The operator doubles as the download listener and receives the download callbacks.
		downloadUpgradeApk(context, upgradeInfo, operator);
	}
}
