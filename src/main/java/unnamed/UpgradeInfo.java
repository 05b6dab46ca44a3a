/*
 * Holds a main-app update offer and persists it through PrefsUtil preferences. The constructor
 * reloads previously saved values. parseIntent fills the fields from a CKUGR broadcast sent by
 * UpdateChecker. save writes them back together with a timestamp and a token hashed from
 * targetVersion plus description. checkToken accepts saved state only within three days and only
 * while that token still matches. reset clears the in-memory offer fields, while clearAll also
 * wipes every stored key.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ralvitix.GuruLibLoader;
import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;
import org.obvabex.common.utils.Libs;

/**
 * 封装更新信息的类
 */
public final class UpgradeInfo extends UpgradeClientInfo {

    /** 更新类型 */
    public enum UpgradeType {
        /** 通知栏通知 */
        NOTIFICATION,
        /** 对话框通知 */
        DIALOG,
        /** 无通知 **/
        NONE;
    }


    /** 当前的更新类型 */
    public UpgradeType type = UpgradeType.NONE;

    /** 本地apk的版本 */
    public final String localVersion;


    /**
     * 最新版的版本
     */
    public String targetVersion;

    /** 更新包的下载url */
    public String downloadUrl;

    /** 文件的MD5校检码 */
    public String md5;

    /** 是否从GP下载 **/
    public boolean fromGooglePlay;


    /** 更新apk包的本地路径 */
    public String apkPath;

    /**
     * 存储的已更新的版本
     */
    public String savedVersion;


    /** 是否强制更新 */
    public boolean force;

    /** 更新标题 */
    public String title;

    /** 更新描述 */
    public String description;

    /** 更新提示图片保存的本地地址 */
    public String imagePath;

    /** 对话框更新图片地址 */
    public String dialogImagePath;

    /** 通知栏图片地址 */
    public String notifyImagePath;

    /**
     * Set by parseIntent from the type's low-bit test; only when true is savedVersion set to the
     * running version.
     */
    public boolean isValidType;

    /**
     * Copied from the broadcast's "tag" extra, defaulting to 0.
     */
    public int tag;

    /**
     * localVersion comes from the loaded library config and the rest from preferences. type,
     * dialogImagePath and notifyImagePath are not stored, so they start as NONE and null.
     */
    public UpgradeInfo(UpgradeClientInfo orig) {
        super(orig);
        localVersion = GuruLibLoader.getInstance().mGuruLibConfigParam.VERSION_NAME;
        targetVersion = PrefsUtil.getString(mContext, "sp_key_upd_target_version", "");
        downloadUrl = PrefsUtil.getString(mContext, "sp_key_upd_dl_url", "");
        md5 = PrefsUtil.getString(mContext, "sp_key_upd_md5", "");
        fromGooglePlay = PrefsUtil.getBoolean(mContext, "sp_key_upd_from_gp", true);
        force = PrefsUtil.getBoolean(mContext, "sp_key_upd_force", false);
        title = PrefsUtil.getString(mContext, "sp_key_upd_title", "");
        description = PrefsUtil.getString(mContext, "sp_key_upd_desc", "");
        imagePath = PrefsUtil.getString(mContext, "sp_key_upd_img", "");
        apkPath = PrefsUtil.getString(mContext, "sp_key_upd_apk", "");
        // Null, not empty, when never saved, so hasNewVersion is then false.
        savedVersion = PrefsUtil.getString(mContext, "sp_key_upd_local_version", null);
        Log.d("Guru.UpgradeInfo", toString());
    }

    /**
     * The fields declared here are reloaded from preferences, not copied from this object, so
     * unsaved in-memory changes are not carried over.
     */
    public UpgradeInfo copy() {
        return new UpgradeInfo(this);
    }

    @Override
    public String toString() {
        return "[update] update info: ver=" + targetVersion + ", url=" + downloadUrl
                + ", md5=" + md5 + ", fromgp=" + fromGooglePlay + ", saved ver="
                + savedVersion + ", title=" + title + ", imgFilePath="
                + imagePath + ", force=" + force + ", type=" + type + ", imgDialog="
                + dialogImagePath + ", imgNotify=" + notifyImagePath
                 + ", desc=" + description + ".apkFilePath=" + apkPath;
    }

