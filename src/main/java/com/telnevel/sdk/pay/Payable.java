/*
 * Contract each payment backend implements. It starts a payment from string or Bundle parameters,
 * or looks up an order, and reports through PayCallBack.
 */
package com.telnevel.sdk.pay;

import android.content.Context;
import android.os.Bundle;

public interface Payable {
    static final String PAY_PARAMETERS = "pay_parameters";
    static final String PAY_CONFIG = "pay_config";


    void pay(Context context, String parameters, PayCallBack payCallBack) throws Exception;

    void pay(Context context, Bundle parameters, PayCallBack payCallBack) throws Exception;

    void getOrderInfo(String orderId, PayCallBack payCallBack);
}
