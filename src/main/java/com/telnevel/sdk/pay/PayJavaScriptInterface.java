/*
 * Methods marked @JavascriptInterface are exposed to page JavaScript when this object is attached
 * to a WebView. Success and failure reports arrive as JSON text. They become a PayResult or a
 * TelneVelException and go to the stored callback, which is then cleared, so only the first report
 * of either kind is delivered. The handler is finished in both cases. Order-creation events only
 * update payStatus, and send-message requests are forwarded to
 * RegisterProfileListener.showSimToastOrSend.
 */
package com.telnevel.sdk.pay;

import android.webkit.JavascriptInterface;

import com.telnevel.sdk.TelneVelException;
import com.telnevel.sdk.auth.RegisterProfileListener;
import com.telnevel.sdk.web.JsInterface;
import com.telnevel.sdk.web.WebHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PayJavaScriptInterface extends JsInterface {

    public final int PAY_ORDER_CREATING = 0;
    public final int PAY_ORDER_CREATED = 1;
    public final int PAY_ORDER_FAILED = 2;

    /**
     * Starts as creating and is changed only by onCreateOrderSuccess and onCreateOrderFail.
     */
    int payStatus = PAY_ORDER_CREATING;

    /**
     * The callback has to be a PayCallBack, because onPaySuccess casts it in order to call
     * onTopup.
     */
    PayJavaScriptInterface(WebHandler handler, PayCallBack callback) {
        super(handler, callback);
    }

    @JavascriptInterface
    public void onPaySuccess(String data) {
        if (callback != null) {
            JSONTokener jsonTokener = new JSONTokener(data);
            JSONObject jsonObject;

            // Stays "NA" when data is not JSON or has no code key, since the JSONException is only
            // logged.
            String payResultCode = "NA";
            try {
                jsonObject = (JSONObject) jsonTokener.nextValue();
                payResultCode = jsonObject.getString("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PayResult result = new PayResult(payResultCode, data);
            // Topup transactions go to onTopup instead of onSuccess, chosen from transaction_type
            // in the parsed data.
            if (result.isTopup()) {
                ((PayCallBack) callback).onTopup(result);
            } else {
                callback.onSuccess(result);
            }

            // reset callback
            callback = null;
        }
        // Runs even when the callback was already consumed, so a repeated report still finishes
        // the handler.
        handler.finish();
    }

    private String formTransactionData() {
        return "{}";
    }

    @JavascriptInterface
    public void onFailure(String data) {
        if (callback != null) {
            JSONTokener jsonTokener = new JSONTokener(data);
            JSONObject jsonObject;
            String payResultCode = "NA";
            // Example: {"code":"TRADE_FAILED","message":"declined"} gives "TRADE_FAILED:declined".
            // With no message it gives "TRADE_FAILED", and if the outer parse fails it stays
            // empty.
            String errorMessage = "";
            try {
                jsonObject = (JSONObject) jsonTokener.nextValue();
                payResultCode = jsonObject.getString("code");
                //parse message from json; fall back to the code alone
                try {
                    errorMessage = payResultCode + ":" + jsonObject.getString("message");
                } catch (JSONException e) {
                    errorMessage = payResultCode;
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new PayResult(payResultCode, data);
            // The raw JSON text becomes the exception message. The status passed on is always
            // CODE_FAILURE (-1), whatever code the page sent.
            TelneVelException payError = new TelneVelException(data);
            callback.onFailure(payError, PayCode.CODE_FAILURE, errorMessage);
            callback = null;
        }
        handler.finish();
    }

    @JavascriptInterface
    public void onSendMessage(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // Type defaults to sms, and any other type is ignored. A missing to or content becomes
            // an empty string.
            String type = json.optString("type", "sms");
            String to = json.optString("to");
            String msg = json.optString("content");
            if ("sms".equalsIgnoreCase(type)) {
                RegisterProfileListener.showSimToastOrSend(handler.getContext(), to, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onCreateOrderSuccess(String data) {
        payStatus = PAY_ORDER_CREATED;
    }

    @JavascriptInterface
    public void onCreateOrderFail(String data) {
        payStatus = PAY_ORDER_FAILED;
    }

    @Override
    protected String getLogTag() {
        return "TelneVelSDK.PayJavaScriptInterface";
    }
}
