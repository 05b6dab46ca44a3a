/*
 * Wires the library's threads and events. The constructor makes a main-thread Handler and a
 * work-thread UpgradeHandler, builds the UpgradeChecker, and registers one local receiver. That
 * receiver forwards upgrade-check intents to the work thread, file-update notices to the cloud
 * file receiver, and register-done notices to onRegisterFinished. Update checks run on
 * AsyncExecutor. addUpdateListener keeps listeners in mCallbackList and posts NotifyNewVersionTask
 * to the UI thread. Download callbacks write file paths back into the checker's UpgradeInfo.
 */
package org.ralvitix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ralvitix.GuruLibConfigParam;
import org.ralvitix.GuruLibLoader;
import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;
import org.ralvitix.openapi.AbstractRecevierCloudUpdateFile;

import unnamed.ApiServerTask;
import unnamed.AsyncExecutor;
import unnamed.CheckUpdateTask;
import unnamed.DownloadInfo;
import unnamed.DownloadListener;
import unnamed.NotifyNewVersionTask;
import unnamed.UpdateListener;
import unnamed.UpgradeChecker;
import unnamed.UpgradeHandler;
import unnamed.UpgradeInfo;

/**
 * Guru库的运行核心：持有UI/工作线程的Handler，监听注册、升级、云端文件更新的本地广播，
 * 并把它们分发给UpgradeChecker和云端文件接收者。
 */
public abstract class GuruLibOperator implements DownloadListener {
	private static final String TAG = "Guru.LibOperator";

	public final Context mContext;
	public final GuruLibConfigParam mGuruLibConfigParam;
	public final Handler mUiHandler;
	public final UpgradeHandler mWorkHandler;
	/**
	 * Copy-on-write, so listeners can be added while another thread iterates the list. The same
	 * listener added twice is held twice.
	 */
	public final List<UpdateListener> mCallbackList = new CopyOnWriteArrayList<UpdateListener>();
	protected final AbstractRecevierCloudUpdateFile mCloudUpdateFile;
	protected final UpgradeChecker mUpgradeChecker;

