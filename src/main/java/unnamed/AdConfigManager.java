/*
 * Holds per-ad-position configuration items read from the private file guru_adconfig.db, parsed as
 * JSON into instances of a caller-supplied item class. The single instance is created on the first
 * getInstance call, and its constructor loads the file at once. loadConfigFile can be called again
 * to reread the file. It hands the bytes to parseConfig, which swaps the shared map only after
 * every entry has parsed. isCloudUpdateFile lets callers test whether an updated file name belongs
 * to this manager.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ralvitix.ad.GuruAdConfigItem;
import org.obvabex.common.utils.Libs;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内部包含远程开关控制多个广告位的配置文件
 */
public class AdConfigManager {
  private static final String LOG_TAG = "Guru.GuruAdConfigFile";
  /**
   * volatile so that the double-checked locking in getInstance never publishes a partly built
   * manager to another thread.
   */
  private static volatile AdConfigManager instance = null;
  private Context appContext = null;
  /**
   * Instantiated by reflection once per JSON entry, so it needs an accessible no-argument
   * constructor.
   */
  private Class<? extends GuruAdConfigItem> itemClass;
  // 用于标示自动下载apk的一些配置信息
  private int autoDownloadMaxSize = 3;

  /**
   * Keyed by ad position id; concurrent because a reload clears and refills it while other threads
   * may be reading it.
   */
  @SuppressLint("UseSparseArrays")
  private ConcurrentHashMap<Integer, GuruAdConfigItem> configs = new ConcurrentHashMap<Integer, GuruAdConfigItem>();

  private AdConfigManager(Context ctx, Class<? extends GuruAdConfigItem> itemClass) {
    // The application context is kept rather than the caller's, so the long-lived singleton does
    // not hold on to a short-lived component.
    this.appContext = ctx.getApplicationContext();
    this.itemClass = itemClass;
    configs.clear();
    loadConfigFile();
  }

  /**
   * Only the first call's context and class are used; once the instance exists, later arguments
   * are ignored.
   */
  public static <T extends GuruAdConfigItem> AdConfigManager getInstance(Context ctx, Class<T> adConfigItemClass) {
    if (instance == null) {
      synchronized (AdConfigManager.class) {
        if (instance == null) {
          instance = new AdConfigManager(ctx, adConfigItemClass);
        }
      }
    }
    return instance;
  }

  public static boolean isCloudUpdateFile(String fname) {
    // Exact, case-sensitive match against the same file name that loadConfigFile reads.
    boolean ret = fname.equals("guru_adconfig.db");
    Log.d(LOG_TAG, "isCloudUpdateFile res=" + ret);
    return ret;
  }

  /**
   * 解析配置内容
   * 
   * @return true表示解析成功
   */
  @SuppressLint("UseSparseArrays")
  private boolean parseConfig(byte[] content) {
  	if(content == null){
  		return false;
  	}
    boolean ret = false;
    Map<Integer, GuruAdConfigItem> result = new HashMap<Integer, GuruAdConfigItem>();
    try {
      // Decoded with the platform default charset.
      String adConfigJson = new String(content);
      Log.i(LOG_TAG, "updateAdConfigData  json=" + adConfigJson);
      // 1.解析json
      JSONObject root = new JSONObject(adConfigJson);
      // Assigned before the data array is read, so a later failure in this method still leaves the
      // new value in place; a missing key gives 3.
      this.autoDownloadMaxSize = root.optInt("aDownLoadMaxSize", 3);
      Log.i(LOG_TAG, "updateAdConfigData  autoDownLoadApkMaxSize=" + autoDownloadMaxSize);
      JSONArray jarr = root.getJSONArray("data");
      int len = jarr.length();
      // 2.解析独立任务
      for (int i = 0; i < len; i++) {
        JSONObject jsonObj = jarr.getJSONObject(i);
        // Each element gets a fresh item; when two elements share a position id, the later one
        // wins in result.
        GuruAdConfigItem item = itemClass.newInstance();
        item.parseJsonADConfig(jsonObj);
        Log.i(LOG_TAG, "item=" + item);
        result.put(item.getAdPosId(), item);
      }
      // The live map is replaced only after the whole array has parsed; any exception above skips
      // this and keeps the previous entries.
      this.configs.clear();
      this.configs.putAll(result);
      ret = true;
    } catch (Exception e) {
      Log.e(LOG_TAG, "err", e);
    }
    return ret;
  }

  /**
   * 重新加载配置文件
   * 
   * @return true表示加载成功
   */
  public final boolean loadConfigFile() {
    boolean ret = false;
    Log.i(LOG_TAG, "loadConfigFile **start**");
    // Resolves the name inside the app's private files directory.
    File adconfigfile = appContext.getFileStreamPath("guru_adconfig.db");
    byte[] content = null;
    if (adconfigfile.exists()) {
      BufferedInputStream bis = null;
      ByteArrayOutputStream bao = null;
      try {
        // 1.读取文件内容
        FileInputStream fis = new FileInputStream(adconfigfile);
        bis = new BufferedInputStream(fis);
        bao = new ByteArrayOutputStream(8192);
        byte[] buf = new byte[8192];
        while (true) {
          // The 8192-byte chunks are appended until read returns -1 at end of file, which ends the
          // loop.
          int len = bis.read(buf);
          if (len > 0) {
            bao.write(buf, 0, len);
          } else {
            break;
          }
        }
        bao.flush();
        // 2.将json数据解析到Object中
        content = bao.toByteArray();
      } catch (Exception e) {
        Log.e(LOG_TAG, "err", e);
      } finally {
        Libs.closeIO(bis);
        Libs.closeIO(bao);
      }
      // content stays null if reading threw, and then the method reports false without touching
      // the map.
      if(content != null){
      	ret = parseConfig(content);
      }
    } else {
      Log.w(LOG_TAG, "adconfigfile 不存在   adconfigfile=" + adconfigfile);
    }
    Log.i(LOG_TAG, "loadConfigFile **end**");
    return ret;
  }

}
