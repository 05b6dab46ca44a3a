/*
 * Parses the signed purchase JSON once in the constructor into final fields, keeping the exact
 * text and signature for verification or forwarding. A missing field becomes an empty string, 0 or
 * false instead of failing; text that isn't a JSON object throws JSONException. The item type is
 * not read from the JSON but given by the caller.
 */
package com.telnevel.sdk.pay.giab;

import com.telnevel.sdk.pay.IabPay;
import com.telnevel.sdk.pay.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Play billing service reports it: the signed purchase data (JSON) and its signature.
 */
public class IabPurchase implements Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final boolean autoRenewing;
    /**
     * Kept verbatim because the signature covers these exact characters.
     */
    private final String originalJson;
    private final String signature;

    public IabPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(originalJson);
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        purchaseTime = json.optLong("purchaseTime");
        purchaseState = json.optInt("purchaseState");
        developerPayload = json.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken"; when neither is present the token
        // is empty, which consumeAsync rejects with CODE_MISSING_TOKEN.
        token = json.optString("token", json.optString("purchaseToken"));
        autoRenewing = json.optBoolean("autoRenewing");
    }

    @Override
    public boolean isConsumable() {
        // Decided by IabPay.isInappType on the type given at construction, so only in-app items
        // count as consumable.
        return IabPay.isInappType(itemType);
    }

    @Override
    public String getItemType() {
        return itemType;
    }

    @Override
    public String getExtraPayload() {
        return developerPayload;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "IabPurchase(type:" + itemType + "):" + originalJson;
    }
}
