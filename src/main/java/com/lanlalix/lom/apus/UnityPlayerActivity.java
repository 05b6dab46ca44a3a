/*
 * Hosts an embedded UnityPlayer view and exposes public methods that mostly forward straight to
 * the GameMiscSingleton instance or to FragonLib, covering notifications, billing, logins,
 * achievements, downloads and device identifiers. onCreate registers the activity with the
 * singleton, but the player itself is only built later by initUnity. Until then mUnityPlayer is
 * null, and every lifecycle, key, touch and motion override checks for that before forwarding to
 * the player. The same lifecycle callbacks are also passed on to the singleton. Permission
 * requests go through PermissionsManager, whose result callbacks depend on
 * onRequestPermissionsResult forwarding the system's answer.
 */
package com.lanlalix.lom.apus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.Fragon.Lib.FragonLib;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.unity3d.player.UnityPlayer;
import com.velmedex.ml.GameMiscSingleton;
import com.velmedex.ml.JavaToUnity;

public class UnityPlayerActivity extends Activity {

    /**
     * Null until initUnity runs; this null state is what switches input handling between the
     * player and the plain Activity behaviour.
     */
    protected UnityPlayer mUnityPlayer = null;
    /**
     * Set to this in onCreate; the anonymous permission callbacks and FragonLib calls take it as
     * their Activity or Context.
     */
    private Activity curActivity;

    /**
     * True during the two-second window after a first back press; a second press inside that
     * window exits.
     */
    private boolean isExit;

