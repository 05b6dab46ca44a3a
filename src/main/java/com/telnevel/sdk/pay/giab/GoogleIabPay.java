/*
 * Implements the pay on an IabHelper for Google Play billing and on a server order API. initAsync
 * creates the helper and starts setup; SetupCallback then registers a purchase broadcast receiver
 * and queries the inventory, and QueryInventoryCallback stores it, auto-consumes in-app purchases
 * when configured and marks the pay initialized. Helper callbacks post listener calls to
 * mainHandler, so listeners run on the main thread. Order creation and cancellation send HTTP
 * posts on new threads and report from those threads, while completeOrder calls the server on the
 * caller's thread. The billing methods dereference helper unchecked, so initAsync must come first.
 */
package com.telnevel.sdk.pay.giab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telnevel.sdk.pay.IabBroadcastReceiver;
import com.telnevel.sdk.pay.IabPay;
import com.telnevel.sdk.pay.IabResult;
import com.telnevel.sdk.pay.PayCallBack;
import com.telnevel.sdk.pay.PayCode;
import com.telnevel.sdk.pay.PayConfig;
import com.telnevel.sdk.pay.PayResult;
import com.telnevel.sdk.pay.Purchase;
import com.telnevel.sdk.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Google In-App Billing
 * <p>A pay that handles In-app Billing on Google Play.
 */

public final class GoogleIabPay extends IabPay{

    private static String TAG = "TelneVelSdk-GoogleIabPay";
    
    /**
     * Appended to getPayUrl() to form the endpoint that createOrder posts to.
     */
    private static String CREATE_ORDER_ACTION = "create_g";
    /**
     * Returned by getCompleteOrderAction to name the endpoint for completing an order.
     */
    private static String COMPLETE_ORDER_ACTION = "complete_g";
    
    /** The helper of Google payment service. */
    IabHelper helper;
    /** The handler to execute task on main thread. */
    Handler mainHandler;
    
    /**
     * Passed to cancelOrderAsync when the user cancels a purchase; success, failure and abort all
     * end in onPayAbort, so the app sees an aborted payment whether or not the server closed the
     * order, and onTopup does nothing.
     */
    PayCallBack cancelOrderCallBack = new PayCallBack() {
        
        @Override
        public void onTopup(PayResult result) {
        }
        
        @Override
        public void onSuccess(PayResult object) {
            onPayAbort();
        }
        
        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            onPayAbort();
        }
        
