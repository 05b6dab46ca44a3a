/*
 * Holds the settings an upgrade client is created with: a context, a service class, a download
 * directory, a download tag and a set of int values for notification texts, icons, toasts and a
 * download network setting. Instances come only from Builder.create or from the copy constructor,
 * since the main constructor is private. The four values passed to the Builder constructor are
 * fixed there, while each int has a chained setter; any int never set stays 0, except
 * downloadNetEnv, which starts at 7. All fields are public and final, so callers read them
 * directly and none can be reassigned once an instance is built.
 */
package org.ralvitix.cloud.upgrade.mode;

import android.app.Service;
import android.content.Context;

public class UpgradeClientInfo {
	/**
	 * Set from the Builder's application context, or shared with the source instance in the copy
	 * constructor.
	 */
	public final Context mContext;
	public final Class<? extends Service> notifyClickService;
	public final String downloadPathDir;
	public final int downloadTag;

	public final int notifyDefaultTitle;

	public final int notifyTicker;

	public final int notifyBtn;

	public final int downloadUpgradeApkToast;

	public final int regular_show_upgrade_notify_title;

	public final int regular_show_upgrade_notify_msg;

	public final int update_check_no_upgrade;

	public final int update_check_start;

	public final int update_network_err;

	public final int notifySmallIconId;

	public final int notifyLargeIconId;

	/**
	 * Defaults to 7 unless Builder.setDownloadNetEnv was called.
	 */
	public final int downloadNetEnv;

	/**
	 * Reached only through Builder.create; it copies every value the Builder holds at that moment,
	 * so later setter calls on the same Builder do not affect an instance already created.
	 */
	private UpgradeClientInfo(Builder builder) {
		super();
		this.notifyClickService = builder.notifyClickService;
		this.downloadTag = builder.downloadTag;
		this.mContext = builder.mContext;
		this.downloadPathDir = builder.downloadPathDir;
		this.notifyDefaultTitle = builder.notifyDefaultTitle;
		this.notifyTicker = builder.notifyTicker;
		this.notifyBtn = builder.notifyBtn;
		this.downloadUpgradeApkToast = builder.downloadUpgradeApkToast;
		this.regular_show_upgrade_notify_title = builder.regular_show_upgrade_notify_title;
		this.regular_show_upgrade_notify_msg = builder.regular_show_upgrade_notify_msg;
		this.update_check_no_upgrade = builder.update_check_no_upgrade;
		this.update_check_start = builder.update_check_start;
		this.update_network_err = builder.update_network_err;
		this.notifySmallIconId = builder.notifySmallIconId;
		this.notifyLargeIconId = builder.notifyLargeIconId;
		this.downloadNetEnv = builder.downloadNetEnv;
	}

	/**
	 * Field-by-field copy of another instance; the Context, service class and path string are
	 * shared references, not new objects.
	 */
	public UpgradeClientInfo(UpgradeClientInfo upgradeClientInfo) {
		this.notifyClickService = upgradeClientInfo.notifyClickService;
		this.downloadTag = upgradeClientInfo.downloadTag;
		this.mContext = upgradeClientInfo.mContext;
		this.downloadPathDir = upgradeClientInfo.downloadPathDir;
		this.notifyDefaultTitle = upgradeClientInfo.notifyDefaultTitle;
		this.notifyTicker = upgradeClientInfo.notifyTicker;
		this.notifyBtn = upgradeClientInfo.notifyBtn;
		this.downloadUpgradeApkToast = upgradeClientInfo.downloadUpgradeApkToast;
		this.regular_show_upgrade_notify_title = upgradeClientInfo.regular_show_upgrade_notify_title;
		this.regular_show_upgrade_notify_msg = upgradeClientInfo.regular_show_upgrade_notify_msg;
		this.update_check_no_upgrade = upgradeClientInfo.update_check_no_upgrade;
		this.update_check_start = upgradeClientInfo.update_check_start;
		this.update_network_err = upgradeClientInfo.update_network_err;
		this.notifySmallIconId = upgradeClientInfo.notifySmallIconId;
		this.notifyLargeIconId = upgradeClientInfo.notifyLargeIconId;
		this.downloadNetEnv = upgradeClientInfo.downloadNetEnv;
	}

	/**
	 * Collects the values for UpgradeClientInfo; each setter stores its argument and returns this,
	 * so calls can be chained before create.
	 */
	public static class Builder {
		protected final Context mContext;
		private final Class<? extends Service> notifyClickService;
		private final String downloadPathDir;
		private final int downloadTag;

