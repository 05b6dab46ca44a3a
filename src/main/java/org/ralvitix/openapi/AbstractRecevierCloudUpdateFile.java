/*
 * Routes a cloud-updated file name to a handler: ad config files first, then ad push files, and
 * anything else to the subclass's onRecevierUpdateFile. The call must finish within one second or
 * it throws, so the two built-in handlers move their work onto AsyncExecutor.
 */
package org.ralvitix.openapi;

import android.text.TextUtils;
import android.util.Log;

import org.ralvitix.GuruLibLoader;
import org.ralvitix.ad.GuruAdConfigItem;

import unnamed.AdConfigManager;
import unnamed.AdPushManager;
import unnamed.AsyncExecutor;

public abstract class AbstractRecevierCloudUpdateFile  {
	private static final String TAG = "Guru.upgrade";
	/**
	 * Item type handed to AdConfigManager when the ad config file is reloaded.
	 */
	final Class<? extends GuruAdConfigItem> mGuruAdConfigItemClass;

	public AbstractRecevierCloudUpdateFile(final Class<? extends GuruAdConfigItem> c) {
		mGuruAdConfigItemClass = c;
	}
	
	public final void recevierUpdateFile(String filename) {
		long timestamp = System.currentTimeMillis();
		// Null or empty names are ignored and skip the timing check.
		if (!TextUtils.isEmpty(filename)) {
			// 判断是否是广告文件。
			if (AdConfigManager.isCloudUpdateFile(filename)) {
				onUpdateAdConfigFile();
			} else if (AdPushManager.isCloudUpdateFile(filename)) {
				onUpdateAdPushFile();
			}else{
				onRecevierUpdateFile(filename); //其他扩展已有文件的更新
			}
			long cost = System.currentTimeMillis() - timestamp;
			// The exception is thrown after the handler has already run, so its work is not
			// undone; a subclass hook that blocks for more than 1000 ms surfaces as this
			// exception.
			if(cost > 1000){ //避免在耗时操作。
				throw new RuntimeException("这个方法里面不能有耗时操作(必须<1s)。请检查……");
			}
			Log.d(TAG, "recevierUpdateFilecost: "+cost + ";filename="+filename);
		}
	}

	/**
	 * 接受扩展的更新消息
	 */
	protected abstract void onRecevierUpdateFile(String filename);

	/**
	 * 每次更新的时候解析一次。
	 */
	protected void onUpdateAdConfigFile() {
		AsyncExecutor.getInstance().submit(new Runnable() { // 异步解析文件。
					@Override
					public final void run() {
						Log.d(TAG, "解析云端下发的广告配置数据文件");
						
						// Runs on the executor and reads the context from the loader instance at
						// the moment it runs.
						AdConfigManager.getInstance(GuruLibLoader.getInstance().mGuruLibConfigParam.mContext, mGuruAdConfigItemClass).loadConfigFile();
						
					
					}
				});
	}

	protected void onUpdateAdPushFile() {
		AsyncExecutor.getInstance().submit(new Runnable() {
			@Override
			public final void run() {
				Log.d(TAG, "解析云端下发的push广告数据文件");
				AdPushManager.reset(GuruLibLoader.getInstance().mGuruLibConfigParam.mContext);
			}
		});
	}

}
