package unnamed;

/**
 * 升级检查结果回调
 */
public interface UpdateListener {
	/** 有新版本; manual为true表示是本次手动检查的结果 */
	void onNewVersion(UpgradeInfo upgradeInfo, boolean manual);

	/** 没有新版本 */
	void onNoNeedUpdate(UpgradeInfo upgradeInfo);
}
