/*
 * Bridges a Unity game to Android services. One shared instance, bound to the current activity
 * through setActivity, takes calls from the game and reports outcomes later through JavaToUnity
 * messages. init must run first: it starts the SDK, creates the Facebook callback manager and the
 * Play Games client, and reads the advertising id on a background thread. Unity's init(objectName)
 * then either replays the stored SDK result or leaves onSdkInit to send it. Billing calls depend
 * on Iab_init having finished and share one cached inventory. Downloads queue on one worker thread
 * and record progress in DownloadState objects that Unity polls as JSON, while notice ids persist
 * in preferences so they can all be cleared.
 */
package com.velmedex.ml;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanlalix.lom.apus.R;
import com.lanlalix.lom.apus.UnityPlayerActivity;
import com.lanvavik.sdk.im.net.iface.GcmConnectionManager;
import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.auth.AuthCallBack;
import com.telnevel.sdk.pay.IabBroadcastReceiver;
import com.telnevel.sdk.pay.IabPay;
import com.telnevel.sdk.pay.IabResult;
import com.telnevel.sdk.pay.Inventory;
import com.telnevel.sdk.pay.PayCallBack;
import com.telnevel.sdk.pay.PayResult;
import com.telnevel.sdk.pay.Payable;
import com.telnevel.sdk.pay.Purchase;
import com.telnevel.sdk.pay.Sku;
import com.telnevel.sdk.pay.giab.GoogleIabPay;
import com.telnevel.sdk.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DefaultDownloadFileTask;
import unnamed.DownloadInfo;
import unnamed.DownloadListener;

/**
 * What the game's activity hands every Unity call to: the SDK (init, login, pay), Google in-app
 * billing, downloads, local notices, Facebook, Play Games, analytics and device ids. Results go
 * back to Unity through JavaToUnity.
 */
public class GameMiscSingleton {

    private static final String TAG = "GameMiscSingleton";
    /**
     * Request code for the billing flow. onActivityResult offers each result to iabPay first, and
     * only results it does not handle reach Facebook's callback manager.
     */
    private static final int RC_PURCHASE = 10001;
    /**
     * Request code for the achievements, leaderboard and capture overlay screens. onActivityResult
     * has no branch for it, so these results take the same iabPay-then-Facebook path.
     */
    private static final int RC_PLAY_GAMES_UI = 9002;
    /**
     * Name of the private preferences file whose "ids" string set lists the notice ids scheduled
     * by add_notify and not yet cleared.
     */
    private static final String NOTIFY_PREFS = "game_notify";

    /**
     * Created lazily by getInstance under the class lock. Every caller shares it, so the activity,
     * inventory and download states held here are process-wide.
     */
    private static GameMiscSingleton instance;

    /**
     * Most methods use this without a null check, so setActivity must be called before init or any
     * game call. Callbacks read the field when they fire, so they report through whichever
     * activity is set at that moment.
     */
    private Activity activity;
    /**
     * Used to post the failure result when the SDK initialize call throws, so that onSdkInit runs
     * on the main thread after init has returned.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** -1 while the SDK init runs, then 1 (success) or 0 (failure). */
    private int sdkInitResult = -1;

    /**
     * Set by Iab_init only when the SDK's payable is Google billing, and cleared in onDestroy.
     * While it is null, purchase, consume and check_order do nothing or report failure.
     */
    private GoogleIabPay iabPay;
    /**
     * Replaced by each inventory query and patched when a purchase completes or a consume
     * succeeds. getSkuPriceStr and consume read it.
     */
    private Inventory inventory;
    /**
     * SKUs registered through addSku, in insertion order and without duplicates. Each query is
     * handed a copy, so an addSku during a running query does not change the list that query
     * received.
     */
    private final List<String> skuList = new ArrayList<String>();
    /**
     * Fallback prices keyed by SKU. A repeated addSku for the same SKU overwrites the earlier
     * price.
     */
    private final Map<String, String> skuPrices = new HashMap<String, String>();

    /**
     * Created by initFacebook and shared by the login, share and invite callbacks. Facebook
     * answers arrive through onActivityResult whenever iabPay does not claim the result.
     */
    private CallbackManager callbackManager;
    /**
     * Built in init, connected in onStart and disconnected in onStop. Before init it is null, so
     * the Play Games methods report 0, an empty id or false.
     */
    private GoogleApiClient gamesClient;
    /**
     * Volatile because the init thread writes it while getAdId reads it from the caller's thread.
     * It stays empty until the lookup succeeds, and for good if the lookup fails.
     */
    private volatile String adId = "";

