/*
 * Base class for billing pay modules. It keeps the pay config, the inventory, a busy/idle status,
 * and the callback and parameters of the one payment in progress. A pay call either parses caller
 * JSON into a signed bundle, taking the amount from the inventory SKU price times quantity, or
 * takes a ready bundle; it then marks the module busy and starts ApusPayActivity with the config
 * and parameters. Subclasses supply order creation, the purchase flow, consumption and
 * activity-result handling. The on* result methods pass outcomes to the stored callback on the
 * main thread and then reset to idle, while order lookups and updates post to the pay server URL.
 */
package com.telnevel.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.OnCompletedListener;
import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.SdkStatusCode;
import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.auth.AuthManager;
import com.telnevel.sdk.exception.SdkNotInitializedException;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.HttpUtil;
import com.telnevel.sdk.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class IabPay implements Payable {

    static final String TAG = "TelneVelSdk.IabPay";
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * These action names are appended to the pay URL by the getters below; UPDATE_ORDER and
     * CANCEL_ORDER hold the same value, so those two getters yield the same URL unless a subclass
     * overrides them.
     */
    private static final String UPDATE_ORDER = "modify_status";
    private static final String COMPLETE_ORDER = "completeOrder";
    private static final String CANCEL_ORDER = "modify_status";

    /**
     * status takes only these two values: pay sets busy, resetPayParams sets idle, and isBusy is
     * simply not idle.
     */
    private static final int STATE_IDLE = 0;// idle state
    private static final int STATE_BUSY = 1;// busy state

    public IabInventory inventory = null;
    public IabBroadcastReceiver iabBroadcastReceiver;

    boolean initialized = false;
    int status = STATE_IDLE;

    protected boolean mDisposed = false;

    /**
     * Bound to the main looper, so the result methods below deliver callbacks on the UI thread
     * whichever thread calls them.
     */
    Handler main = new Handler(Looper.getMainLooper());

    /**
     * parameters and payCallBack describe the payment in progress; resetPayParams clears both, and
     * the order parameter builders read parameters, so those builders only work between pay and
     * that reset.
     */
    protected Bundle parameters;
    protected PayCallBack payCallBack;
    private PayConfig config;
    private Context context;
    private OnConsumeListener consumeListener;

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public int getStatus() {
        return status;
    }

    public synchronized void setStatus(final int status) {
        this.status = status;
    }

    public boolean isBusy() {
        return !isIdle();
    }

    public boolean isIdle() {
        return status == STATE_IDLE;
    }

    public IabPay(PayConfig config) {
        this.config = config;
    }

    public PayConfig getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract void initAsync(Context context, List<String> skus, OnQueryInventoryListener listener, OnConsumeListener consumeListener, IabBroadcastReceiver.IabBroadcastListener broadcastListener);

    public abstract void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, OnQueryInventoryListener listener);

    public abstract void launchPurchaseFlow(Activity activity, String productId, int requestCode, OnPurchaseCompletedListener listener);

    public abstract void launchPurchaseFlow(Activity activity, String productId, int requestCode, OnPurchaseCompletedListener listener, String privateData);

    public abstract void launchPurchaseFlow(Activity activity, String productId, String itemType, List<String> oldSkus, int requestCode, OnPurchaseCompletedListener listener, String privateData);

    public abstract void completeOrder(Purchase purchase);

    public abstract boolean subscriptionsSupported();

    public abstract void consumeAsync(Purchase purchase, OnConsumeListener listener);

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * ApusPayActivity calls this from onCreate with the bundle it received and its own callback.
     */
    public abstract void createOrder(Context context, Bundle parameters, PayCallBack pay);

    /**
     * Guarded by the module's own initialized flag, not the SDK-wide check the Bundle overload
     * uses; when unset it reports failure with code -11 and returns without throwing.
     */
    @Override
    public void pay(final Context context, String paramsJSON, PayCallBack callBack) throws Exception {
        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException("Apus Play Payment module is not initialized correctly."), -11,
                    "Apus Play Payment module is not initialized correctly.");
            return;
        }

        // The module is marked busy before parameters are built, so an exception from parsing, SKU
        // lookup or starting the activity resets it to idle and is then rethrown to the caller.
        setStatus(STATE_BUSY);
        try {
            this.payCallBack = callBack;
            this.parameters = prepareParameters(paramsJSON);
            payIt(context, this.parameters, payCallBack);
        } catch (Exception e) {
            resetPayParams();
            throw e;
        }
    }

    /**
     * The callback argument is not used here; the caller's callback stays in the payCallBack field
     * set by pay.
     */
    protected void payIt(Context context, final Bundle parameters, final PayCallBack payCallBack) throws Exception {
        Intent intent = new Intent(context, ApusPayActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("pay_config", this.getConfig());
        extras.putBundle("pay_parameters", parameters);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Parameters are stored as given, with no JSON parsing and no signature added here.
     */
    @Override
    public void pay(final Context context, final Bundle parameters, final PayCallBack payCallBack) throws Exception {
        if (!TelneVelSdk.isSdkInitialized()) {
            payCallBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Sdk Not Initialized");
            return;
        }

        setStatus(STATE_BUSY);
        try {
            this.payCallBack = payCallBack;
            this.parameters = parameters;
            payIt(context, parameters, payCallBack);
        } catch (Exception e) {
            resetPayParams();
            throw e;
        }
    }

    /**
     * Missing JSON keys become empty strings through optString and quantity becomes 0 through
     * optInt, which yields an amt of "0.00".
     */
    private Bundle prepareParameters(String paramsJSON) throws Exception {
        JSONObject json = new JSONObject(paramsJSON);

        // put params into bundle
        Bundle result = new Bundle();
        // This must come before setSkuParameters, which writes old_sku into this.parameters rather
        // than into its argument; the assignment makes both the same bundle.
        this.parameters = result;

        String productId = json.optString("product_id");
        int quantity = json.optInt("quantity");

        result.putString("transaction_id", json.optString("transaction_id"));

        result.putString("private_data", json.optString("private_data"));
        result.putString("pay_origin", json.optString("pay_origin"));

        String notifyUrl = json.optString("notify_url");

        setUrlParameters(result, notifyUrl);
        setAppParameters(result);

        UserProfile user = AuthManager.getCurrentUser();
        setUserParameter(result, user);

        String oldSku = json.optString("old_sku");

        setSkuParameters(result, productId, quantity, oldSku);

        if (config.isSupportTopup()) result.putString("support_topup", "true");
        else result.putString("support_topup", "false");

        result.putString("sp", config.getSpId());
        result.putString("psp", "hellogame");

        // Must stay the last step: the signature is computed from the bundle as it stands at this
        // call, so fields added later are left out of it.
        addSignature(result);
        return result;
    }

    /**
     * Without a signed-in user both fields are the literal "N/A" rather than being left out.
     */
    private void setUserParameter(Bundle result, UserProfile user) {
        if (user != null) {
            result.putString("account_id", user.getId());
            result.putString("token", user.getToken());
        } else {
            result.putString("account_id", "N/A");
            result.putString("token", "N/A");
        }
    }

    private void setAppParameters(Bundle result) {
        result.putString("app_name", getConfig().getAppName());
        result.putString("app_id", getConfig().getAppId());
    }

    /**
     * cancel_url and return_url are always sent empty; only notify_url comes from the caller.
     */
    void setUrlParameters(Bundle result, String notifyUrl) {
        result.putString("notify_url", notifyUrl);
        result.putString("cancel_url", "");
        result.putString("return_url", "");
    }

    public OnConsumeListener getConsumeListener() {
        return consumeListener;
    }

    public void setConsumeListener(OnConsumeListener consumeListener) {
        this.consumeListener = consumeListener;
    }

    /**
     * Queries with SKU details and a null list of extra SKUs.
     */
    public void queryInventoryAsync(OnQueryInventoryListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Only sets mDisposed; no listener or receiver is released here.
     */
    public void dispose() {
        this.mDisposed = true;
    }

    protected String getPayUrl() {
        return Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getHost(),
                SdkInternalParams.getBasePath() + SdkInternalParams.getPayPath(), null).toString();
    }

    /**
     * Drops the first character of the built parameter string, so an empty result throws
     * StringIndexOutOfBoundsException.
     */
    protected String getPostData(Bundle params) {
        return Utility.buildParameters(params).substring(1);
    }

    /**
     * equalsIgnoreCase makes "INAPP" match too, and a null item type returns false rather than
     * throwing.
     */
    public static boolean isInappType(String itemType) {
        return ITEM_TYPE_INAPP.equalsIgnoreCase(itemType);
    }

    public static boolean isSubsType(String itemType) {
        return ITEM_TYPE_SUBS.equalsIgnoreCase(itemType);
    }

    /**
     * Needs inventory to be set; with a null inventory this throws NullPointerException.
     */
    public Sku getSku(String productId) {
        return inventory.getSku(productId);
    }

    public boolean isAutoConsume() {
        return getConfig().isAutoConsume();
    }

    /**
     * The lookup runs on a new thread and the callback is invoked on that thread, not the main
     * one; a failed post, a response without "code", or an unsuccessful PayResult each end in
     * onFailure with CODE_ORDER_RETRIEVE_FAILURE.
     */
    @Override
    public void getOrderInfo(String transactionId, final PayCallBack payCallBack) {
        final String url = getPayUrl() + SdkInternalParams.getQueryOrderAction();

        Thread retrieveOrderThread = new Thread() {
            @Override
            public final void run() {
                String response = "";
                final Bundle parameters = prepareGetOrderParameters(transactionId);

                try {
                    response = HttpUtil.doPost(url, parameters);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    if (payCallBack != null) payCallBack.onFailure(e1, PayCode.CODE_ORDER_RETRIEVE_FAILURE, "Failed to Retrieve Order:" + e1);
                    return;
                }

                final JSONTokener tokener = new JSONTokener(response);

                String code = "";
                try {
                    JSONObject data = new JSONObject(tokener);
                    code = data.getString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (payCallBack != null) payCallBack.onFailure(e, PayCode.CODE_ORDER_RETRIEVE_FAILURE, "Failed to Retrieve Order: " + response);
                    return;
                }

                final PayResult result = new PayResult(code, response);
                if (result.isSuccess()) {
                    if (payCallBack != null) payCallBack.onSuccess(result);
                } else {
                    if (payCallBack != null) {
                        payCallBack.onFailure(null, PayCode.CODE_ORDER_RETRIEVE_FAILURE, "Failed to Retrieve Order: " + response);
                    }
                }
            }
        };

        retrieveOrderThread.start();

    }

    /**
     * The query carries only account_id, token and transaction_id.
     */
    private Bundle prepareGetOrderParameters(String transactionId) {
        Bundle params = getUserParameters();
        params.putString("transaction_id", transactionId);

        return params;
    }

    private Bundle getUserParameters() {
        Bundle params = new Bundle();
        UserProfile user = AuthManager.getCurrentUser();
        setUserParameter(params, user);

        return params;

    }

    /**
     * sign_type is already in the bundle when the signature is computed, while sign itself is
     * added only afterwards.
     */
    protected void addSignature(Bundle parameters) {
        parameters.putString("sign_type", "MD5");
        String signInfo = Utility.buildParametersSignature(parameters, "secret_key", getConfig().getSecretValue());
        parameters.putString("sign", signInfo);
    }

    /**
     * Blocks the calling thread for the HTTP post and reads the current payment's parameters, so
     * it needs to run after pay and before resetPayParams clears them.
     */
    public String updateOrder(IabResult payResult) throws Exception {
        String url = getPayUrl() + getUpdateOrderAction();

        Bundle parameters = prepreUpdateOrderParameter(payResult);
        addSignature(parameters);
        return HttpUtil.doPost(url, parameters);
    }

    /**
     * code starts as "NA", so malformed JSON is swallowed and ends as a failure; only an exact
     * "SUCCESS" code yields a RequestResult with status code 0 and transaction_status as its
     * message. Callbacks run on the worker thread.
     */
    void updateOrderAsync(final IabResult payResult, final RequestCallBack updateOrderCallBack) {
        Thread updateThread = new Thread() {
            @Override
            public final void run() {
                try {
                    String data = updateOrder(payResult);

                    String code = "NA";// not available
                    String status = "";
                    JSONTokener tokener = new JSONTokener(data);
                    try {
                        JSONObject json = (JSONObject) tokener.nextValue();
                        code = json.getString("code");
                        status = json.optString("transaction_status");
                    } catch (JSONException e) {
                        // if passed in data is malformed.
                        e.printStackTrace();
                    }

                    if ("SUCCESS".equals(code)) {
                        RequestResult r = new RequestResult(0, status, data);
                        if (updateOrderCallBack != null) updateOrderCallBack.onSuccess(r);
                    } else {
                        if (updateOrderCallBack != null) updateOrderCallBack.onFailure(null, PayCode.CODE_ORDER_UPDATE_FAILURE, "Update Order failed.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (updateOrderCallBack != null) updateOrderCallBack.onFailure(e, PayCode.CODE_ORDER_UPDATE_FAILURE, "Update Order failed.");
                }
            }
        };

        updateThread.start();

    }

    /**
     * Success is checked before cancellation; a canceled result gives TRADE_CLOSED and any other
     * failure TRADE_FAILED, the same strings IabCode defines.
     */
    public static String getTradeStatus(IabResult payResult) {
        if (payResult.isSuccess()) {
            return "TRADE_SUCCESS";
        }

        if (payResult.isUserCanceled()) {
            return "TRADE_CLOSED";
        }
        return "TRADE_FAILED";
    }

    /**
     * Identity and amount fields are copied from the payment in progress; fees is fixed at "0.00",
     * and updated uses the device's default time zone and locale.
     */
    protected Bundle prepreUpdateOrderParameter(IabResult payResult) {
        Bundle params = new Bundle();

        params.putString("account_id", parameters.getString("account_id"));
        params.putString("token", parameters.getString("token"));

        params.putString("transaction_id", parameters.getString("transaction_id"));
        params.putString("amt", parameters.getString("amt"));
        params.putString("app_id", parameters.getString("app_id"));
        params.putString("currency_code", parameters.getString("currency_code"));

        params.putString("transaction_status", getTradeStatus(payResult));
        params.putString("message", "ok");

        params.putString("fees", "0.00");

        params.putString("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        return params;
    }

    /**
     * Differs from the update parameters by adding the purchase order ID as track_id, the raw
     * purchase JSON and its signature, and by always reporting TRADE_SUCCESS.
     */
    public Bundle prepreCompleteOrderParameter(Purchase purchase) {
        Bundle params = new Bundle();

        params.putString("account_id", parameters.getString("account_id"));
        params.putString("token", parameters.getString("token"));

        params.putString("transaction_id", parameters.getString("transaction_id"));
        params.putString("track_id", purchase.getOrderId());
        params.putString("amt", parameters.getString("amt"));
        params.putString("app_id", parameters.getString("app_id"));
        params.putString("currency_code", parameters.getString("currency_code"));

        params.putString("transaction_status", "TRADE_SUCCESS");
        params.putString("message", "ok");

        params.putString("inapp_purchase_data", purchase.getOriginalJson());
        params.putString("inapp_data_signature", purchase.getSignature());

        params.putString("fees", "0.00");

        params.putString("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        return params;
    }

    protected String getUpdateOrderAction() {
        return UPDATE_ORDER;
    }

    protected String getCompleteOrderAction() {
        return COMPLETE_ORDER;
    }

    protected String getCancelOrderAction() {
        return CANCEL_ORDER;
    }

    /**
     * Same signing and posting as the other updateOrder, but to the complete-order action and with
     * the purchase data.
     */
    public String updateOrder(Purchase purchase) throws Exception {
        String url = getPayUrl() + getCompleteOrderAction();

        Bundle parameters = prepreCompleteOrderParameter(purchase);
        addSignature(parameters);

        return HttpUtil.doPost(url, parameters);
    }

    /**
     * Example: price "0.99" and quantity 3 give about 2.97f, formatted as "2.97"; Locale.US keeps
     * a dot as the decimal separator. A product missing from the inventory gives a null Sku, and a
     * price Float.valueOf cannot parse throws NumberFormatException; both exceptions end the pay
     * call.
     */
    public void setSkuParameters(Bundle parameters, String productId, int quantity, String oldSku) throws Exception {
        if (inventory == null) throw new Exception("Inventory initialized error: inventory==null");

        Sku sku = inventory.getSku(productId);
        parameters.putString("quantity", quantity + "");
        String price = sku.getPrice();
        parameters.putString("price", price);
        float amt = Float.valueOf(price) * quantity;

        String amtStr = String.format(Locale.US, "%.2f", amt);
        parameters.putString("amt", amtStr);

        parameters.putString("currency_code", sku.getPriceCurrencyCode());
        parameters.putString("product_name", sku.getName());
        parameters.putString("product_id", sku.getProductId());
        parameters.putString("product_desc", sku.getDescription());

        // Only non-inapp SKUs, such as subscriptions, carry old_sku, and it goes into
        // this.parameters, which prepareParameters has pointed at the same bundle.
        if (!isInappType(sku.getType())) {
            this.parameters.putString("old_sku", oldSku);
        }
    }

    /**
     * Each result method posts the callback to the main thread and resets to idle right after it;
     * with no stored callback nothing is posted and status stays unchanged.
     */
    protected void onPaySuccess(final PayResult result) {
        if (payCallBack != null) {
            main.post(new Runnable() {
                public void run() {
                    payCallBack.onSuccess(result);
                    resetPayParams();
                }
            });
        }
    }

    protected void onTopupSuccess(final PayResult result) {
        if (payCallBack != null) {
            main.post(new Runnable() {
                public void run() {
                    payCallBack.onTopup(result);
                    resetPayParams();
                }
            });
        }
    }

    /**
     * Clears the current payment and returns status to idle; the catch blocks in pay and every
     * result method end here.
     */
    protected void resetPayParams() {
        payCallBack = null;
        this.parameters = null;
        setStatus(STATE_IDLE);
    }

    public void onPayFailure(final Throwable error, final int errorCode, final String errorMessage) {
        if (payCallBack != null) {
            main.post(new Runnable() {
                public void run() {
                    payCallBack.onFailure(error, errorCode, errorMessage);
                    resetPayParams();
                }
            });

        }
    }

    protected void onPayAbort() {
        if (payCallBack != null) {
            main.post(new Runnable() {
                public void run() {
                    payCallBack.onAbort();
                    resetPayParams();
                }
            });
        }
    }

    /**
     * Adds fulfillInventory to the generic completion listener used for inventory queries.
     */
    public interface OnQueryInventoryListener extends OnCompletedListener<RequestResult, Inventory> {
        void fulfillInventory(Inventory inventory);
    }

    public interface OnConsumeListener {
        void onConsumeCompleted(IabResult result, Purchase purchase);
    }

    public interface OnPurchaseCompletedListener {
        void onPurchaseCompleted(IabResult result, Purchase info);
    }
}
