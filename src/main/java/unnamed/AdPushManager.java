/*
 * Singleton view of the properties file guru_adpush.db. It also checks whether an updated file
 * name is this one, and offers a reset that rereads the file by building a new instance.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public class AdPushManager extends PropertiesLoader {
  private static volatile AdPushManager instance = null;

  private AdPushManager(Context ctx) {
    super(ctx, "guru_adpush.db");
    // 初始化一次AdPushItem对象
    new AdPushItem(this);
  }

  public static AdPushManager getInstance(Context ctx) {
    if (instance == null) {
      synchronized (AdPushManager .class) {
        if (instance == null) {
          instance = new AdPushManager(ctx);
        }
      }
    }
    return instance;
  }

  public static boolean isCloudUpdateFile(String fname) {
    boolean ret = fname.equals("guru_adpush.db");
    Log.d("Guru.adpushfile", "isCloudUpdateFile res=" + ret);
    return ret;
  }

  public static void reset(Context ctx) {
    synchronized (AdPushManager .class) {
      // Replaces the instance unconditionally, so code still holding the old one keeps its old
      // data; the new instance is given the application context.
      instance = new AdPushManager(ctx.getApplicationContext());
    }
  }
}
