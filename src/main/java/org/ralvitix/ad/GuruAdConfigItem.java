/*
 * Reads one ad placement's settings from a JSON object and picks, at random by weight, which ad
 * source to try first. parseJsonADConfig fills adSrcPers with one AdSourceItemInfo per valid entry
 * of the adSrcPer array, then sets adPosId and showTimeGap, then calls onParseJsonADConfig so a
 * subclass can read extra keys. getAdSourceIdSortList works on a copy of adSrcPers: it draws a
 * number from 0 to 100, takes the source whose weight range holds it and puts it first, with the
 * rest after it in list order. Until parseJsonADConfig runs, the list is empty and the other
 * values are 0.
 */
package org.ralvitix.ad;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 具体的一个广告位的配置信息<br>
 *
 */
public class GuruAdConfigItem {
    private static final String TAG = "Guru.adconfigitem";
    private static final boolean DEBUG = true;
    // 广告位id
    protected int adPosId;
    // 展示广告的间隔时间，没有配置为0
    protected long showTimeGap;

    /**
     * Sources in the order they appear in the JSON array; parseJsonADConfig only appends, so a
     * second call keeps the earlier entries and adds the new ones after them.
     */
    protected List<AdSourceItemInfo> adSrcPers = new ArrayList<AdSourceItemInfo>(
            4);
    /**
     * Marks an unknown ad source name, and is also the adPosId used when the JSON has no adPosId
     * key.
     */
    private static final int ID_NONE = -1;
    private static final int AD_SOURCE_ID_BASE = 999;
    private static final String AD_SOURCE_NAME_FACEBOOK = "fb";
    public static final int AD_SOURCE_ID_FACEBOOK = AD_SOURCE_ID_BASE + 1;
    private static final String AD_SOURCE_NAME_ADMOB = "admob";
    public static final int AD_SOURCE_ID_ADMOB = AD_SOURCE_ID_BASE + 2;
    private static final String AD_SOURCE_NAME_UNION = "union";
    public static final int AD_SOURCE_ID_UNION = AD_SOURCE_ID_BASE + 3;
    private static final String JSON_TAG_AD_SOURCE_PERCENT = "adSrcPer";
    private static final String JSON_TAG_AD_POSITION_ID = "adPosId";
    private static final String JSON_TAG_AD_SHOW_TIME_GAP = "showTimeGap";

    private static final String JSON_TAG_AD_NAME = "name";
	private static final String JSON_TAG_AD_PERCENT = "percent";
	private static final String JSON_TAG_AD_PLACEMENT_ID = "placementId";

    /**
     * 广告源在广告配置中的信息
     *
     */
    public static final class AdSourceItemInfo {
        /**
         * 广告名称
         */
        private final String adName;
        /**
         * 广告源的权重比
         */
        final int percent;
        /**
         * 广告源的id [只supprt fb admob union]
         */
        final int adSourceId;
        /**
         * 广告位的id
         */
        private final String placementId;

        /**
         * Maps the name to a source id by exact, case-sensitive match against
         * AD_SOURCE_NAME_FACEBOOK, AD_SOURCE_NAME_ADMOB or AD_SOURCE_NAME_UNION; an empty, null or
         * other name leaves the id at ID_NONE, which parseJsonADConfig uses to drop the entry.
         */
        private AdSourceItemInfo(String adName, int percent, String placementId) {
            this.adName = adName;
            this.percent = percent;
            this.placementId = placementId;
            int adSourceId = ID_NONE;
            if (!TextUtils.isEmpty(adName)) {
                if (adName.equals(GuruAdConfigItem.AD_SOURCE_NAME_FACEBOOK)) {
                    adSourceId = GuruAdConfigItem.AD_SOURCE_ID_FACEBOOK;
                } else if (adName.equals(GuruAdConfigItem.AD_SOURCE_NAME_ADMOB)) {
                    adSourceId = GuruAdConfigItem.AD_SOURCE_ID_ADMOB;
                } else if (adName.equals(GuruAdConfigItem.AD_SOURCE_NAME_UNION)) {
                    adSourceId = GuruAdConfigItem.AD_SOURCE_ID_UNION;
                }
            }
            this.adSourceId = adSourceId;
        }

        @Override
        public final String toString() {
            return new StringBuilder(super.toString())
                    .append("{")
                    .append("adSourceId:")
                    .append(adSourceId)
                    .append(", adname:")
                    .append(adName)
                    .append(", placementId:")
                    .append(placementId)
                    .append(", percent:")
                    .append(percent)
                    .append("}")
                    .toString();
        }
    }