	protected GuruLibOperator(Context context, AbstractRecevierCloudUpdateFile cloudUpdateFile,
			UpgradeClientInfo.Builder upgradeClientInfoBuilder) {
		mContext = context.getApplicationContext();
		mGuruLibConfigParam = GuruLibLoader.getInstance().mGuruLibConfigParam;
		mCloudUpdateFile = cloudUpdateFile;
		mUiHandler = new Handler(Looper.getMainLooper());
		HandlerThread workThread = new HandlerThread("Guru.work");
		// The thread must be started first: getLooper returns null for a thread that has not
		// started, and waits for the looper once it has.
		workThread.start();
		mWorkHandler = new UpgradeHandler(this, workThread.getLooper());
		mUpgradeChecker = new UpgradeChecker(this, new UpgradeInfo(upgradeClientInfoBuilder.create()));
		// Runs after the handler and the checker exist, because a broadcast can arrive as soon as
		// the receiver is registered and it uses both.
		registerLocalReceivers();
		// 异步初始化在下一次UI循环发出，那时GuruLibLoader已经持有本operator
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mWorkHandler.sendEmptyMessage(205);
			}
		});
	}

	private void registerLocalReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.ralvitix.action.CKUGR");
		filter.addAction("com.apus.launcher.action.FUD");
		filter.addAction("com.apus.launcher.action.SVRF");
		filter.addAction("com.apus.launcher.action.REGRF");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.i(TAG, "onReceive action=" + action);
				if ("org.ralvitix.action.CKUGR".equals(action)) {
					// The whole intent travels as the message object, so the upgrade check runs on
					// the work thread instead of inside the receiver.
					mWorkHandler.sendMessage(mWorkHandler.obtainMessage(202, intent));
				} else if ("com.apus.launcher.action.FUD".equals(action)) {
					// The cloud file receiver is optional; without one, the file name in ex_fn is
					// dropped.
					if (mCloudUpdateFile != null) {
						mCloudUpdateFile.recevierUpdateFile(intent.getStringExtra("ex_fn"));
					}
				} else if ("com.apus.launcher.action.SVRF".equals(action)) {
					// Server-task results are only logged. Both extras read as 0 when they are
					// absent.
					Log.i(TAG, "server task done, err_code=" + intent.getIntExtra("err_code", 0)
							+ ", tag=" + intent.getIntExtra("tag", 0));
				} else if ("com.apus.launcher.action.REGRF".equals(action)) {
					onRegisterFinished();
				}
			}
		}, filter);
	}

	public Handler getUiHandler() {
		return mUiHandler;
	}

	/** 注册、升级、统计共用的服务器地址 */
	public abstract String getUpgradeUrl();

	/** 对话框类型的升级是否同时显示通知栏 */
	public boolean shouldUseUpgradeNotification() {
		return false;
	}

	public boolean isUpgradeUrl(String url) {
		// A null or empty url never matches, even when getUpgradeUrl itself is empty.
		return !TextUtils.isEmpty(url) && url.equals(getUpgradeUrl());
	}

	/** 注册与升级共用同一地址 */
	public boolean isRegisterUrl(String url) {
		return isUpgradeUrl(url);
	}

	/**
	 * 注册应用（未注册或force时），同时按间隔检查升级。
	 */
	public void manualDoRegisterApp(boolean force) {
		Log.i(TAG, "manualDoRegisterApp force=" + force);
		// The task is submitted and this returns at once. The register flag is force and the
		// server is getUpgradeUrl.
		new ApiServerTask(mContext, getUpgradeUrl(), mGuruLibConfigParam.PRODUCTID, force, false, 0).submitAsync();
	}

	/**
	 * 手动检查升级（跳过检查间隔），结果通过UpdateListener返回。
	 */
	public void manualCheckUpdate() {
		// A call made while a check is marked in progress returns without queuing another one. The
		// flag is set before submitting, so the next call sees it.
		if (mUpgradeChecker.checkInProgress) {
			Log.i(TAG, "check update in progress");
			return;
		}
		mUpgradeChecker.checkInProgress = true;
		AsyncExecutor.getInstance().submit(new CheckUpdateTask(mUpgradeChecker));
	}

	/**
	 * 添加升级回调；有延时展示或强制升级时立即通知。
	 */
	public void addUpdateListener(UpdateListener listener) {
		mCallbackList.add(listener);
		// Posted on the UI thread for every add, including repeated adds of the same listener.
		mUiHandler.post(new NotifyNewVersionTask(mUpgradeChecker));
	}

	public void onExecuteUpgradeCloudResult() {
		// Exceptions from showing the notice are logged, so they do not reach the caller.
		try {
			mUpgradeChecker.showUpgradeNotice();
		} catch (Exception e) {
			Log.e(TAG, "[update] err", e);
		}
	}

	public void onParseUpgradeCloudResult(Message message) {
		mUpgradeChecker.onUpgradeMessage(message);
	}

	public void onScreenOnBackground() {
	}

	public void onScreenOffBackground() {
	}

	public void onStartOperatorAsyncInit() {
		manualDoRegisterApp(false);
	}

	protected void onRegisterFinished() {
		Log.i(TAG, "register finished");
	}

	@Override
	public boolean onStartFileDownload(DownloadInfo downloadInfo) {
		return true;
	}

	/**
	 * 升级apk或提示图片下载完成
	 */
	@Override
	public void onFileDownloaded(DownloadInfo downloadInfo) {
		// Incomplete downloads leave UpgradeInfo untouched.
		if (!downloadInfo.isDownloaded()) {
			return;
		}
		UpgradeInfo upgradeInfo = mUpgradeChecker.upgradeInfo;
		// A download whose URL equals the upgrade URL is the apk. Every other completed download
		// is taken as the notice image.
		if (downloadInfo.url.equals(upgradeInfo.downloadUrl)) {
			upgradeInfo.apkPath = downloadInfo.localPath;
			upgradeInfo.saveApkPath();
		} else {
			upgradeInfo.imagePath = downloadInfo.localPath;
			upgradeInfo.save();
			// Removing any pending 201 first means several image downloads in a row leave only one
			// message queued.
			mWorkHandler.removeMessages(201);
			mWorkHandler.sendEmptyMessage(201);
		}
	}

	@Override
	public void onFinished() {
	}
}