		private int notifyDefaultTitle;

		private int notifyTicker;

		private int notifyBtn;

		private int downloadUpgradeApkToast;

		private int regular_show_upgrade_notify_title;

		private int regular_show_upgrade_notify_msg;

		private int update_check_no_upgrade;

		private int update_check_start;

		private int update_network_err;

		private int notifySmallIconId;

		private int notifyLargeIconId;

		private int downloadNetEnv;

		/**
		 * Stores context.getApplicationContext() rather than the given context, so a null context
		 * throws here; notifyClickService and downloadPathDir are kept as given, with no null
		 * check.
		 */
		public Builder(Context context,
				Class<? extends Service> notifyClickService,
				String downloadPathDir, int downloadTag) {
			super();
			this.mContext = context.getApplicationContext();
			this.notifyClickService = notifyClickService;
			this.downloadPathDir = downloadPathDir;
			this.downloadTag = downloadTag;
			// Default kept when setDownloadNetEnv is never called.
			this.downloadNetEnv = 7;
		}

		public Builder setNotifyDefaultTitle(int notifyDefaultTitle) {
			this.notifyDefaultTitle = notifyDefaultTitle;
			return this;
		}

		public Builder setNotifyTicker(int notifyTicker) {
			this.notifyTicker = notifyTicker;
			return this;
		}

		public Builder setNotifyBtnText(int notifyBtn) {
			this.notifyBtn = notifyBtn;
			return this;
		}

		public Builder setDownloadUpgradeApkToast(int downloadUpgradeApkToast) {
			this.downloadUpgradeApkToast = downloadUpgradeApkToast;
			return this;
		}

		public Builder setRegularShowUpgradeNotifyTitle(
				int regular_show_upgrade_notify_title) {
			this.regular_show_upgrade_notify_title = regular_show_upgrade_notify_title;
			return this;
		}

		public Builder setRegularShowUpgradeNotifyMsg(
				int regular_show_upgrade_notify_msg) {
			this.regular_show_upgrade_notify_msg = regular_show_upgrade_notify_msg;
			return this;
		}

		public Builder setUpdateCheckNoUpgradeText(int update_check_no_upgrade) {
			this.update_check_no_upgrade = update_check_no_upgrade;
			return this;
		}

		public Builder setUpdateCheckStartText(int update_check_start) {
			this.update_check_start = update_check_start;
			return this;
		}

		public Builder setUpdateNetworkErrText(int update_network_err) {
			this.update_network_err = update_network_err;
			return this;
		}

		public Builder setNotifySmallIconId(int notifySmallIconId) {
			this.notifySmallIconId = notifySmallIconId;
			return this;
		}

		public Builder setNotifyLargeIconId(int notifyLargeIconId) {
			this.notifyLargeIconId = notifyLargeIconId;
			return this;
		}

		public Builder setDownloadNetEnv(int downloadNetEnv) {
			this.downloadNetEnv = downloadNetEnv;
			return this;
		}

		/**
		 * Each call builds a new instance from the current values, so one Builder can create
		 * several instances, and changes made between calls show only in the later ones.
		 */
		public UpgradeClientInfo create() {
			return new UpgradeClientInfo(this);
		}

		/**
		 * Lists every value except the context.
		 */
		@Override
		public String toString() {
			return super.toString() + "{" + "notifyClickService:"
					+ notifyClickService + ", downloadPathDir:"
					+ downloadPathDir + ", downloadTag:" + downloadTag
					+ ",notifyDefaultTitle:" + notifyDefaultTitle
					+ ",notifyTicker:" + notifyTicker + ",notifyBtn:"
					+ notifyBtn + ",downloadUpgradeApkToast:"
					+ downloadUpgradeApkToast
					+ ",regular_show_upgrade_notify_title:"
					+ regular_show_upgrade_notify_title
					+ ",regular_show_upgrade_notify_msg:"
					+ regular_show_upgrade_notify_msg
					+ ",update_check_no_upgrade:" + update_check_no_upgrade
					+ ",update_check_start:" + update_check_start
					+ ",update_network_err:" + update_network_err
					+ ",notifySmallIconId:" + notifySmallIconId
					+ ",notifyLargeIconId:" + notifyLargeIconId
					+ ",downloadNetEnv:" + downloadNetEnv + "}";
		}
	}

}
