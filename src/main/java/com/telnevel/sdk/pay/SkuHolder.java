/*
 * SKU-keyed store of Sku objects with an extra addSku method.
 */
package com.telnevel.sdk.pay;

public interface SkuHolder extends ObjHolder<Sku>{

    void addSku(Sku sku);
}