    /**
     * Stores the current time and token used by checkToken, and records the running version as the
     * saved version. type and the two image paths are not persisted.
     */
    public void save() {
        long lat_stp = System.currentTimeMillis();
        String lat_tkn = makeToken();
        PrefsUtil.putLong(mContext, "sp_key_upd_lat_stp", lat_stp);
        PrefsUtil.putString(mContext, "sp_key_upd_lat_tkn", lat_tkn);
        PrefsUtil.putString(mContext, "sp_key_upd_local_version", localVersion);
        PrefsUtil.putString(mContext, "sp_key_upd_target_version", targetVersion);
        PrefsUtil.putString(mContext, "sp_key_upd_dl_url", downloadUrl);
        PrefsUtil.putString(mContext, "sp_key_upd_md5", md5);
        PrefsUtil.putBoolean(mContext, "sp_key_upd_from_gp", fromGooglePlay);
        PrefsUtil.putBoolean(mContext, "sp_key_upd_force", force);
        PrefsUtil.putString(mContext, "sp_key_upd_desc", this.description);
        PrefsUtil.putString(mContext, "sp_key_upd_title", title);
        PrefsUtil.putString(mContext, "sp_key_upd_img", imagePath);
        PrefsUtil.putString(mContext, "sp_key_upd_apk", apkPath);
        Log.d("Guru.UpgradeInfo", "[update] time: " + SimpleDateFormat.getInstance().format(new Date(lat_stp)) + ", token: " + lat_tkn + ", local version: " + localVersion + ", imgPath=" + imagePath  + ",apkFilePath=" + apkPath);
    }

    public void saveApkPath() {
        // Persists only the APK path, leaving all other stored keys unchanged.
        PrefsUtil.putString(mContext, "sp_key_upd_apk", apkPath);
    }

    /**
     * Only in-memory fields change; force, apkPath, savedVersion and type keep their values.
     */
    public void reset() {
        Log.i("Guru.UpgradeInfo", "数据对象重置");
        downloadUrl = null;
        md5 = null;
        targetVersion = null;
        description = null;
        title = null;
        imagePath = null;
        dialogImagePath = null;
        notifyImagePath = null;
        fromGooglePlay = false;
    }

    public boolean needsNotification() {
        // Example: DIALOG with an empty dialogImagePath gives false; NONE always gives false.
        boolean ret = (type == UpgradeType.NOTIFICATION && !TextUtils.isEmpty(notifyImagePath))
                || (type == UpgradeType.DIALOG && !TextUtils.isEmpty(dialogImagePath));
        Log.d("Guru.UpgradeInfo", "[update] notifyType = " + type + ", ret = " + ret);
        return ret;
    }

    /**
     * Valid only if the stored stamp is under three days old and a token recomputed from the
     * current fields equals the stored one.
     */
    public boolean checkToken() {
        long lat_stp = PrefsUtil.getLong(mContext, "sp_key_upd_lat_stp", 0L);
        String lat_tkn = PrefsUtil.getString(mContext, "sp_key_upd_lat_tkn", "non");
        long curr_stp = System.currentTimeMillis();
        boolean ret = false;
        // The window is 259,200,000 ms. A stamp in the future, e.g. after a clock change, fails
        // the first test.
        if (curr_stp >= lat_stp && curr_stp - lat_stp < 1000L * 3600 * 24 * 3) {
            ret = true;
            String sav_tkn = makeToken();
            if (sav_tkn == null || !sav_tkn.equals(lat_tkn)) {
                ret = false;
            }
        }
        Log.d("Guru.UpgradeInfo", "[update] last time: " + SimpleDateFormat.getInstance().format(new Date(lat_stp)) + ", last token: " + lat_tkn + ", ret=" + ret);
        return ret;
    }

    public void clearSavedVersion() {
        savedVersion = null;
        // Storing "non" makes the next checkToken fail, since it cannot equal a hex digest.
        PrefsUtil.putString(mContext, "sp_key_upd_local_version", "");
        PrefsUtil.putString(mContext, "sp_key_upd_lat_tkn", "non");
    }

    /**
     * Clears both the in-memory fields and every stored key back to the constructor's defaults.
     */
    public void clearAll() {
        reset();
        force = false;
        savedVersion = null;
        apkPath = "";
        PrefsUtil.putLong(mContext, "sp_key_upd_lat_stp", 0L);
        PrefsUtil.putString(mContext, "sp_key_upd_lat_tkn", "non");
        PrefsUtil.putString(mContext, "sp_key_upd_local_version", "");
        PrefsUtil.putString(mContext, "sp_key_upd_target_version", "");
        PrefsUtil.putString(mContext, "sp_key_upd_dl_url", "");
        PrefsUtil.putString(mContext, "sp_key_upd_md5", "");
        PrefsUtil.putBoolean(mContext, "sp_key_upd_from_gp", true);
        PrefsUtil.putBoolean(mContext, "sp_key_upd_force", false);
        PrefsUtil.putString(mContext, "sp_key_upd_desc", "");
        PrefsUtil.putString(mContext, "sp_key_upd_title", "");
        PrefsUtil.putString(mContext, "sp_key_upd_img", "");
        PrefsUtil.putString(mContext, "sp_key_upd_apk", "");
    }