        @Override
        public void onAbort() {
            onPayAbort();
        }
        
    };
    
    /**
     * Create the GoogleIabPay.
     * @param config
     */
    public GoogleIabPay(PayConfig config){
        super(config);

        // Bound to the main looper, so anything posted here runs on the UI thread whichever thread
        // created this pay or fires the callback.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Sets up the billing helper; once setup succeeds the purchase broadcast receiver
     * is registered and the inventory is queried.
     */
    @Override
    public void initAsync(final Context context,
            final List<String> skus,
            final OnQueryInventoryListener queryListener,
            final OnConsumeListener consumeListener,
            final IabBroadcastReceiver.IabBroadcastListener broadcastListener) {
        // SetupCallback later registers the broadcast receiver on this context, and dispose
        // unregisters it from the same context.
        setContext(context);
        
        // Saved for consume(), which QueryInventoryCallback calls during auto-consume, so
        // auto-consumed purchases report to this listener.
        setConsumeListener(consumeListener);
        
        this.helper = new IabHelper(context, getConfig().getPublicKey());
        helper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        helper.startSetup(new SetupCallback(this, queryListener, broadcastListener, skus));
    }

    /** Called when the billing setup fails; does nothing. */
    static void onInitFailed() {
    }
    
    @Override
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final OnQueryInventoryListener listener) {
        // QueryInventoryCallback stores the result in the inherited inventory field before
        // notifying the listener; launchPurchaseFlow reads that field, so a query must finish
        // before a purchase starts.
        QueryInventoryCallback callback = new QueryInventoryCallback(this, listener);
        helper.queryInventoryAsync(querySkuDetails, moreSkus, callback);
    }
    
    @Override
    public void consumeAsync(final Purchase purchase, final OnConsumeListener listener) {
        // The cast needs an IabPurchase; any other Purchase implementation throws
        // ClassCastException here.
        helper.consumeAsync((IabPurchase)purchase, new ConsumeCallback(this, listener));
    }

    /**
     * Uses the listener saved in initAsync, which lets auto-consume run without a listener of its
     * own.
     */
    public void consume(final Purchase purchase){
        consumeAsync(purchase, getConsumeListener());
    }

    /** Marks this pay as initialized; used by the inventory callback. */
    void markInitialized(){
        setInitialized(true);
    }
    
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void launchPurchaseFlow(final Activity activity, final String sku,
            final int requestCode,
            final OnPurchaseCompletedListener listener){
        launchPurchaseFlow(activity, sku, requestCode, listener, "");
    }
    @Override
    public void launchPurchaseFlow(final Activity activity, final String sku,
            final int requestCode,
            final OnPurchaseCompletedListener listener,
            final String extraData){
        PurchaseFlowCallback callback = new PurchaseFlowCallback(this, listener);
        // The item type comes from the inventory stored by the last query; if the type is neither
        // in-app nor subscription, neither branch runs and no flow starts.
        String type = inventory.getSku(sku).getType();
        if(IabPay.isInappType(type)){
            helper.launchPurchaseFlow(activity, sku, requestCode, callback, extraData);
        } else if(IabPay.isSubsType(type)){
            // For subscriptions, a non-empty old_sku in the inherited parameters bundle becomes a
            // one-element oldSkus list; if it is null or empty the list stays null.
            String oldSku = parameters.getString("old_sku");
            List<String> moreOldSkus = null;
            if(!TextUtils.isEmpty(oldSku)){
                moreOldSkus = new ArrayList<String>();
                moreOldSkus.add(oldSku);
            }
            
            launchPurchaseFlow(activity, sku, type, moreOldSkus, requestCode, 
                    listener, extraData);
        }
    }
    
    /**
     * Runs cancelOrder on a new thread and calls payCallBack from that thread: onSuccess only when
     * the response's code is exactly SUCCESS, otherwise onFailure with CODE_ORDER_UPDATE_FAILURE.
     * With a null payCallBack every outcome is silent.
     */
    protected void cancelOrderAsync(final String orderId, final PayCallBack payCallBack){
        new Thread(){

            @Override
            public void run() {
                try {
                    // Cancel the order on the server
                    String strJsonRet = cancelOrder(orderId);
                    String strResult = "NA";
                    String strMessage = "";
                    JSONObject orderRetailInfo = null;
                    try {
                        // A valid JSON response that is not an object throws ClassCastException,
                        // which the outer catch reports as "Cancel order failed." instead of
                        // "Update Order failed.".
                        orderRetailInfo = (JSONObject) new JSONTokener(strJsonRet).nextValue();
                        strResult = orderRetailInfo.getString("code");
                        strMessage = orderRetailInfo.optString("transaction_status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(payCallBack != null){
                            payCallBack.onFailure(null, PayCode.CODE_ORDER_UPDATE_FAILURE, "Update Order failed.");
                        }
                        return;
                    }
                    
                    //Return code shows not success
                    if (!"SUCCESS".equals(strResult)) {
                        if(payCallBack != null){
                            payCallBack.onFailure(null, PayCode.CODE_ORDER_UPDATE_FAILURE, "Update Order failed.");
                        }
                    } else {
                        //SUCCESS
                        PayResult chargeResult = new PayResult(strResult, strJsonRet);
                        if(payCallBack != null){
                            payCallBack.onSuccess(chargeResult);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if(payCallBack != null){
                        payCallBack.onFailure(e, PayCode.CODE_ORDER_UPDATE_FAILURE, "Cancel order failed.");
                    }
                    return;
                }
            }
            
        }.start();
    }
    
    /**
     * Posts to getPayUrl() plus the inherited getCancelOrderAction() and returns the raw body for
     * cancelOrderAsync to parse; network errors reach the caller as exceptions.
     */
    protected String cancelOrder(final String orderId) throws Exception{
        String url = getPayUrl() + getCancelOrderAction();

        Bundle parameters = buildCancelParameters();
        
        return HttpUtil.doPost(url, parameters);
    }
    /**
     * Copies account_id, token and transaction_id from the order parameters, sets the status to
     * TRADE_CLOSED and stamps the local time in 24-hour form, so 2 PM is written as 14:00:00.
     */
    private Bundle buildCancelParameters(){
        Bundle params = new Bundle();
        params.putString("account_id", this.parameters.getString("account_id"));
        params.putString("token", this.parameters.getString("token"));
        params.putString("transaction_id", this.parameters.getString("transaction_id"));
        params.putString("transaction_status", "TRADE_CLOSED");
        params.putString("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // add signature into the parameters
        addSignature(params);
        
        return params;
    }
    /**
     * Returns null when no order parameters are set, and PurchaseFlowCallback checks this before
     * cancelling a server order.
     */
    protected String getTransactionId(){
        return this.parameters != null ? this.parameters.getString("transaction_id") : null;
    }
    
    /**
     * Used for subscriptions. Unlike PurchaseFlowCallback, a user cancel here calls onPayAbort
     * directly and cancels no server order, and a null helper reports error code 1530.
     */
    @Override
    public void launchPurchaseFlow(final Activity activity, 
            final String sku, 
            final String itemType, 
            List<String> oldSkus,
            final int requestCode,
            final OnPurchaseCompletedListener listener,
            final String extraData) {
        IabHelper.OnPurchaseFinishedListener wrappedListener = new IabHelper.OnPurchaseFinishedListener(){

            @Override
            public void onPurchaseFinished(final IabResult result, final IabPurchase purchase) {
                if (helper == null){
                    onPayFailure(null, 1530, "Google IAB init failed: mHelper is null.");
                } else {
                    // Failures go to the pay hooks here, but the listener below is posted for
                    // success and failure alike.
                    if(result.isFailure()){
                        if(result.isUserCanceled()){
                            onPayAbort();
                        } else {
                            onPayFailure(null, result.getStatusCode(), result.getMessage());
                        }
                    }
                    // dispatch to main thread for listener
                    mainHandler.post(new Runnable(){
                        public void run(){
                            listener.onPurchaseCompleted(result, purchase);
                        }
                    });
                }
            }
            
        };
        helper.launchPurchaseFlow(activity, sku, itemType, oldSkus, requestCode, wrappedListener, extraData);
    }
    
    @Override
    public void dispose() {
        // The receiver is set only after a successful setup, so a failed or unfinished setup
        // leaves nothing to unregister.
        if (iabBroadcastReceiver != null) {
            getContext().unregisterReceiver(iabBroadcastReceiver);
        }
        
        helper.dispose();
        super.dispose();
    }
    
    @Override
    public boolean subscriptionsSupported() {
    	return helper.subscriptionsSupported();
    }

    /**
     * Inside run, payCallBack means this argument, which shadows the inherited field reached as
     * GoogleIabPay.this.payCallBack. Each failure is reported twice, once to the pay's
     * onPayFailure when that field is set and once to the argument; success goes only to the
     * argument. All of these calls run on the new thread.
     */
    @Override
    public void createOrder(final Context context,
            final Bundle parameters,
            final PayCallBack payCallBack) {
        String url = getPayUrl() + CREATE_ORDER_ACTION;
        
        new Thread(){
            
            @Override
            public void run() {
                String strJsonRet;
                try {
                    strJsonRet = HttpUtil.doPost(url, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(GoogleIabPay.this.payCallBack != null){
                        onPayFailure(e, PayCode.CODE_ORDER_CREATE_FAILURE,
                                "Failed to Create Order:" + e);
                    }
                    if(payCallBack != null){
                        payCallBack.onFailure(e, PayCode.CODE_ORDER_CREATE_FAILURE,
                                "Failed to Create Order:" + e);
                    }
                    return;
                }
                // parse the server response
                String strResult = "NA";
                // Only the code field is read; a body that is not JSON, or that has no code, lands
                // in the JSONException branch.
                try {
                    strResult = new JSONObject(new JSONTokener(strJsonRet))
                            .getString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(GoogleIabPay.this.payCallBack != null){
                        onPayFailure(e, PayCode.CODE_ORDER_CREATE_FAILURE,
                                "Failed to Create Order: " + strJsonRet);
                    }
                    if(payCallBack != null){
                        payCallBack.onFailure(e, PayCode.CODE_ORDER_CREATE_FAILURE,
                                "Failed to Create Order: " + strJsonRet);
                    }
                    return;
                }

                // Return code shows not success
                PayResult chargeResult = new PayResult(strResult, strJsonRet);
                // Success is decided by PayResult.isSuccess here, not by comparing strings as
                // cancelOrderAsync and completeOrder do.
                if (!chargeResult.isSuccess()) {
                    if(GoogleIabPay.this.payCallBack != null){
                        onPayFailure(null, PayCode.CODE_ORDER_CREATE_FAILURE,
                                "Failed to Create Order: " + strJsonRet);
                    }
                    if(payCallBack != null){
                        // The argument gets the error code derived by PayResult, while the pay
                        // hook above is always given CODE_ORDER_CREATE_FAILURE.
                        int errorCode = chargeResult.getErrorCode();
                        payCallBack.onFailure(null, errorCode,
                                "Failed to Create Order: " + strResult);
                    }
                } else {
                    // SUCCESS
                    if(payCallBack != null){
                        payCallBack.onSuccess(chargeResult);
                    }
                }
            }
            
        }.start();
    }

    /**
     * Adds a fixed fees value of 0.00 to the base completion parameters; the Bundle returned by
     * super must not be null.
     */
    @Override
    public Bundle prepreCompleteOrderParameter(Purchase googlePurchase) {
        Bundle parameters = super.prepreCompleteOrderParameter(googlePurchase);
        parameters.putString("fees", "0.00");
        return parameters;
    }

    @Override
    protected String getCompleteOrderAction() {
        return COMPLETE_ORDER_ACTION;
    }
    
    /**
     * Calls the inherited updateOrder on the current thread. If it throws, a locally built SUCCESS
     * response is used, so an unreachable server still ends in onPaySuccess. A SUCCESS code in any
     * letter case calls onPaySuccess, GOOGLE_BILLING_VERIFY_FAILED gives a detailed message, and
     * any other code fails with errorNo -1.
     */
    @Override
    public void completeOrder(final Purchase purchase) {
        String jsonRet;
        try {
            jsonRet = super.updateOrder(purchase);
        } catch (Exception e) {
            e.printStackTrace();
            // fall back to a locally built success response
            jsonRet = buildSuccessResponse();
        }
        
        // Checked after updateOrder, so the server is updated even when nothing listens.
        if (payCallBack == null){
            return;
        }
        // parse the server response
        String strResult = "NA";
        // NA stays when the body is not JSON or has no code, which falls to the last branch as
        // "code:NA".
        try {
            strResult = new JSONObject(new JSONTokener(jsonRet))
                    .getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Return code shows success
        if ("SUCCESS".equalsIgnoreCase(strResult)) {
            PayResult chargeResult = new PayResult(strResult, jsonRet);
            onPaySuccess(chargeResult);
        } else if("GOOGLE_BILLING_VERIFY_FAILED".equalsIgnoreCase(strResult)){
            onPayFailure(new Exception(), -1, buildErrorMessage(strResult, jsonRet));
        } else {
            onPayFailure(new Exception(), -1, "code:" + strResult);
        }
    }

    /**
     * Builds the failure message from the code and the server response;
     * returns the bare code if the response is not a JSON object.
     */
    private static String buildErrorMessage(String strResult, String jsonRet) {
        String message = strResult;
        
        try {
            JSONObject json = new JSONObject(jsonRet);
            // optString turns a missing field into an empty string: with strResult X and a body of
            // {"message":"m"} the result is code:X,transaction_id:,message:m.
            message = new StringBuilder("code:")
            .append(strResult)
            .append(",transaction_id:")
            .append(json.optString("transaction_id"))
            .append(",message:")
            .append(json.optString("message"))
            .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
            
        return message;
    }

    /**
     * Lets completeOrder report success after updateOrder throws. Values come from the order
     * parameters, and a null value just leaves its key out, because org.json's put removes a key
     * when given null.
     */
    private String buildSuccessResponse() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", "SUCCESS");
            json.put("message", "Succed to purchase, but faile to update order");
            json.put("transaction_id", parameters.getString("transaction_id"));
            json.put("transaction_status", "TRADE_SUCCESS");
            json.put("amt", parameters.getString("amt"));
            json.put("currency_code", parameters.getString("currency_code"));
            json.put("product_id", parameters.getString("product_id"));
            json.put("account_id", parameters.getString("account_id"));
            json.put("private_data", parameters.getString("private_data"));
            json.put("product_id", parameters.getString("product_id"));
            json.put("app_id", parameters.getString("app_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }    
}
