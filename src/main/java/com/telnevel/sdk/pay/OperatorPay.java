/*
 * Fetches the carrier's pay info first, then runs the normal JSON web pay. The info waits in a
 * field between the asynchronous callback and addPayParameters, which SimplePay calls while
 * building the parameters and before signing them, so the info is signed with the rest. Only the
 * JSON overload is overridden; the Bundle overload goes straight to the pay page and never calls
 * addPayParameters.
 */
package com.telnevel.sdk.pay;

import android.content.Context;
import android.os.Bundle;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.SdkConstants;
import com.telnevel.sdk.SdkStatusCode;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.exception.SdkNotInitializedException;
import com.telnevel.sdk.pay.carrier.CarrierPayManager;

/**
 * Pay charged through the SIM's carrier: the web pay page with the carrier's pay info
 * ({@link CarrierPayManager#loadPayInfo}) sent as operatorData; the page may ask the app to text
 * the carrier (PayJavaScriptInterface.onSendMessage). Without a SIM operator the pay fails.
 */
public class OperatorPay extends SimplePay {

    /**
     * Null until the carrier info has loaded; after that it holds the last value loaded.
     */
    private String operatorData;

    public OperatorPay(PayConfig config) {
        super(config);
    }

    @Override
    public void pay(final Context context, final String paramsJSON, final PayCallBack payCallBack) throws Exception {
        if (!TelneVelSdk.isSdkInitialized()) {
            payCallBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Sdk Not Initialized");
            return;
        }
        CarrierPayManager.getInstance().loadPayInfo(context.getApplicationContext(), new ICallBack() {
            @Override
            public void onSuccess(Object result) {
                operatorData = ((RequestResult) result).getData();
                try {
                    // SimplePay.pay checks initialization again, builds and signs the parameters
                    // (reading operatorData) and shows the pay dialog; an exception there, such as
                    // malformed JSON, goes to onFailure with code -1.
                    OperatorPay.super.pay(context, paramsJSON, payCallBack);
                } catch (Exception e) {
                    e.printStackTrace();
                    payCallBack.onFailure(e, -1, e.getMessage());
                }
            }

            @Override
            public void onAbort() {
                payCallBack.onAbort();
            }

            @Override
            public void onFailure(Throwable t, int errorCode, String msg) {
                payCallBack.onFailure(t, errorCode, msg);
            }
        });
    }

    @Override
    protected void addPayParameters(Bundle parameters) {
        parameters.putString(SdkConstants.OPERATOR_DATA, operatorData);
    }
}
