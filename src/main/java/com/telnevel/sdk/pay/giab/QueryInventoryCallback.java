/*
 * Handles an inventory query result. It attaches the inventory to the result and stores it on the
 * pay even when it is null. When it is not null, it consumes each in-app purchase if auto-consume
 * is on and marks the pay initialized. It then notifies the listener directly, without posting to
 * the main thread.
 */
package com.telnevel.sdk.pay.giab;

import com.telnevel.sdk.pay.IabInventory;
import com.telnevel.sdk.pay.IabPay;
import com.telnevel.sdk.pay.IabResult;
import com.telnevel.sdk.pay.Purchase;

public class QueryInventoryCallback{
    final GoogleIabPay owner;
    final IabPay.OnQueryInventoryListener listener;

    QueryInventoryCallback(GoogleIabPay owner, IabPay.OnQueryInventoryListener listener) {
        this.owner = owner;
        this.listener = listener;
    }
    
    public void onInventoryReceived(IabResult result, IabInventory inventory) {
        result.setObj(inventory);
        owner.inventory = inventory;
        
        if(inventory != null){
            // auto consume when get inventory
            if(owner.getConfig().isAutoConsume()){
              for(Purchase purchase : inventory.getPurchaseList()){
                  if(purchase != null 
                          && IabPay.isInappType(purchase.getItemType())){
                      owner.consume(purchase);
                  }
              }
            }
            
            owner.markInitialized();
        }
        listener.onCompleted(result, inventory);
    }
}