    /**
     * One worker thread, so the game download and the expansion file download run in submission
     * order and never at the same time.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Handed to every download task together with its info, and ClearDownLoad removes the current
     * game download from it. A concurrent set because the tasks using it run on the executor
     * thread while game calls add and remove entries from other threads.
     */
    private final Set<DownloadInfo> pendingDownloads = new ConcurrentSkipListSet<DownloadInfo>();
    /**
     * State of the game file download started by StartDownLoad and polled through
     * GetDownLoadStatus.
     */
    private final DownloadState download = new DownloadState();
    /**
     * State of the expansion file's licensing check and download, polled through
     * GetObbDownLoadStatus.
     */
    private final DownloadState obbDownload = new DownloadState();
    /**
     * Only the most recent checker is kept. StartDownLoadObb destroys the previous one before
     * making a new one, and onDestroy releases the last one.
     */
    private LicenseChecker licenseChecker;

    /**
     * Synchronized on the class so two threads calling at once cannot create two instances.
     */
    public static synchronized GameMiscSingleton getInstance() {
        if (instance == null) {
            instance = new GameMiscSingleton();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the SDK with the settings of the assets' config.properties; when it answers, the Unity
     * player is created and sdk_init carries the answer (dropped until Unity has named its object,
     * then sent by init(objectName)).
     */
    public void init() {
        // The SDK, the GCM registration and the advertising-id thread all get the application
        // context rather than the activity.
        final Context ctx = activity.getApplicationContext();
        // Reset so that an init(objectName) arriving before this run's answer does not replay a
        // result left over from an earlier init.
        sdkInitResult = -1;
        try {
            // Whichever of the three callbacks fires, onSdkInit runs. Only success also starts GCM
            // registration.
            TelneVelSdk.initialize(ctx, new HashMap<String, String>(), new ICallBack() {
                @Override
                public void onSuccess(Object result) {
                    Log.d(TAG, "sdk init: " + result);
                    onSdkInit(true);
                    registerGcm(ctx);
                }

                @Override
                public void onAbort() {
                    onSdkInit(false);
                }

                @Override
                public void onFailure(Throwable t, int errorCode, String msg) {
                    Log.e(TAG, "sdk init failed: " + errorCode + " " + msg);
                    onSdkInit(false);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "sdk init failed", e);
            // Posted rather than called directly, so Unity is not started in the middle of init,
            // before the Facebook manager and the Play Games client exist.
            main.post(new Runnable() {
                @Override
                public void run() {
                    onSdkInit(false);
                }
            });
        }

        // Facebook is set up whatever the SDK's outcome, since nothing here waits for the SDK's
        // answer.
        initFacebook();

        // Only built here, not connected. onStart and gamesReady start the connection.
        gamesClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d(TAG, "play games signed in");
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Reconnects after a suspension without waiting for a call from the game.
                        gamesClient.connect();
                    }
                })
                .addApi(Games.API)
                .build();

        // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup gets its
        // own thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    adId = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId();
                } catch (Exception e) {
                    Log.e(TAG, "no advertising id", e);
                }
            }
        }.start();
    }

    private void onSdkInit(boolean ok) {
        // The result is stored before Unity starts, so an init(objectName) arriving at any later
        // point can replay it.
        sdkInitResult = ok ? 1 : 0;
        if (activity instanceof UnityPlayerActivity) {
            ((UnityPlayerActivity) activity).initUnity();
        }
        // Sent even when Unity has not named its object yet. init(objectName) covers that case
        // with the stored result.
        JavaToUnity.send_sdk_Init(activity, ok);
    }

    /** Keeps the GCM registration id where get_gcm_token reads it. */
    private void registerGcm(final Context ctx) {
        // Runs on its own thread because it may fetch the id remotely and then writes preferences
        // with a synchronous commit.
        new Thread() {
            @Override
            public void run() {
                String version = Utility.getVersionName(ctx);
                // The locally stored id for this version name is tried first. A remote fetch
                // happens only when that returns null, and only a non-null fetched id is stored
                // back.
                String regId = GcmConnectionManager.getRegistrationIdLocal(ctx, version);
                if (regId == null) {
                    regId = GcmConnectionManager.fetchRegistrationIdRemotely(ctx);
                    if (regId != null) {
                        GcmConnectionManager.storeRegistrationIdLocal(ctx, regId, version);
                    }
                }
                // If both lookups return null, GCM_TOKEN keeps whatever value it had before.
                if (regId != null) {
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("GCM_TOKEN", regId).commit();
                }
            }
        }.start();
    }

    public void init(String objectName) {
        // Every later JavaToUnity message goes to this object.
        JavaToUnity.unityObjectName = objectName;
        // -1 means the SDK has not answered yet, and onSdkInit will send the result when it does.
        // For example, if the SDK already failed, sdkInitResult is 0 and Unity receives false
        // right away.
        if (sdkInitResult != -1) {
            JavaToUnity.send_sdk_Init(activity, sdkInitResult == 1);
        }
    }

    // ---------------------------------------------------------------- account

    public void apusLogin() {
        // Exactly one login message reaches Unity for the success, abort and failure cases. A
        // logout reported here goes out as logout_callback instead.
        TelneVelSdk.getInstance().login(activity, null, new AuthCallBack() {
            @Override
            public void onSuccess(UserProfile profile) {
                // A missing profile or profile id counts as failure, so Unity gets str_Faild
                // rather than a null id.
                JavaToUnity.send_login(activity, profile != null && profile.getId() != null ? profile.getId() : JavaToUnity.str_Faild);
            }

            @Override
            public void onAbort() {
                JavaToUnity.send_login(activity, JavaToUnity.str_Faild);
            }

            @Override
            public void onFailure(Throwable t, int errorCode, String msg) {
                Log.e(TAG, "login failed: " + errorCode + " " + msg);
                JavaToUnity.send_login(activity, JavaToUnity.str_Faild);
            }

            @Override
            public void onLogout() {
                JavaToUnity.send_unity_common_msg("logout_callback", JavaToUnity.str_Success);
            }
        });
    }

    public void apusLogout() {
        // onSuccess and onLogout both count as a successful logout. Abort and failure report
        // str_Faild on the same channel.
        TelneVelSdk.getInstance().logout(activity, new AuthCallBack() {
            @Override
            public void onSuccess(UserProfile profile) {
                JavaToUnity.send_unity_common_msg("logout_callback", JavaToUnity.str_Success);
            }

            @Override
            public void onAbort() {
                JavaToUnity.send_unity_common_msg("logout_callback", JavaToUnity.str_Faild);
            }

            @Override
            public void onFailure(Throwable t, int errorCode, String msg) {
                Log.e(TAG, "logout failed: " + errorCode + " " + msg);
                JavaToUnity.send_unity_common_msg("logout_callback", JavaToUnity.str_Faild);
            }

            @Override
            public void onLogout() {
                JavaToUnity.send_unity_common_msg("logout_callback", JavaToUnity.str_Success);
            }
        });
    }

    public void apusRefreshToken() {
        // Unity only learns success or failure on refreshtoken_callback. The RequestResult itself
        // is not passed on.
        TelneVelSdk.getInstance().refurbishToken(activity, new RequestCallBack<RequestResult>() {
            @Override
            public void onSuccess(RequestResult result) {
                JavaToUnity.send_unity_common_msg("refreshtoken_callback", JavaToUnity.str_Success);
            }

            @Override
            public void onAbort() {
                JavaToUnity.send_unity_common_msg("refreshtoken_callback", JavaToUnity.str_Faild);
            }

            @Override
            public void onFailure(Throwable t, int errorCode, String msg) {
                Log.e(TAG, "refresh token failed: " + errorCode + " " + msg);
                JavaToUnity.send_unity_common_msg("refreshtoken_callback", JavaToUnity.str_Faild);
            }
        });
    }

    /** Pays through the SDK (order on the pay server, then Google billing in ApusPayActivity). */
    public void apusPay(String orderId, String sku, String notifyurl, String payload) {
        try {
            // The SDK order always has a quantity of 1. The JSON building, getPayable and pay all
            // sit in the try, so a throw from any of them reports one purchase failure.
            JSONObject json = new JSONObject();
            json.put("transaction_id", orderId);
            json.put("product_id", sku);
            json.put("quantity", 1);
            json.put("notify_url", notifyurl);
            json.put("private_data", payload);
            Payable payable = TelneVelSdk.getInstance().getPayable();
            payable.pay(activity, json.toString(), new PayCallBack() {
                @Override
                public void onSuccess(PayResult result) {
                    JavaToUnity.send_purchase(result.getTransactionData(), "");
                }

                // A top-up is reported to Unity exactly like a completed payment, with an empty
                // signature.
                @Override
                public void onTopup(PayResult result) {
                    JavaToUnity.send_purchase(result.getTransactionData(), "");
                }

                @Override
                public void onAbort() {
                    JavaToUnity.send_purchase_faild();
                }

                @Override
                public void onFailure(Throwable t, int errorCode, String msg) {
                    Log.e(TAG, "pay failed: " + errorCode + " " + msg);
                    JavaToUnity.send_purchase_faild();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "pay failed", e);
            JavaToUnity.send_purchase_faild();
        }
    }

    // ---------------------------------------------------------------- Google in-app billing

    public void Iab_init() {
        Payable payable = TelneVelSdk.getInstance().getPayable();
        // Also false when getPayable returns null. In that case the method logs and returns,
        // leaving iabPay as it was and sending no iab_init_callback.
        if (!(payable instanceof GoogleIabPay)) {
            Log.e(TAG, "Google in-app billing is not the configured pay: " + payable);
            return;
        }
        iabPay = (GoogleIabPay) payable;
        // Only SKUs added before this call are queried, so addSku must come first for their store
        // details and prices to load.
        iabPay.initAsync(activity, new ArrayList<String>(skuList), new IabPay.OnQueryInventoryListener() {
            @Override
            public void fulfillInventory(Inventory inv) {
                // The inventory may arrive here before onCompleted, so prices can be read early.
                inventory = inv;
            }

            @Override
            public void onCompleted(RequestResult result, Inventory inv) {
                Log.d(TAG, "iab init: " + result);
                if (inv != null) {
                    inventory = inv;
                }
                // Success is judged only by whether an inventory came back, not by the
                // RequestResult.
                JavaToUnity.send_unity_common_msg("iab_init_callback", inv != null ? JavaToUnity.str_Success : JavaToUnity.str_Faild);
            }
        }, new IabPay.OnConsumeListener() {
            @Override
            public void onConsumeCompleted(IabResult result, Purchase purchase) {
                Log.d(TAG, "consumed " + (purchase != null ? purchase.getSku() : null) + ": " + result);
                // A consumed purchase is removed from the cached inventory, so a second consume
                // for the same SKU finds nothing and returns early.
                if (result.isSuccess() && purchase != null && inventory != null) {
                    inventory.erasePurchase(purchase.getSku());
                }
            }
        }, new IabBroadcastReceiver.IabBroadcastListener() {
            @Override
            public void receivedBroadcast() {
                // A billing broadcast triggers a fresh query, which reports every still-owned
                // purchase to Unity.
                check_order();
            }
        });
    }

    /**
     * Example: addSku("gem", "1.99") then addSku("gem", "2.49") leaves one "gem" entry in skuList,
     * with price "2.49".
     */
    public void addSku(String sku, String price) {
        if (!skuList.contains(sku)) {
            skuList.add(sku);
        }
        skuPrices.put(sku, price);
    }

    /** The store's price once the inventory is read; until then, or for an unknown SKU, the added price. */
    public String getSkuPriceStr(String sku) {
        Sku detail = inventory != null ? inventory.getSku(sku) : null;
        if (detail != null && detail.getPrice() != null) {
            return detail.getPrice();
        }
        String price = skuPrices.get(sku);
        // An SKU that was never added and is unknown to the store yields an empty string, not
        // null.
        return price != null ? price : "";
    }

    public void purchase(String sku, String payload) {
        // Fails at once so Unity is not left waiting on a flow that never starts.
        if (iabPay == null || !iabPay.isInitialized()) {
            Log.e(TAG, "purchase before Iab_init finished: " + sku);
            JavaToUnity.send_purchase_faild();
            return;
        }
        iabPay.launchPurchaseFlow(activity, sku, RC_PURCHASE, new IabPay.OnPurchaseCompletedListener() {
            @Override
            public void onPurchaseCompleted(IabResult result, Purchase info) {
                // A success result without purchase info is treated as failure.
                if (result.isSuccess() && info != null) {
                    if (inventory != null) {
                        // Added to the cached inventory so consume(sku) can find it before the
                        // next inventory query.
                        inventory.addPurchase(info);
                    }
                    // Unity receives the raw purchase JSON and its signature.
                    JavaToUnity.send_purchase(info.getOriginalJson(), info.getSignature());
                } else {
                    JavaToUnity.send_purchase_faild();
                }
            }
        }, payload);
    }

    public void consume(String sku) {
        // Only purchases in the cached inventory can be consumed. The outcome arrives through the
        // consume listener set up in Iab_init, and Unity gets no message either way.
        Purchase purchase = inventory != null ? inventory.getPurchase(sku) : null;
        if (iabPay == null || purchase == null) {
            Log.e(TAG, "nothing owned to consume: " + sku);
            return;
        }
        iabPay.consume(purchase);
    }

    /** Purchases still owned (paid but not consumed) go to Unity as faild_orders. */
    public void check_order() {
        // Returns without any message to Unity, unlike purchase, which reports failure.
        if (iabPay == null || !iabPay.isInitialized()) {
            Log.e(TAG, "check_order before Iab_init finished");
            return;
        }
        // with the added SKUs, so the refreshed inventory keeps their details for pay
        iabPay.queryInventoryAsync(true, new ArrayList<String>(skuList), new IabPay.OnQueryInventoryListener() {
            @Override
            public void fulfillInventory(Inventory inv) {
                // May deliver the inventory before onCompleted, as in Iab_init.
                inventory = inv;
            }

            @Override
            public void onCompleted(RequestResult result, Inventory inv) {
                // A null inventory sends nothing, so Unity gets no message at all for a failed
                // query.
                if (inv == null) {
                    return;
                }
                inventory = inv;
                // Each purchase not yet consumed is sent on every check, so Unity sees the same
                // order again until consume is called for its SKU.
                for (Purchase purchase : inv.getAllPurchases()) {
                    JavaToUnity.send_faild_orders(purchase.getOriginalJson(), purchase.getSignature());
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing is checked first. When it claims the result, Facebook's callback manager never
        // sees it.
        if (iabPay != null && iabPay.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---------------------------------------------------------------- downloads

    /** What a download's listener last reported; polled by Unity. */
    private static final class DownloadState {
        /**
         * Values set in this class: none, waiting, checking, downloading, done, failed and
         * refused.
         */
        String status = "none";
        /**
         * The current download's info. Listeners compare against it by identity to ignore tasks
         * that were cleared or replaced.
         */
        DownloadInfo info;
        /**
         * Licensing reason or error code. 0 means none and is left out of the JSON.
         */
        int reason;

        /**
         * Synchronized so status, info and reason come from one consistent moment. Example output:
         * {"status":"downloading","url":...,"path":...,"size":...}.
         */
        synchronized String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("status", status);
                if (info != null) {
                    json.put("url", info.url);
                    json.put("path", info.localPath);
                    json.put("size", info.downloadedSize);
                }
                // A reason or error code that is actually 0 is therefore indistinguishable from no
                // reason.
                if (reason != 0) {
                    json.put("reason", reason);
                }
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
            return json.toString();
        }

        /**
         * Only waiting, downloading and checking block a new start. none, done, failed and refused
         * all let one begin.
         */
        synchronized boolean isBusy() {
            return "waiting".equals(status) || "downloading".equals(status) || "checking".equals(status);
        }

        /**
         * All three fields change under one lock, so toJson never mixes an old status with new
         * info.
         */
        synchronized void set(String status, DownloadInfo info, int reason) {
            this.status = status;
            this.info = info;
            this.reason = reason;
        }
    }

    private void startDownload(final DownloadState state, String url, String localPath, String tag) {
        final DownloadInfo info = new DownloadInfo(url, localPath, tag, 7);
        // Parent directories are created before the task is queued so it has somewhere to write.
        new File(localPath).getParentFile().mkdirs();
        // The new info becomes current before submission, so callbacks from any older task no
        // longer match and are ignored.
        state.set("waiting", info, 0);
        pendingDownloads.add(info);
        downloadExecutor.submit(new DefaultDownloadFileTask(activity, new DownloadListener() {
            @Override
            public boolean onStartFileDownload(DownloadInfo downloadInfo) {
                // Locks the same monitor as the DownloadState methods, so the check and the status
                // change cannot interleave with ClearDownLoad or toJson.
                synchronized (state) {
                    // A task whose info is no longer current, because it was cleared or replaced,
                    // gets false and leaves the state alone.
                    if (state.info != downloadInfo) {
                        return false;
                    }
                    state.status = "downloading";
                }
                return true;
            }

            @Override
            public void onFileDownloaded(DownloadInfo downloadInfo) {
                synchronized (state) {
                    if (state.info == downloadInfo) {
                        // Only the current task updates the state, to done or failed depending on
                        // isDownloaded.
                        state.status = downloadInfo.isDownloaded() ? "done" : "failed";
                    }
                }
            }

            @Override
            public void onFinished() {
            }
        }, info, pendingDownloads));
    }

    /** @return 1 when the download starts, 0 while another one runs, -1 for a missing argument */
    public int StartDownLoad(String url, String savePath, String fileName) {
        if (url == null || savePath == null || fileName == null) {
            return -1;
        }
        // Example: while status is "waiting" this returns 0. After "done" or "failed" a new
        // download starts and this returns 1.
        if (download.isBusy()) {
            return 0;
        }
        // savePath "/data/game" with fileName "pack.zip" becomes "/data/game/pack.zip".
        startDownload(download, url, new File(savePath, fileName).getAbsolutePath(), "game");
        return 1;
    }

    public String GetDownLoadStatus() {
        return download.toJson();
    }

    public void ClearDownLoad() {
        // Holds the state's lock, so no listener update can land between removing the info and
        // resetting it.
        synchronized (download) {
            if (download.info != null) {
                pendingDownloads.remove(download.info);
            }
            // With info null, later callbacks from the running task no longer match and are
            // ignored. Status "none" lets StartDownLoad begin again.
            download.set("none", null, 0);
        }
    }

    private File obbFile() {
        // Play's expansion file naming. Version code 12 and package p give "main.12.p.obb" in the
        // activity's OBB directory.
        return new File(activity.getObbDir(),
                "main." + Utility.getVersionCode(activity) + "." + activity.getPackageName() + ".obb");
    }

    /**
     * The expansion file's address comes from the Play licensing service.
     * @return 0 when the file is already there, 1 when the check starts, -1 while one runs
     */
    public int StartDownLoadObb() {
        final File obb = obbFile();
        if (obb.isFile()) {
            // An existing file is reported as done with no URL and no licensing check.
            obbDownload.set("done", new DownloadInfo(null, obb.getAbsolutePath(), "obb", 7), 0);
            return 0;
        }
        if (obbDownload.isBusy()) {
            // Busy returns -1 here, whereas StartDownLoad returns 0 when busy.
            return -1;
        }
        // "checking" counts as busy, so a second call during the licensing check returns -1.
        obbDownload.set("checking", null, 0);
        final APKExpansionPolicy policy = new APKExpansionPolicy(activity);
        // The key is null when the SDK is not initialized, and it is passed on as it is.
        String publicKey = TelneVelSdk.isSdkInitialized() ? TelneVelSdk.getInstance().getConfig().getPublicKey() : null;
        if (licenseChecker != null) {
            // The previous checker is destroyed before a new one replaces it.
            licenseChecker.onDestroy();
        }
        licenseChecker = new LicenseChecker(activity, policy, publicKey);
        licenseChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                // No expansion URL is treated as failure, and the licensing reason is recorded.
                if (policy.getExpansionURLCount() == 0) {
                    obbDownload.set("failed", null, reason);
                    return;
                }
                // Only the first expansion file is fetched. It is saved in the same directory
                // under the name the policy reports.
                startDownload(obbDownload, policy.getExpansionURL(0),
                        new File(obb.getParentFile(), policy.getExpansionFileName(0)).getAbsolutePath(), "obb");
            }

            @Override
            public void dontAllow(int reason) {
                obbDownload.set("refused", null, reason);
            }

            @Override
            public void applicationError(int errorCode) {
                // The licensing error code is stored in the reason field.
                obbDownload.set("failed", null, errorCode);
            }
        });
        // Returns before the check finishes. Unity learns the outcome only by polling
        // GetObbDownLoadStatus.
        return 1;
    }

    public String GetObbDownLoadStatus() {
        return obbDownload.toJson();
    }

    // ---------------------------------------------------------------- local notices

    private PendingIntent notifyIntent(int id, String text) {
        // The notice id doubles as the request code, so each id has its own PendingIntent. Intent
        // matching ignores extras, so clear_notify's null text still matches the alarm set with
        // any text.
        Intent intent = new Intent(activity, LocalNotifyReceiver.class).setAction(LocalNotifyReceiver.ACTION_NOTIFY);
        intent.putExtra(LocalNotifyReceiver.EXTRA_ID, id);
        intent.putExtra(LocalNotifyReceiver.EXTRA_TEXT, text);
        // FLAG_UPDATE_CURRENT puts the newest text into an existing intent for the same id.
        return PendingIntent.getBroadcast(activity, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows text as notice id after time seconds; type 1 repeats it every day.
     */
    public void add_notify(int id, String text, int time, int type) {
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The long multiplication avoids int overflow. For example, 3,000,000 seconds is
        // 3,000,000,000 ms, which is above the int maximum of 2,147,483,647.
        long at = System.currentTimeMillis() + time * 1000L;
        // Any type other than 1 fires once. Scheduling the same id again replaces its earlier
        // alarm because the PendingIntent is the same.
        if (type == 1) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, at, AlarmManager.INTERVAL_DAY, notifyIntent(id, text));
        } else {
            am.set(AlarmManager.RTC_WAKEUP, at, notifyIntent(id, text));
        }
        // Recorded so that reset_notify can find the id later.
        keepNotifyId(id, true);
    }

    public void clear_notify(int id) {
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Removes both the pending alarm and any notice already shown with this id.
        am.cancel(notifyIntent(id, null));
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        keepNotifyId(id, false);
    }

    /** The ids of the notices set, so that reset_notify can clear them all. */
    private void keepNotifyId(int id, boolean keep) {
        SharedPreferences prefs = activity.getSharedPreferences(NOTIFY_PREFS, Context.MODE_PRIVATE);
        // The set from getStringSet must not be modified, so the change is made on a copy and
        // written back.
        Set<String> ids = new HashSet<String>(prefs.getStringSet("ids", new HashSet<String>()));
        if (keep) {
            ids.add(String.valueOf(id));
        } else {
            ids.remove(String.valueOf(id));
        }
        // commit writes synchronously, so a following reset_notify reads the updated set.
        prefs.edit().putStringSet("ids", ids).commit();
    }

    public void reset_notify() {
        SharedPreferences prefs = activity.getSharedPreferences(NOTIFY_PREFS, Context.MODE_PRIVATE);
        // Iterates over a copy because each clear_notify rewrites the stored set during the loop.
        // All stored values come from String.valueOf(int), so parseInt reads them back.
        for (String id : new HashSet<String>(prefs.getStringSet("ids", new HashSet<String>()))) {
            clear_notify(Integer.parseInt(id));
        }
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** Starts the game anew from its launch intent a moment after the process ends. */
    public void RestartApp() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT drops any earlier restart intent, so only this one fires.
        PendingIntent pending = PendingIntent.getActivity(activity, 0, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm is held by the system, so it still fires 100 ms later after the process has
        // exited.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending);
        activity.finish();
        // Ends the whole process, not just the activity, so the restart begins from a fresh
        // process.
        System.exit(0);
    }

    // ---------------------------------------------------------------- device

    public boolean checkPlayServices() {
        return GcmConnectionManager.isPlayServiceAvailable(activity);
    }

    public String getImei() {
        // Empty string until the SDK is initialized, since both ids are read from the SDK.
        return TelneVelSdk.isSdkInitialized() ? TelneVelSdk.getInstance().getDeviceId() : "";
    }

    public String getAndroidId() {
        return TelneVelSdk.isSdkInitialized() ? TelneVelSdk.getInstance().getAndroidId() : "";
    }

    public String getAdId() {
        return adId;
    }

    public String getSerial() {
        return Build.SERIAL;
    }

    // ---------------------------------------------------------------- Facebook

    /** One callback manager per activity; login's answer goes to fb_login_callback. */
    private void initFacebook() {
        // A new manager is created on every init. The share and invite dialogs register on
        // whichever manager is current.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Unity gets the access token string on success. Cancel and error both send
                // str_Faild.
                JavaToUnity.send_facebook_login(result.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                JavaToUnity.send_facebook_login(JavaToUnity.str_Faild);
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "facebook login failed", error);
                JavaToUnity.send_facebook_login(JavaToUnity.str_Faild);
            }
        });
    }

    public void login_facebook() {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_likes"));
    }

    public void logout_facebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Only checks that a current token exists.
     */
    public boolean facebook_is_login() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void facebook_share(String link, String img, String title, String desc) {
        // A fresh dialog and callback are made on each call. Their result comes back through
        // onActivityResult to callbackManager.
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                JavaToUnity.send_facebook_share(JavaToUnity.str_Success);
            }

            @Override
            public void onCancel() {
                JavaToUnity.send_facebook_share(JavaToUnity.str_Faild);
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "facebook share failed", error);
                JavaToUnity.send_facebook_share(JavaToUnity.str_Faild);
            }
        });
        // A null link or image becomes a null Uri instead of being parsed.
        dialog.show(new ShareLinkContent.Builder()
                .setContentUrl(link != null ? Uri.parse(link) : null)
                .setImageUrl(img != null ? Uri.parse(img) : null)
                .setContentTitle(title)
                .setContentDescription(desc)
                .build());
    }

    public void facebook_firends_invite(String message, String appLinkUrl, String previewImageUrl) {
        Log.d(TAG, "facebook invite: " + message);
        AppInviteDialog dialog = new AppInviteDialog(activity);
        dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                JavaToUnity.send_facebook_invit(JavaToUnity.str_Success);
            }

            @Override
            public void onCancel() {
                JavaToUnity.send_facebook_invit(JavaToUnity.str_Faild);
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "facebook invite failed", error);
                JavaToUnity.send_facebook_invit(JavaToUnity.str_Faild);
            }
        });
        // Result is reported on the invite channel through the callback registered just above.
        dialog.show(new AppInviteContent.Builder()
                .setApplinkUrl(appLinkUrl)
                .setPreviewImageUrl(previewImageUrl)
                .build());
    }

    /** fb_like_callback gets "1" when the signed-in Facebook user likes the game's page, else "0". */
    public void facebook_like_page_check() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Without a token no request is made and Unity gets str_Faild at once.
        if (token == null) {
            JavaToUnity.send_facebook_like(JavaToUnity.str_Faild);
            return;
        }
        // Graph path me/likes/<page id>. A non-empty data array in the answer means the user likes
        // the page.
        new GraphRequest(token, "me/likes/" + activity.getString(R.string.facebook_page_id), null, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject json = response.getJSONObject();
                        JSONArray data = json != null ? json.optJSONArray("data") : null;
                        // A missing JSON body or data array, as on a failed request, counts as not
                        // liked.
                        JavaToUnity.send_facebook_like(data != null && data.length() > 0 ? JavaToUnity.str_Success : JavaToUnity.str_Faild);
                    }
                }).executeAsync();
    }

    // ---------------------------------------------------------------- Play Games

    public int google_play_isLogin() {
        return gamesClient != null && gamesClient.isConnected() ? 1 : 0;
    }

    public String google_play_getAccountId() {
        // Empty string when the client is not connected.
        return google_play_isLogin() == 1 ? Games.Players.getCurrentPlayerId(gamesClient) : "";
    }

    /** Play Games calls need a signed-in player; otherwise sign-in starts and the call reports false. */
    private boolean gamesReady() {
        if (gamesClient == null) {
            return false;
        }
        // connect only starts sign-in. This call returns false and a later call can succeed once
        // connected.
        if (!gamesClient.isConnected()) {
            gamesClient.connect();
            return false;
        }
        return true;
    }

    public boolean achievementsUnlock(String achievementId) {
        if (!gamesReady()) {
            return false;
        }
        // Fire-and-forget: true means the request was sent, not that it was confirmed.
        Games.Achievements.unlock(gamesClient, achievementId);
        return true;
    }

    public boolean achievementsIncrement(String achievementId, int numSteps) {
        if (!gamesReady()) {
            return false;
        }
        // The step count is passed as given. True only means the request was sent.
        Games.Achievements.increment(gamesClient, achievementId, numSteps);
        return true;
    }

    public boolean achievementsShow() {
        if (!gamesReady()) {
            return false;
        }
        // The screen's result returns with RC_PLAY_GAMES_UI.
        activity.startActivityForResult(Games.Achievements.getAchievementsIntent(gamesClient), RC_PLAY_GAMES_UI);
        return true;
    }

    public boolean submitScore(String leaderboardId, int score) {
        if (!gamesReady()) {
            return false;
        }
        // True means the score was sent, not that it was accepted.
        Games.Leaderboards.submitScore(gamesClient, leaderboardId, score);
        return true;
    }

    public boolean leaderboardsShow(String leaderboardId) {
        if (!gamesReady()) {
            return false;
        }
        // Opens the given leaderboard's screen. Its result comes back with RC_PLAY_GAMES_UI.
        activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gamesClient, leaderboardId), RC_PLAY_GAMES_UI);
        return true;
    }

    public boolean showVideoOverlay() {
        if (!gamesReady()) {
            return false;
        }
        // Opens the capture overlay. Its result comes back with RC_PLAY_GAMES_UI like the other
        // Play Games screens.
        activity.startActivityForResult(Games.Videos.getCaptureOverlayIntent(gamesClient), RC_PLAY_GAMES_UI);
        return true;
    }

    // ---------------------------------------------------------------- analytics

    private void trackEvent(String name, Map<String, Object> values) {
        // All AppsFlyer events go through here with the application context. Events without values
        // pass null.
        AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), name, values);
    }

    public void onCreateRole() {
        // Fixed event name reported when a role is created, with no extra values.
        trackEvent("af_complete_registration", null);
    }

    public void onJoinGame() {
        trackEvent("af_login", null);
    }

    public void onTutorialComplete() {
        trackEvent("af_tutorial_completion", null);
    }

    public void onLevelUp(int level) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("af_level", level);
        // The level goes in as an int under af_level.
        trackEvent("af_level_achieved", values);
    }

    public void consumeLog(String sku, String price) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("af_content_id", sku);
        // The price is sent as the string Unity gave, not as a number.
        values.put("af_revenue", price);
        trackEvent("af_purchase", values);
    }

    public void appsflyer_log(String eventName) {
        trackEvent(eventName, null);
    }

    public void firebase_event(String eventName, String param) {
        Bundle params = new Bundle();
        // Every Firebase event carries its one value under the key "param".
        params.putString("param", param);
        FirebaseAnalytics.getInstance(activity).logEvent(eventName, params);
    }

    // ---------------------------------------------------------------- lifecycle

    public void onStart() {
        if (gamesClient != null) {
            // Connecting on each start brings Play Games back after onStop disconnected it.
            gamesClient.connect();
        }
    }

    public void onStop() {
        if (gamesClient != null) {
            gamesClient.disconnect();
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        // Billing is released and cleared, so purchase, consume and check_order refuse until
        // Iab_init runs again.
        if (iabPay != null) {
            iabPay.dispose();
            iabPay = null;
        }
        if (licenseChecker != null) {
            // The license checker is released and cleared, so a later StartDownLoadObb creates a
            // new one.
            licenseChecker.onDestroy();
            licenseChecker = null;
        }
    }
}
