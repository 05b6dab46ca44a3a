/*
 * Map-like store of objects of type T, keyed by SKU string.
 */
package com.telnevel.sdk.pay;

public interface ObjHolder<T> {
    boolean containsKey(String sku);

    T get(String sku);

    T put(String sku, T object);

    T remove(String sku);
}
