/*
 * Describes one pushed offer, built from the key-value properties of an AdPushManager: the list
 * positions, the times of day at which it shows, a date window, an action code, and the offer's
 * display texts and URLs. The constructor reads each key and converts the comma-separated fields
 * with the two static parsers. The parsers drop entries they cannot read instead of failing.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AdPushItem {
  /** 表示推荐位索引，多个索引以“,”分隔 */
  private List<Integer> positions;
  /** 表示特定时间点出现在列表中 */
  private List<Long> showTimes;
  /** 起始日期(yyyyMMdd) */
  private long startDate = -1;
  /** 结束日期(yyyyMMdd) */
  private long endDate = -1;
  /** 行为数据，默认-1 */
  private int action = -1;
  private String iconUrl;
  private String bannerUrl;
  private String actionUrl;
  private String offerName;
  private String offerDescription;
  private String actionText;

  public AdPushItem(AdPushManager apm) {
    this.positions = parsePositions(apm.getString("position"));
    this.showTimes = parseShowTimes(apm.getString("specificTime"));
    // An empty or absent date string gives -1 instead of a parsed value, so -1 marks an open start
    // or end.
    String tmp = apm.getString("startDate");
    if(TextUtils.isEmpty(tmp)){
      startDate = -1;
    }
    else{
      startDate = GuluUtils.parseDate(tmp, "yyyyMMdd");
    }
    tmp = apm.getString("endDate");
    if(TextUtils.isEmpty(tmp)){
      endDate = -1;
    }
    else{
      endDate = GuluUtils.parseDate(tmp, "yyyyMMdd");
    }
    
    // Defaults to -1 when the key has no value.
    this.action = apm.getInt("action", -1);
    this.iconUrl = apm.getString("icon");
    this.bannerUrl = apm.getString("banner");
    this.actionUrl = apm.getString("actionUrl");
    this.offerName = apm.getString("name");
    this.offerDescription = apm.getString("description");
    this.actionText = apm.getString("actionText");
  }
  
  /**
   * Returns an empty list, not null, for an empty or absent value.
   */
  private static List<Integer> parsePositions(String value){
    List<Integer> result = new ArrayList<Integer>();
    if(!TextUtils.isEmpty(value)){
      // Each piece is parsed on its own: "1,3,x" gives [1, 3] and a logged warning for "x". A
      // piece with a space, such as " 3", is also rejected by parseInt and dropped.
      String[] arr = value.split(",");
      if(arr != null && arr.length > 0){
        for (int i = 0; i < arr.length; i++) {
          try{
            result.add(Integer.parseInt(arr[i]));
          }
          catch(Exception e){
            Log.w("Guru.adPushItem", "warn", e);
          }
        }
      }
    }
    return result;
  }
  
  private static List<Long> parseShowTimes(String value){
    List<Long> result = new ArrayList<Long>();
    if(!TextUtils.isEmpty(value)){
      String[] arr = value.split(",");
      if(arr != null && arr.length > 0){
        for (int i = 0; i < arr.length; i++) {
          try{
            long time = GuluUtils.parseTimeOfDay(arr[i]);
            // Negative results from the time-of-day parser are left out, as are entries that
            // throw.
            if(time >= 0){
              result.add(time);
            }
          }
          catch(Exception e){
            Log.w("Guru.adPushItem", "warn", e);
          }
        }
      }
    }
    return result;
  }
  
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append("{");
    sb.append("positions:").append(positions);
    sb.append(", showTimes:").append(showTimes);
    // Dates are rendered in the same yyyyMMdd form they were parsed from.
    sb.append(", startDate:").append(GuluUtils.formatTime(startDate, "yyyyMMdd"));
    sb.append(", endDate:").append(GuluUtils.formatTime(endDate, "yyyyMMdd"));
    sb.append(", action:").append(action);
    sb.append(", iconurl:").append(iconUrl);
    sb.append(", banner:").append(bannerUrl);
    sb.append(", actionUrl:").append(actionUrl);
    sb.append(", offername:").append(offerName);
    sb.append(", offerDescn:").append(offerDescription);
    sb.append(", actionText:").append(actionText);
    sb.append("}");
    return sb.toString();
  }
}
