/*
 * Wraps the Play in-app billing service in stages that must run in order: startSetup binds the
 * service and records subscription support, and only once the connection has set the shared
 * service field do launchPurchaseFlow, queryInventoryAsync and consumeAsync reach the service;
 * while it is null they fail with CODE_NOT_SET_UP. A purchase spans two calls: launchPurchaseFlow
 * stores the request code, item type and listener, and the host activity must pass its activity
 * result to handleActivityResult, which clears the listener, parses the returned data and checks
 * its signature. Inventory queries and consumes each run on a new thread. dispose unbinds and
 * makes a late connection callback do nothing.
 */
package com.telnevel.sdk.pay.giab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.telnevel.sdk.pay.IabResult;
import com.telnevel.sdk.pay.PayCode;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the Play billing service (IInAppBillingService, API 3): binds the service, reads the owned
 * purchases and the SKU details, launches the buy intent, checks the signed purchase data against the
 * app's public key and consumes purchases. Results go to the SDK's callback classes on the main thread;
 * a purchase the user cancelled is reported as {@link PayCode#CODE_USRE_CANCELED}.
 */
public class IabHelper implements BillingConstants {
    private static final String TAG = "TelneVelSdk-IabHelper";

    /**
     * Version sent with every service call except the replace-skus buy intent.
     */
    private static final int API_VERSION = 3;
    // the replace-skus buy intent needs API 5
    private static final int API_VERSION_REPLACE_SKUS = 5;
    /**
     * The bind intent is limited to the Play Store package with setPackage, because recent Android
     * releases reject binding a service through an implicit intent.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    // codes of the helper's own failures
    private static final int CODE_REMOTE_EXCEPTION = ERROR_CODE_1;
    private static final int CODE_BAD_RESPONSE = ERROR_CODE_2;
    private static final int CODE_VERIFICATION_FAILED = ERROR_CODE_3;
    private static final int CODE_SEND_INTENT_FAILED = ERROR_CODE_4;
    private static final int CODE_UNKNOWN_PURCHASE_RESPONSE = ERROR_CODE_6;
    private static final int CODE_MISSING_TOKEN = ERROR_CODE_7;
    private static final int CODE_NOT_SET_UP = ERROR_CODE_8;
    private static final int CODE_SUBSCRIPTIONS_NOT_AVAILABLE = ERROR_CODE_9;
    private static final int CODE_INVALID_CONSUMPTION = ERROR_CODE_10;

    /**
     * Application context, so the helper holds no Activity; bindService and unbindService must use
     * this same context.
     */
    private final Context context;
    private final String base64PublicKey;
    /**
     * Used only by queryInventoryAsync to post its result from the worker thread to the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLogging = false;
    /**
     * Set by dispose; a connection that arrives afterwards then neither sets service nor calls the
     * setup listener.
     */
    private boolean disposed = false;
    /**
     * True only after bindService succeeded and until dispose; unbindService is called only while
     * it is true, and a second dispose finds it false.
     */
    private boolean bound = false;
    /**
     * Set by startSetup; while false launchPurchaseFlow refuses subscriptions and
     * queryInventoryAsync skips the subscription pass.
     */
    private boolean subscriptionsSupported = false;

    /**
     * Null before the connection arrives, after a disconnect and after dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    // the purchase flow in progress
    private int requestCode;
    /**
     * Held from launchPurchaseFlow until handleActivityResult; the returned IabPurchase is tagged
     * with this type. Only one flow is tracked, so a second launch before the result overwrites
     * both fields.
     */
    private String purchasingItemType;
    private OnPurchaseFinishedListener purchaseListener;

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, IabPurchase info);
    }

    /**
     * The key is the Base64 X.509 public key that verifyPurchase checks every signature with.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.debugLogging = enable;
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binds the billing service and checks that it supports in-app items (and whether it supports
     * subscriptions); the listener hears the outcome on the main thread.
     */
    public void startSetup(final SetupCallback listener) {
        // The rest of setup happens in this callback, so on a successful bind the listener is told
        // only later, when the connection arrives, not from startSetup itself.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed) {
                    return;
                }
                // asInterface wraps the binder so each service method becomes a blocking IPC call.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = context.getPackageName();
                try {
                    // In-app support is required: a non-OK code ends setup with that same code and
                    // leaves subscriptionsSupported untouched.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: any non-OK answer just records false and
                    // setup still reports success.
                    subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName,
                            ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(CODE_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                logDebug("In-app billing set up; subscriptions supported: " + subscriptionsSupported);
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; bound stays true so dispose still unbinds, and calls
                // made meanwhile fail with CODE_NOT_SET_UP.
                service = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // A SecurityException from bindService is handled like a refused bind.
        try {
            bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // Only a failed bind is reported here; a successful one reports from onServiceConnected,
        // so the listener hears exactly one outcome per bind.
        if (!bound) {
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /**
     * Clearing purchaseListener makes a buy result that arrives later fall through
     * handleActivityResult as false.
     */
    public void dispose() {
        disposed = true;
        if (bound && serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        bound = false;
        service = null;
        serviceConnection = null;
        purchaseListener = null;
    }

    /**
     * In-app item with no replaced SKUs.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * Asks the service for the buy intent of sku and starts it for a result; the result comes back
     * through {@link #handleActivityResult}. With oldSkus (a subscription upgrade) the intent replaces them.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, OnPurchaseFinishedListener listener, String extraData) {
        // Checked before anything else, so a call before setup finishes fails at once through the
        // listener, on the calling thread.
        if (service == null) {
            listener.onPurchaseFinished(new IabResult(CODE_NOT_SET_UP, "In-app billing is not set up."), null);
            return;
        }
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            listener.onPurchaseFinished(new IabResult(CODE_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            String packageName = context.getPackageName();
            Bundle buyIntentBundle;
            // Null or empty oldSkus takes the plain getBuyIntent at API 3; otherwise
            // getBuyIntentToReplaceSkus at API 5 replaces those SKUs.
            if (oldSkus == null || oldSkus.isEmpty()) {
                buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku, itemType, extraData);
            } else {
                buyIntentBundle = service.getBuyIntentToReplaceSkus(API_VERSION_REPLACE_SKUS, packageName,
                        oldSkus, sku, itemType, extraData);
            }
            // A bundle without a response code counts as OK; a user-cancel code is mapped to the
            // SDK's cancel code by toResultCode.
            int response = buyIntentBundle.getInt(RESPONSE_CODE_KEY, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseFinished(new IabResult(toResultCode(response), "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT_KEY);
            // Stored before starting the intent so handleActivityResult can match the request code
            // and find the listener when the result comes back.
            this.requestCode = requestCode;
            this.purchasingItemType = itemType;
            this.purchaseListener = listener;
            logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so handleActivityResult ignores this request code, since the failure is
            // reported here directly.
            this.purchaseListener = null;
            listener.onPurchaseFinished(new IabResult(CODE_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            this.purchaseListener = null;
            listener.onPurchaseFinished(new IabResult(CODE_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Handles the result of the buy intent started by launchPurchaseFlow; returns false for any other
     * request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False for a foreign request code or when no flow is pending, so the host can route the
        // result elsewhere.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback so each flow reports only once, and a new purchase started
        // from within the listener is not wiped out.
        purchaseListener = null;

        // RESULT_CANCELED is reported as the SDK's cancel code even when the intent carries no
        // data.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(PayCode.CODE_USRE_CANCELED, "User canceled."), null);
            return true;
        }
        // Any other result code, or RESULT_OK without data, gives CODE_UNKNOWN_PURCHASE_RESPONSE
        // with the raw resultCode in the message.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onPurchaseFinished(new IabResult(CODE_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response: " + resultCode), null);
            return true;
        }
        // A missing response code counts as OK; a user-cancel response inside the data goes
        // through toResultCode and so matches the RESULT_CANCELED case.
        int response = data.getIntExtra(RESPONSE_CODE_KEY, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(toResultCode(response), "Problem purchasing item: " + response),
                    null);
            return true;
        }
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA_KEY);
        String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE_KEY);
        if (purchaseData == null || dataSignature == null) {
            listener.onPurchaseFinished(new IabResult(CODE_BAD_RESPONSE,
                    "The purchase came back without data or signature."), null);
            return true;
        }
        IabPurchase purchase;
        try {
            // Parsed before verification so the failure message can name the sku and the listener
            // receives the purchase even when its signature fails.
            purchase = new IabPurchase(purchasingItemType, purchaseData, dataSignature);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new IabResult(CODE_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // Verifies the exact strings returned in the intent, not a re-serialized form of the
        // parsed purchase.
        if (!verifyPurchase(purchaseData, dataSignature)) {
            listener.onPurchaseFinished(new IabResult(CODE_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        logDebug("Purchase successful: " + purchaseData);
        listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * Reads the owned purchases and, if asked, the details of their SKUs and of moreSkus, on a worker
     * thread; the listener gets the inventory (null on failure) on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryCallback listener) {
        // A new thread per call because the service methods are blocking binder calls; only the
        // listener call is posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SkuInventory inventory = new SkuInventory();
                IabResult result;
                try {
                    // Subscriptions are read into the same inventory only after the in-app pass
                    // returned OK and only when setup found them supported.
                    int response = queryInventory(inventory, ITEM_TYPE_INAPP, querySkuDetails, moreSkus);
                    if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                        response = queryInventory(inventory, ITEM_TYPE_SUBS, querySkuDetails, moreSkus);
                    }
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Inventory refresh successful.")
                            : new IabResult(response, "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(CODE_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(CODE_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // A failed refresh hands null, not the partial inventory, even when the in-app
                // pass had already filled it.
                final SkuInventory finalInventory = result.isSuccess() ? inventory : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryReceived(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns a billing or helper code for service errors; RemoteException and JSONException
     * propagate to queryInventoryAsync, which turns them into results.
     */
    private int queryInventory(SkuInventory inventory, String itemType, boolean querySkuDetails,
                               List<String> moreSkus) throws RemoteException, JSONException {
        if (service == null) {
            return CODE_NOT_SET_UP;
        }
        String packageName = context.getPackageName();
        String continuationToken = null;
        // Pages through owned purchases: each getPurchases call returns one page and a
        // continuation token, which is passed to the next call until it comes back null or empty.
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, continuationToken);
            int response = owned.getInt(RESPONSE_CODE_KEY, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // Entry i of the signature list signs entry i of the data list; a page missing either
            // list ends the query with CODE_BAD_RESPONSE.
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST_KEY);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST_KEY);
            if (dataList == null || signatureList == null) {
                return CODE_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // An owned purchase whose signature doesn't verify, which is all of them when the
                // public key is empty, is left out of the inventory instead of failing the query.
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new IabPurchase(itemType, dataList.get(i), signatureList.get(i)));
                } else {
                    logDebug("Skipping an owned purchase whose signature does not verify: " + dataList.get(i));
                }
            }
            // Read after the page is processed, so purchases from earlier pages stay in the
            // inventory if a later page fails.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN_KEY);
        } while (!TextUtils.isEmpty(continuationToken));

        // Without details the query ends here with OK; moreSkus is then not used.
        if (!querySkuDetails) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Asks for every owned sku of this type plus moreSkus, without duplicates; for example
        // owned [a] and moreSkus [a, b] ask for [a, b]. moreSkus is sent in both the in-app and
        // the subscription pass.
        ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // Nothing to ask about, so getSkuDetails is skipped; otherwise the whole list goes in one
        // request.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST_KEY, skus);
        Bundle details = service.getSkuDetails(API_VERSION, packageName, itemType, query);
        ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST_KEY);
        // Without a details list the response code decides; an OK code with no list is still a
        // CODE_BAD_RESPONSE.
        if (detailsList == null) {
            int response = details.getInt(RESPONSE_CODE_KEY, BILLING_RESPONSE_RESULT_OK);
            return response != BILLING_RESPONSE_RESULT_OK ? response : CODE_BAD_RESPONSE;
        }
        for (String json : detailsList) {
            inventory.putSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes an in-app purchase on a worker thread; the listener hears the outcome.
     */
    public void consumeAsync(final IabPurchase purchase, final ConsumeCallback listener) {
        // Unlike queryInventoryAsync, the listener is called on this worker thread, not posted to
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Checks run in order: item type, then token, then setup; the service is called
                // only when all pass, so a subscription reports CODE_INVALID_CONSUMPTION even
                // before setup.
                if (!purchase.isConsumable()) {
                    result = new IabResult(CODE_INVALID_CONSUMPTION,
                            "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(CODE_MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token.");
                } else if (service == null) {
                    result = new IabResult(CODE_NOT_SET_UP, "In-app billing is not set up.");
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(),
                                purchase.getToken());
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                                : new IabResult(response, "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(CODE_REMOTE_EXCEPTION,
                                "Remote exception while consuming sku " + purchase.getSku());
                    }
                }
                listener.onConsumeFinished(purchase, result);
            }
        }).start();
    }

    /**
     * Maps the service's user-canceled code to the SDK's own cancel code, matching what a
     * RESULT_CANCELED activity result reports; every other code passes through unchanged.
     */
    private static int toResultCode(int response) {
        return response == BILLING_RESPONSE_RESULT_USER_CANCELED ? PayCode.CODE_USRE_CANCELED : response;
    }

    /** Checks the signature of the purchase data with the app's public key (SHA1withRSA). */
    private boolean verifyPurchase(String signedData, String signature) {
        // An empty key, data or signature fails verification without trying.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and built anew on each call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text as received.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }
}