    /**
     * 判断是否安装有此下载的版本
     * */
    public boolean hasNewVersion() {
        Log.d("Guru.UpgradeInfo", "[update] saved version: " + savedVersion + " locale version: " + localVersion + ", has new version? " + localVersion.equals(savedVersion));
        // True only when parseIntent or save ran under the version that is running now.
        return localVersion.equals(savedVersion);
    }

    /**
     * 是否强制更新
     * */
    public boolean isForced() {
        Log.d("Guru.UpgradeInfo", "[update] force=" +force);
        // Force alone is not enough; the offer must also belong to the running version.
        return hasNewVersion() && force;
    }

    /**
     * Null fields become the text "null" in the concatenation, e.g. version "2.1" and description
     * "Fixes" hash "2.1Fixes".
     */
    private String makeToken() {
        final String s = targetVersion + description;
        Log.d("Guru.UpgradeInfo", "<makeToken> -> before:" + s);
        String token = (s == null ? null : HexUtil.bytesToHex(GuluUtils.computeDigest("MD5", s.getBytes())));
        Log.d("Guru.UpgradeInfo", "<makeToken> -> after:" + token);
        return token;
    }

    public boolean parseIntent(Intent intent) {
        Log.i("Guru.UpgradeParse", "开始解析参数");
        if (intent == null) {
            throw new RuntimeException("[update] intent is null.");
        }
        Log.d("Guru.UpgradeParse", intent.toString());
        // A missing type defaults to 0x80, which sets force but not validity.
        byte ex_up_type = intent.getByteExtra("ex_up_type", (byte)0x80);
        Log.d("Guru.UpgradeParse", "parseIntent type=" + ex_up_type);
        this.tag = intent.getIntExtra("tag", 0);
        isValidType = GuluUtils.isLowBitSet(ex_up_type);
        // Bit 0x80 marks a forced update; bits 0x40, 0x10 and 0x20 are decoded further down.
        force = (ex_up_type & 0x80) != 0;
        if (isValidType || force) { // 类型有效或强制更新时，才设置这些属性
            reset();

            targetVersion = intent.getStringExtra("ex_up_version");
            downloadUrl = intent.getStringExtra("ex_up_url");
            byte[] byte_md5 = intent.getByteArrayExtra("ex_up_md5");
            Log.d("Guru.UpgradeParse", "md5:" + byte_md5);
            if (byte_md5 != null) {
                md5 = HexUtil.bytesToHex(byte_md5);
            } else {
                md5 = "";
            }
            // The byte 0x80 sign-extends to 0xFFFFFF80, so exactly type 0x80 means Google Play.
            // Any other type uses bit 0x40; e.g. 0x91 has it clear, giving false.
            fromGooglePlay = (ex_up_type == 0xFFFFFF80) ? true : ((ex_up_type & 0x40) != 0);
            title = intent.getStringExtra("ex_up_title");
            description = intent.getStringExtra("ex_up_description");
            this.dialogImagePath = intent.getStringExtra("ex_up_dlg_img");
            this.notifyImagePath = intent.getStringExtra("ex_up_ntf_img");
            // 只有在正确类型时，才赋予saveVersion值
            if (isValidType) {
                savedVersion = localVersion;
            }
            // Without a Google account, downloads never go through Google Play, whatever the type
            // says.
            if (!Libs.hasGoogleAccount(mContext)) {
                Log.d("Guru.UpgradeParse", "[update] no google account");
                fromGooglePlay = false;
            }
            final boolean dialogFlag = ((ex_up_type & 0x10) != 0);
            // The dialog bit wins over the notification bit. With neither bit set, type keeps its
            // earlier value, since reset leaves it alone.
            if (dialogFlag) {
                type = UpgradeType.DIALOG;
            } else {
                final boolean notifyFlag = ((ex_up_type & 0x20) != 0);
                if (notifyFlag) {
                    type = UpgradeType.NOTIFICATION;
                }
            }
            Log.d("Guru.UpgradeParse", "[update] [parseIntent] " + UpgradeInfo.this.toString());
        }
        // Always true; a null intent throws instead.
        return true;
    }
}