    /**
     * Stops adding sources at the first entry that throws, for example a missing adSrcPer key or
     * an array element that is not an object. The exception is only logged, so sources already
     * added stay, and adPosId, showTimeGap and the subclass hook are still set afterward.
     */
    public void parseJsonADConfig(JSONObject jsonadconfig) {
        try {
            JSONArray srcPerArray = jsonadconfig.getJSONArray(JSON_TAG_AD_SOURCE_PERCENT);
            if (DEBUG) {
                Log.i(TAG, "parseJsonADConfig jsonarray=" + srcPerArray);
                Log.i(TAG, "parseJsonADConfig jsonarray=" + srcPerArray.length());
            }
            for (int i = 0, size = srcPerArray.length(); i < size; i++) {
                JSONObject srcitem_jsonobject = srcPerArray.getJSONObject(i);
                String adName = srcitem_jsonobject.optString(JSON_TAG_AD_NAME,"");
                // A missing or non-numeric percent becomes -1, which the check below rejects; a
                // percent of 0 is kept.
                int percent = srcitem_jsonobject.optInt(JSON_TAG_AD_PERCENT, -1);
                String placementId = srcitem_jsonobject.optString(JSON_TAG_AD_PLACEMENT_ID, "");
                AdSourceItemInfo adSourceItemInfo = new AdSourceItemInfo(adName, percent, placementId);
                // The name is checked before the weight, so an entry that fails both checks is
                // logged only as an unknown source.
                if (ID_NONE == adSourceItemInfo.adSourceId) {
                	// 未知的广告源，无效数据
                	Log.w(TAG, "未知的广告源，无效数据。adSourceItemInfo=" + adSourceItemInfo);
                } else {
                	if(percent < 0){
                		// 广告源权重配比小于0，直接抛弃
                		Log.w(TAG, "广告源权重配比小于0，直接抛弃。adSourceItemInfo=" + adSourceItemInfo);
                	} else{
                		adSrcPers.add(adSourceItemInfo);
					}
				}
            }
        } catch (Exception e) {
            Log.w(TAG, "warn", e);
        }

        adPosId = jsonadconfig.optInt(JSON_TAG_AD_POSITION_ID, ID_NONE);
        this.showTimeGap = jsonadconfig.optLong(JSON_TAG_AD_SHOW_TIME_GAP,0L);
        // Positive values are scaled by 1000, so 5 becomes 5000; zero, negative or missing values
        // all become 0.
        if(this.showTimeGap > 0L){
        	this.showTimeGap = this.showTimeGap*1000L;
        } else{
			this.showTimeGap = 0L;
		}

        // Runs last, after the base fields are set, so an override can read them.
        onParseJsonADConfig(jsonadconfig);
    }

    /**
     * Does nothing here; a subclass overrides it to read more keys from the same object.
     */
    protected void onParseJsonADConfig(JSONObject jsonadconfig){

    }

    public int getAdPosId(){
        return adPosId;
    }

    public long getShowTimeGap(){
    	return showTimeGap;
    }
    /**
     *
     * 根据权值比例随机选出一个广告源放在首位，其余的按原顺序跟在后面；没有命中时返回空列表<br>
     * <br>
     *
     */
    public List<AdSourceItemInfo> getAdSourceIdSortList() {
        // Draws from 0 to 100 inclusive, 101 values in all.
        int randomPercent = new Random().nextInt(100 + 1);
        // Works on a copy so that removing the chosen source does not change adSrcPers.
        List<AdSourceItemInfo> sourceinfolist = new ArrayList<AdSourceItemInfo>(this.adSrcPers);
        List<AdSourceItemInfo> reslist = new ArrayList<AdSourceItemInfo>(sourceinfolist.size());
        AdSourceItemInfo target = null;
        // Each source's range ends at the running total of percents, and the next range starts one
        // above the previous end. With percents 30 and 70, the ranges are [0,30] and [31,100]. A
        // source with percent 0 covers the value 0 when it is first, and nothing otherwise.
        for (int i = 0, max = 0, min = 0, size = sourceinfolist.size(); i < size; i++) {
            AdSourceItemInfo item = sourceinfolist.get(i);
            max += item.percent;
            // With percents 30 and 70 and a draw of 45, the first check fails (45 > 30) and min
            // becomes 31; the second has max 100 and matches, so the second source is chosen. If
            // the percents add up to less than 100, say 30 and 50, draws 81 to 100 match nothing.
            if (randomPercent >= min && randomPercent <= max) {
                target = item;
                sourceinfolist.remove(i);
                break;
            } else {
                min = max + 1;
            }
        }
        // With no match, reslist stays empty even though sources exist; otherwise the chosen
        // source is first and the others follow in their original order.
        if (null != target) {
            reslist.add(target);
            for (int i = 0, size = sourceinfolist.size(); i < size; i++) {
                target = sourceinfolist.get(i);
                reslist.add(target);
            }
        }
        if (DEBUG) {
            Log.i(TAG, "随机前：adSrcPers=" + this.adSrcPers);
            Log.i(TAG, "随机后：Random rpre=" + randomPercent + ";reslist=" + reslist);
        }
        return reslist;
    }

    @Override
    public String toString() {
        return new StringBuilder(super.toString())
        .append("{")
        .append("adPosId:")
        .append(this.adPosId)
        .append(", showTimeGap:")
        .append(this.showTimeGap)
        .append(", adSrcPers:")
        .append(this.adSrcPers)
        .append("}")
        .toString();
    }

}
