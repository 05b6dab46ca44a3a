/*
 * Continues initAsync once billing setup finishes. On failure it calls onInitFailed and gives the
 * query listener the result with a null inventory. On success it registers a receiver for purchase
 * update broadcasts on the pay's context and stores it on the pay so dispose can unregister it. It
 * then queries the inventory, with sku details, for the saved sku list.
 */
package com.telnevel.sdk.pay.giab;

import android.content.IntentFilter;

import com.telnevel.sdk.pay.IabBroadcastReceiver;
import com.telnevel.sdk.pay.IabPay;
import com.telnevel.sdk.pay.IabResult;

import java.util.List;

public class SetupCallback{
    
    final GoogleIabPay owner;
    final IabPay.OnQueryInventoryListener queryListener;
    final IabBroadcastReceiver.IabBroadcastListener broadcastListener;
    final List skuList;

    SetupCallback(GoogleIabPay owner, IabPay.OnQueryInventoryListener queryListener, 
            IabBroadcastReceiver.IabBroadcastListener broadcastListener, List skuList) {
        this.owner = owner;
        this.queryListener = queryListener;
        this.broadcastListener = broadcastListener;
        this.skuList = skuList;
    }
    
    public void onSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
            GoogleIabPay.onInitFailed();
            queryListener.onCompleted(result, null);
        } else {
            // Register for broadcast messages about updated purchases.
            owner.iabBroadcastReceiver = new IabBroadcastReceiver(broadcastListener);
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            owner.getContext().registerReceiver(owner.iabBroadcastReceiver, broadcastFilter);

            // Setup is done; query the inventory.
            owner.queryInventoryAsync(true, skuList, queryListener);
        }
    }
}
