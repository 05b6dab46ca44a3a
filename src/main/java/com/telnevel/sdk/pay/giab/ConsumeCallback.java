/*
 * Receives the result of a consume request and, unless the pay's helper or the listener is null,
 * posts a ConsumeNotifier to the pay's main handler so the listener gets the purchase and result
 * on the main thread.
 */
package com.telnevel.sdk.pay.giab;

import com.telnevel.sdk.pay.IabPay;
import com.telnevel.sdk.pay.IabResult;

public class ConsumeCallback {
    final GoogleIabPay owner;
    final IabPay.OnConsumeListener listener;

    ConsumeCallback(GoogleIabPay owner, IabPay.OnConsumeListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void onConsumeFinished(final IabPurchase purchase, final IabResult result) {
        // skip when there is no helper or no listener
        if (owner.helper == null) {
            return;
        } else if (listener == null){
            return;
        }
        
        owner.mainHandler.post(new ConsumeNotifier(this, listener, result, purchase));
    }
}
