/*
 * Checks that the SDK is initialized, then either turns a JSON order into a signed parameter
 * Bundle or takes a ready Bundle, and shows it in a PayWebManager dialog. Subclasses add fields
 * through addPayParameters, which runs before signing, so the signature covers those fields.
 * getOrderInfo posts the transaction id and the current user to the pay url's query-order action
 * on a new thread and turns the reply's code into a success or a failure.
 */
package com.telnevel.sdk.pay;

import android.content.Context;
import android.os.Bundle;

import com.telnevel.sdk.SdkStatusCode;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.auth.AuthManager;
import com.telnevel.sdk.exception.SdkNotInitializedException;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.HttpUtil;
import com.telnevel.sdk.util.Utility;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Pay through the general web gateway: the signed order parameters are posted to the pay page shown in
 * a {@link PayWebView}; the page reports through {@link PayJavaScriptInterface} to the PayCallBack.
 * The product is the caller's own (product_id, product_name, product_desc, price, currency_code), since
 * there is no store catalogue; amt is price x quantity.
 */
public class SimplePay implements Payable {

    private final PayConfig config;

    public SimplePay(PayConfig config) {
        this.config = config;
    }

    public PayConfig getConfig() {
        return config;
    }

    @Override
    public void pay(Context context, String paramsJSON, PayCallBack payCallBack) throws Exception {
        if (!TelneVelSdk.isSdkInitialized()) {
            payCallBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Sdk Not Initialized");
            return;
        }
        payIt(context, prepareParameters(new JSONObject(paramsJSON)), payCallBack);
    }

    @Override
    public void pay(Context context, Bundle parameters, PayCallBack payCallBack) throws Exception {
        if (!TelneVelSdk.isSdkInitialized()) {
            payCallBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Sdk Not Initialized");
            return;
        }
        payIt(context, parameters, payCallBack);
    }

    protected void payIt(Context context, Bundle parameters, PayCallBack payCallBack) {
        new PayWebManager(context, parameters, payCallBack).show();
    }

    private Bundle prepareParameters(JSONObject json) {
        Bundle result = new Bundle();
        result.putString("transaction_id", json.optString("transaction_id"));
        result.putString("private_data", json.optString("private_data"));
        result.putString("pay_origin", json.optString("pay_origin"));
        result.putString("notify_url", json.optString("notify_url"));
        result.putString("cancel_url", "");
        result.putString("return_url", "");
        result.putString("app_name", config.getAppName());
        result.putString("app_id", config.getAppId());
        setUserParameters(result);

        // A missing price becomes an empty string, which Float.valueOf rejects with
        // NumberFormatException; a missing quantity reads as 0, giving an amount of 0.00.
        String price = json.optString("price");
        int quantity = json.optInt("quantity");
        result.putString("product_id", json.optString("product_id"));
        result.putString("product_name", json.optString("product_name"));
        result.putString("product_desc", json.optString("product_desc"));
        result.putString("currency_code", json.optString("currency_code"));
        result.putString("quantity", quantity + "");
        result.putString("price", price);
        // Example: price 0.99 and quantity 3 give 2.97, written with two decimals and a dot
        // because of Locale.US.
        result.putString("amt", String.format(Locale.US, "%.2f", Float.valueOf(price) * quantity));

        result.putString("support_topup", config.isSupportTopup() ? "true" : "false");
        result.putString("sp", config.getSpId());
        result.putString("psp", "hellogame");
        addPayParameters(result);

        // The signature is computed from the whole Bundle built up to this point, with the secret
        // under the key secret_key; sign_type is put in first, so it is part of that input, and
        // any parameter added after sign would not be.
        result.putString("sign_type", "MD5");
        result.putString("sign", Utility.buildParametersSignature(result, "secret_key", config.getSecretValue()));
        return result;
    }

    /** Further parameters of a kind of web pay, signed with the rest. */
    protected void addPayParameters(Bundle parameters) {
    }

    private static void setUserParameters(Bundle parameters) {
        // With no signed-in user, both fields hold the literal N/A.
        UserProfile user = AuthManager.getCurrentUser();
        parameters.putString("account_id", user != null ? user.getId() : "N/A");
        parameters.putString("token", user != null ? user.getToken() : "N/A");
    }

    protected String getPayUrl() {
        return Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getHost(),
                SdkInternalParams.getBasePath() + SdkInternalParams.getPayPath(), null).toString();
    }

    /**
     * Looks the order up on the pay server (the query-order action); one callback, on a worker thread.
     */
    @Override
    public void getOrderInfo(final String transactionId, final PayCallBack payCallBack) {
        // Example: with base path /sdk/ and pay path pay/, the request path is
        // /sdk/pay/query_order.
        final String url = getPayUrl() + SdkInternalParams.getQueryOrderAction();
        final Bundle parameters = new Bundle();
        setUserParameters(parameters);
        parameters.putString("transaction_id", transactionId);
        new Thread() {
            @Override
            public void run() {
                String response;
                String code;
                try {
                    response = HttpUtil.doPost(url, parameters);
                    // A reply that is not JSON or has no code lands in the catch below, the same
                    // as a network failure.
                    code = new JSONObject(response).getString("code");
                } catch (Exception e) {
                    e.printStackTrace();
                    payCallBack.onFailure(e, PayCode.CODE_ORDER_RETRIEVE_FAILURE, "Failed to Retrieve Order: " + e);
                    return;
                }
                // PayResult decides success from the code; on failure the throwable is null and
                // the whole raw reply goes into the message.
                PayResult result = new PayResult(code, response);
                if (result.isSuccess()) {
                    payCallBack.onSuccess(result);
                } else {
                    payCallBack.onFailure(null, PayCode.CODE_ORDER_RETRIEVE_FAILURE, "Failed to Retrieve Order: " + response);
                }
            }
        }.start();
    }
}
