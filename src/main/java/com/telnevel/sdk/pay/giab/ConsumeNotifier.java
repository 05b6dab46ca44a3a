/*
 * A Runnable holding one consume result and purchase; ConsumeCallback posts it to the main handler
 * only after checking the listener, and when run it passes both to onConsumeCompleted.
 */
package com.telnevel.sdk.pay.giab;

import com.telnevel.sdk.pay.IabPay;
import com.telnevel.sdk.pay.IabResult;

final class ConsumeNotifier implements Runnable {
    private ConsumeCallback owner ;
    private final IabPay.OnConsumeListener listener;
    private final IabResult result;
    private final IabPurchase purchase;
    
    ConsumeNotifier(ConsumeCallback owner, final IabPay.OnConsumeListener listener,
            final IabResult result, final IabPurchase purchase){
        this.listener = listener;
        this.result = result;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        listener.onConsumeCompleted(result, purchase);
    }
    
}