    /**
     * Created on the thread that builds the activity, so its messages run on that looper; any
     * message it receives ends the exit window.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content view is set, so it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        curActivity = this;

        // The activity is handed to the singleton before init() is called on it.
        GameMiscSingleton.getInstance().setActivity(this);

        GameMiscSingleton.getInstance().init();
    }

    public void clear_notify(int id)
    {
        GameMiscSingleton.getInstance().clear_notify(id);
    }

    public void add_notify(int id,String context,int time,int type)
    {
        GameMiscSingleton.getInstance().add_notify(id,context,time,type);
    }

    public void reset_notify()
    {
        GameMiscSingleton.getInstance().reset_notify();
    }

    public void  RestartApp()
    {
        GameMiscSingleton.getInstance().RestartApp();
    }

    public void  onCreateRole()
    {
        GameMiscSingleton.getInstance().onCreateRole();
    }

    public void  onJoinGame()
    {
        GameMiscSingleton.getInstance().onJoinGame();
        // Joining a game also asks for every permission declared in the manifest, with callbacks
        // that do nothing.
        request_permission();
    }

    public void  onTutorialComplete()
    {
        GameMiscSingleton.getInstance().onTutorialComplete();
    }

    public void  initUnityDataPath(String DataPath)
    {
        FragonLib.initUnityDataPath(curActivity, DataPath);
    }

    public void onLevelup(int level)
    {
        GameMiscSingleton.getInstance().onLevelUp(level);
    }

    public void consumeLog( String sku,String price)
    {
        GameMiscSingleton.getInstance().consumeLog(sku,price);
    }

    public void appsflyer_log(String EventName)
    {
        GameMiscSingleton.getInstance().appsflyer_log(EventName);
    }

    public String getUUID()
    {
        return FragonLib.getUUID(this);
    }

    public void  firebase_log(String EventName,String param)
    {
        GameMiscSingleton.getInstance().firebase_event(EventName,param);
    }

    public void  OpenFacebookIntent(String url,String appid) {
        Intent i = null;
        try
        {
            PackageManager packageManager=curActivity.getPackageManager();
            packageManager.getPackageInfo("com.facebook.katana", 0);
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+appid));
            this.startActivity(i);
        }
        catch(Exception ee)
        {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.startActivity(i);
        }
    }


    public void  OpenMarket() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            this.startActivity(i);
        } catch (Exception anfe) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            this.startActivity(i);
        }
    }

    public void initUnity() {

        // Does nothing after the first call, so the player is created at most once per activity
        // instance.
        if (mUnityPlayer == null)
        {

            mUnityPlayer = new UnityPlayer(this);
            // The player's hide_status_bar setting defaults to true when absent, which makes the
            // window fullscreen.
            if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
                getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView (mUnityPlayer);
            mUnityPlayer.requestFocus ();

            // onResume and onWindowFocusChanged skip a null player, so a player created after they
            // have run would miss those calls; resuming it here and reporting focus makes up for
            // that.
            mUnityPlayer.resume ();
            mUnityPlayer.windowFocusChanged (true);

        }
    }

    public void init_Iab()
    {
        GameMiscSingleton.getInstance().Iab_init();
    }

    public void add_sku(String sku,String price)
    {
        GameMiscSingleton.getInstance().addSku(sku,price);
    }

    public String getSkuPriceStr(String skuID)
    {
        return GameMiscSingleton.getInstance().getSkuPriceStr(skuID);
    }

    public void purchase(String sku,String payload)
    {
        GameMiscSingleton.getInstance().purchase(sku,payload);
    }

    public void consume(String sku)
    {
        GameMiscSingleton.getInstance().consume(sku);
    }

    public void check_order()
    {
        GameMiscSingleton.getInstance().check_order();
    }
    public void init(String objectName)
    {
        GameMiscSingleton.getInstance().init(objectName);
    }

    public  void login()
    {
        GameMiscSingleton.getInstance().apusLogin();
    }

    public  void logout()
    {
       GameMiscSingleton.getInstance().apusLogout();
    }

    public  void refreshtoken()
    {
        GameMiscSingleton.getInstance().apusRefreshToken();
    }

    public  void pay(String orderId,String sku,String notifyurl,String payload)
    {
        GameMiscSingleton.getInstance().apusPay(orderId,sku,notifyurl,payload);
    }

    public int isLogin()
    {
        return GameMiscSingleton.getInstance().google_play_isLogin();
    }

    public String getAccountId()
    {
        return  GameMiscSingleton.getInstance().google_play_getAccountId();
    }


    public boolean achievementsUnlock (String achievementId)
    {
            return GameMiscSingleton.getInstance().achievementsUnlock(achievementId);
    }

    public boolean achievementsIncrement (String achievementId, int numSteps)
    {
        return  GameMiscSingleton.getInstance().achievementsIncrement(achievementId,numSteps);
    }

    public boolean achievementsShow ()
    {
        return  GameMiscSingleton.getInstance().achievementsShow();
    }

    public boolean submitScore(String leaderboardId, int score)
    {
        return  GameMiscSingleton.getInstance().submitScore(leaderboardId,score);
    }

    public boolean leaderboardsShow(String leaderboardId)
    {
        return  GameMiscSingleton.getInstance().leaderboardsShow(leaderboardId);
    }

    public boolean showVideoOverlay()
    {
       return GameMiscSingleton.getInstance().showVideoOverlay();
    }

    public void facebook_login()
    {
        GameMiscSingleton.getInstance().login_facebook();
    }

    public void facebook_logout()
    {
        GameMiscSingleton.getInstance().logout_facebook();
    }

    public  void facebook_share(String link,String img,String title,String desc)
    {
        GameMiscSingleton.getInstance().facebook_share(link,img,title,desc);
    }

    public void facebook_firends_invite(String message, String appLinkUrl,String previewImageUrl)
    {
        GameMiscSingleton.getInstance().facebook_firends_invite(message,appLinkUrl,previewImageUrl);
    }

    public void facebook_check_pagelike()
    {
        GameMiscSingleton.getInstance().facebook_like_page_check();
    }

    public boolean facebook_is_login()
    {
        return GameMiscSingleton.getInstance().facebook_is_login();
    }

    //DownLoad
    public int StartDownLoadObb()
    {
        return GameMiscSingleton.getInstance().StartDownLoadObb();
    }

    public int StartDownLoad(String url,String savePath,String fileName)
    {
        return GameMiscSingleton.getInstance().StartDownLoad(url,savePath,fileName);
    }

    public String GetDownLoadStatus()
    {
        return GameMiscSingleton.getInstance().GetDownLoadStatus();
    }

    public String GetObbDownLoadStatus()
    {
        return GameMiscSingleton.getInstance().GetObbDownLoadStatus();
    }

    public void ClearDownLoad()
    {
        GameMiscSingleton.getInstance().ClearDownLoad ();
    }

    @Override protected void onStart ()
    {
        super.onStart();
        GameMiscSingleton.getInstance().onStart();
    }

    @Override protected void onStop ()
    {
        super.onStop();
        GameMiscSingleton.getInstance().onStop();
    }

    @Override protected void onDestroy ()
    {
        // The singleton is told first, then the player quits, and only then does the activity
        // finish its own teardown.
        GameMiscSingleton.getInstance().onDestroy();
        if (mUnityPlayer != null)
            mUnityPlayer.quit ();
        super.onDestroy ();
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Paused after super.onPause; onResume mirrors this order with resume.
        if (mUnityPlayer != null)
               mUnityPlayer.pause ();

        GameMiscSingleton.getInstance().onPause();

    }

    @Override
    public void onBackPressed() {
        // The default Activity handling, which finishes the activity.
        super.onBackPressed();

        return;
    }

    @Override protected void onResume()
    {
        super.onResume();
        if (mUnityPlayer != null)
               mUnityPlayer.resume ();
        GameMiscSingleton.getInstance().onResume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null)
               mUnityPlayer.configurationChanged (newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null)
               mUnityPlayer.windowFocusChanged (hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events are injected here; down and up events take the normal route
        // to onKeyDown and onKeyUp, which inject them there.
        if (mUnityPlayer != null && event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameMiscSingleton.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    void exitGame() {

        // First press: show a hint and start the window. Second press within 2000 ms: go to the
        // home screen and kill the process.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), R.string.exit_tips,
                    Toast.LENGTH_SHORT).show();// 提示狂点退出
            // Any message clears isExit, so after 2000 ms a back press counts as a first press
            // again.
            mHandler.sendEmptyMessageDelayed(0, 2000);// 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
        } else {

            // Sends the user to the launcher before the process is ended with System.exit(0).
            Intent intent= new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
        }

    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent (event);
        return super.onKeyUp(keyCode,event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (mUnityPlayer == null)
        {
            // Exit confirmation applies only while there is no player; once the player exists,
            // back presses are injected into it like any other key.
            if(keyCode == KeyEvent.KEYCODE_BACK )
            {
                exitGame();
                // Returning false after exitGame leaves the event unconsumed.
                return false;
            }else
            {
                return super.onKeyDown(keyCode,event);
            }
        }
        return mUnityPlayer.injectEvent (event);
    }

    @Override public boolean onTouchEvent (MotionEvent event)
    {
        // Without a player, touches fall back to the standard Activity handling.
        if (mUnityPlayer == null)
            return super.onTouchEvent(event);

        return  mUnityPlayer.injectEvent( event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        if (mUnityPlayer == null)
            return super.onGenericMotionEvent(event);

        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Passes the system result to PermissionsManager, which is what triggers the onGranted and
        // onDenied callbacks of pending requests.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);

    }

    public void request_permission()
    {
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(curActivity, new PermissionsResultAction() {

            @Override public void onGranted()
            {}

            @Override public void onDenied(String permission)
            {}

        });
    }

    /**
     * Like request_permission, but the type selects follow-up work; only type 1 has any, and other
     * values make both callbacks do nothing.
     */
    public void request_permission_with_type(final int type)
    {
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(curActivity, new PermissionsResultAction() {

            @Override public void onGranted()
            {

                // With type 1, a grant leads straight into login.
                if( type == 1)
                    login();
            }

            @Override public void onDenied(String permission)
            {
                // With type 1, a denial reports a failed login back through JavaToUnity using its
                // str_Faild value.
                if( type == 1)
                    JavaToUnity.send_login(curActivity,JavaToUnity.str_Faild);
            }

        });
    }

    public String get_gcm_token()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(curActivity);
        // Reads the default shared preferences and returns an empty string when nothing is stored
        // under GCM_TOKEN.
        return pref.getString("GCM_TOKEN","");
    }

    public boolean checkPlayServices()
    {
        return GameMiscSingleton.getInstance().checkPlayServices();
    }

    public String get_imei()
    {
        return GameMiscSingleton.getInstance().getImei();
    }

    public String get_android_id()
    {
        return GameMiscSingleton.getInstance().getAndroidId();
    }

    public String get_ad_id()
    {
        return GameMiscSingleton.getInstance().getAdId();
    }

    public String get_serial()
    {
        return GameMiscSingleton.getInstance().getSerial();
    }


}
