/*
 * Runs after the base constructor has built the work thread, then starts the statistics proxy on
 * that thread's looper. Screen-off events are routed to the overridable onScreenOff.
 */
package org.ralvitix.openapi;

import android.content.Context;

import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;
import org.ralvitix.core.GuruLibOperator;

/**
 * 接入方继承的operator：在工作线程上建立统计代理，屏幕事件和注册完成留给子类。
 */
public abstract class AbstractGuruLibOperator extends GuruLibOperator {

	public AbstractGuruLibOperator(Context context, AbstractRecevierCloudUpdateFile cloudUpdateFile,
			UpgradeClientInfo.Builder upgradeClientInfoBuilder) {
		super(context, cloudUpdateFile, upgradeClientInfoBuilder);
		mGuruLibConfigParam.newInstanceGuruStatistics().initGuruLibStatisticsProxy(mContext, mGuruLibConfigParam,
				mWorkHandler.getLooper());
	}

	@Override
	public void onScreenOffBackground() {
		onScreenOff();
	}

	protected void onScreenOff() {
	}
}
