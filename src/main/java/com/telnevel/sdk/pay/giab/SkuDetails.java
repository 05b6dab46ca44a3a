/*
 * Wraps one product-details JSON string as an immutable Sku. The constructor parses the fields
 * once and every getter returns the stored values. The display price is not read from the JSON: it
 * is derived from price_amount_micros. toString exposes the raw source string.
 */
package com.telnevel.sdk.pay.giab;

import com.telnevel.sdk.pay.Sku;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails implements Sku {
    private final String json;
    private final String productId;
    private final String type;
    private final String price;
    private final float priceValue;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;

    /**
     * Throws JSONException when the text is not a JSON object. Because opt* is used, missing keys
     * become an empty string or 0 rather than failing.
     */
    public SkuDetails(String json) throws JSONException {
        this.json = json;

        JSONObject object = new JSONObject(this.json);
        productId = object.optString("productId");
        type = object.optString("type");
        priceAmountMicros = object.optLong("price_amount_micros");
        priceCurrencyCode = object.optString("price_currency_code");
        title = object.optString("title");
        description = object.optString("description");

        // Micros are millionths of the currency unit, so 4990000 becomes 4.99f, and a missing
        // value gives 0.0f.
        priceValue = (float)(priceAmountMicros / 1000000d);
        // Locale.US keeps the decimal separator a dot on any device locale, so 4.99f formats as
        // "4.99".
        price = String.format(Locale.US,"%.2f", priceValue);
    }

    @Override
    public final String getProductId() {
        return productId;
    }

    private String productIdValue() {
        return productId;
    }

    @Override
    public final String getName() {
        return title;
    }

    @Override
    public final String getType() {
        return type;
    }

    @Override
    public final String getPrice() {
        return price;
    }

    @Override
    public final float getPriceValue() {
        return priceValue;
    }

    @Override
    public final long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public final String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final String getDescription() {
        return description;
    }

    /**
     * Return existing SKU JSON info
     * @return SKU JSON information
     */
    @Override
    public final String toString() {
        return "SkuDetails:" + json;
    }

    @Override
    public final boolean isConsumable() {
        // The type comparison ignores case, so "inapp" or "INAPP" count as consumable and any
        // other type string does not.
        return getType().equalsIgnoreCase("inapp");
    }
}
