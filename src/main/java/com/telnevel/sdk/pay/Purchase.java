package com.telnevel.sdk.pay;

public interface Purchase {

    boolean isConsumable();

    /**
     * The item type of the purchase (i.e. ITEM_TYPE_INAPP or ITEM_TYPE_SUBS)
     */
    String getItemType();

    /**
     * The developer payload that was included in the purchase request.
     */
    String getExtraPayload();

    /**
     * The token that identifies the purchase.
     */
    String getToken();

    /**
     * The product ID for the purchase.
     */
    String getSku();

    /**
     * The order identifier for the transaction.
     */
    String getOrderId();

    /**
     * The purchase state of the order.
     */
    int getPurchaseState();

    /**
     * The time at which the purchase occurred.
     */
    long getPurchaseTime();

    /**
     * The signature of the purchase data.
     */
    String getSignature();

    /**
     * The JSON representation of the transaction data (as a String)
     */
    String getOriginalJson();

    /**
     * Whether the purchase renews automatically.
     */
    boolean isAutoRenewing();
}
