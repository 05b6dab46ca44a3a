/*
 * Keeps SKUs in a HashMap keyed by product id; addSku files each SKU under its own getProductId(),
 * so adding a SKU whose id is already present replaces the earlier one.
 */
package com.telnevel.sdk.pay;

import java.util.HashMap;
import java.util.Map;

/**
 * The SKUs of an inventory by product id.
 */
public class SkuMap implements SkuHolder {

    /**
     * Not synchronized; get returns null for an id that was never added.
     */
    private final Map<String, Sku> skus = new HashMap<String, Sku>();

    @Override
    public boolean containsKey(String sku) {
        return skus.containsKey(sku);
    }

    @Override
    public Sku get(String sku) {
        return skus.get(sku);
    }

    @Override
    public Sku put(String sku, Sku object) {
        return skus.put(sku, object);
    }

    @Override
    public Sku remove(String sku) {
        return skus.remove(sku);
    }

    @Override
    public void addSku(Sku sku) {
        put(sku.getProductId(), sku);
    }
}
