package com.telnevel.sdk.pay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabInventory implements Inventory {

    SkuHolder skuHolder = new SkuMap();

    @Override
    public Sku getSku(String sku) {
        return skuHolder.get(sku);
    }

    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();


    @Override
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    @Override
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasSku(String sku) {
        return skuHolder.containsKey(sku);
    }

    /**
     * Erase a purchase (locally) from the inventory, given its product ID. This just
     * modifies the Inventory object locally and has no effect on the server! This is
     * useful when you have an existing Inventory object which you know to be up to date,
     * and you have just consumed an item successfully, which means that erasing its
     * purchase data from the Inventory you already have is quicker than querying for
     * a new Inventory.
     *
     * @param sku The product ID of the purchase to erase.
     */
    @Override
    public void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku)) {
            mPurchaseMap.remove(sku);
        }
    }

    /**
     * Returns a list of all owned product IDs.
     */
    @Override
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(this.mPurchaseMap.keySet());
    }

    /**
     * Returns a list of all owned product IDs of a given type
     *
     * @param itemType
     */
    @Override
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    /**
     * Returns a list of all purchases.
     */
    @Override
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(this.mPurchaseMap.values());
    }

    @Override
    public void addSku(Sku sku) {
        this.skuHolder.put(sku.getProductId(), sku);
    }

    @Override
    public void addPurchase(Purchase purchase) {
        this.mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public Collection<Purchase> getPurchaseList() {
        return mPurchaseMap.values();
    }

    public void setSkuHolder(SkuHolder skuHolder) {
        this.skuHolder = skuHolder;
    }

}
