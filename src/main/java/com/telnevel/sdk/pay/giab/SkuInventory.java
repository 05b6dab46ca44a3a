package com.telnevel.sdk.pay.giab;

import com.telnevel.sdk.pay.IabInventory;

/**
 * Represents an inventory of In-app Billing SKU details.
 */
public final class SkuInventory extends IabInventory{
    /**
     * Returns the {@link SkuDetails} associated with the given sku.
     * @return {@link SkuDetails} of the specified sku.
     */
    private SkuDetails getSkuDetails(String sku) {
        return (SkuDetails)getSku(sku);
    }
    
    /**
     * Check whether the sku is existing.
     * @param sku
     * @return true if the sku is existing
     */
    private boolean checkSku(String sku){
        return hasSku(sku);
    }
    
    final void putSkuDetails(SkuDetails details) {
        addSku(details);
    }
}
