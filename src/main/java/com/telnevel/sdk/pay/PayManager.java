/*
 * Chooses and caches the payment backend for a configuration. The pay type string selects Google
 * in-app billing, operator pay or the general gateway; the gateway is also used when the type is
 * null. Each backend is created once, stored in a static field and returned on every later call.
 */
package com.telnevel.sdk.pay;

import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.pay.giab.GoogleIabPay;

public final class PayManager {

    /**
     * Lazily created instances. Later calls reuse them, and the config given on those calls is not
     * passed on.
     */
    static OperatorPay operPay = null;
    static GoogleIabPay googleIabPay = null;
    static SimplePay gateWayPay = null;

    public static final Payable getPayable() {
        return getPayable(null);
    }

    /**
     * Matching ignores case. Example: "pay_operator" gives OperatorPay, while
     * "PAY_GENERAL_GATEWAY" or a null type gives SimplePay. Any other non-null type returns null.
     */
    public static final Payable getPayable(PayConfig config) {
        if (null == config)
            config = TelneVelSdk.getInstance().getPayConfig();
        Payable payable = null;
        String payType = config.getPayType();
        if (payType != null && !"PAY_GENERAL_GATEWAY".equalsIgnoreCase(payType)) {
            if ("GOOGLE_IN-APP_BILLING".equalsIgnoreCase(payType)) {
                payable = getGoogleIabPayable(config);
            } else if ("PAY_OPERATOR".equalsIgnoreCase(payType)) {
                payable = getOperPayable(config);
            }
        } else {//default
            payable = getGatewayPayable(config);
        }
        return payable;
    }

    private static Payable getOperPayable(PayConfig config) {
        if (null == PayManager.operPay) {
            PayManager.operPay = new OperatorPay(config);
        }
        return PayManager.operPay;
    }

    private static Payable getGoogleIabPayable(PayConfig config) {
        if (null == PayManager.googleIabPay) {
            PayManager.googleIabPay =
                    new GoogleIabPay(config);
        }
        return PayManager.googleIabPay;
    }

    private static Payable getGatewayPayable(PayConfig config) {
        if (null == PayManager.gateWayPay) {
            PayManager.gateWayPay = new SimplePay(config);
        }
        return gateWayPay;
    }

}
