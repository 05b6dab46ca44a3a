package com.telnevel.sdk.pay;

import java.util.List;

/**
 * Holds the owned purchases and the known SKUs.
 */
public interface Inventory {
    // Checks whether a purchase exists for the given SKU.
    boolean hasPurchase(String sku);

    // Returns the list of all owned product Skus for a given type
    List<String> getAllOwnedSkus(final String itemType);

    // Returns the list of all owned Skus.
    List<String> getAllOwnedSkus();

    // Returns a purchase object given its Sku.
    Purchase getPurchase(String sku);

    // Returns the list of all purchases.
    List<Purchase> getAllPurchases();

    // Returns a Sku object given its Sku.
    Sku getSku(String sku);

    /**
     * Add a Sku to the Inventory.
     */
    void addSku(Sku sku);

    /**
     * Add a purchase to the Inventory.
     */
    void addPurchase(Purchase p);

    /** Erases a purchase. */
    void erasePurchase(String sku);
}
