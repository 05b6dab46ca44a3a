package com.telnevel.sdk.pay;

public interface Sku {
    /**
     * SKU is a product to be sold in a single payment.
     */
    String ITEM_TYPE_INAPP = "inapp";

    /**
     * SKU is a product to be sold in a recurring subscription.
     */
    String ITEM_TYPE_SUBS = "subs";

    String SUBS_PERIOD = "subs_period";
    /**
     * periods for subscription
     */
    String SUBS_WEEKLY = "WEEKLY";
    String SUBS_BIWEEKLY = "BIWEEKLY";
    String SUBS_MONTHLY = "MONTHLY";
    String SUBS_QUARTERLY = "QUARTERLY";
    String SUBS_YEARLY = "YEARLY";


    /**
     * Get the product ID for the SKU.
     */
    public String getProductId();

    /**
     * Get the type for the SKU.
     *
     * @return the type
     */
    String getType();

    /**
     * Gets if the SKU is consumable.
     *
     * @return true if consumable
     */
    boolean isConsumable();

    /**
     * Get the name of the SKU.
     *
     * @return the name
     */
    String getName();

    /**
     * Get the title of the SKU.
     *
     * @return the title
     */
    String getTitle();

    /**
     * Gets the price of the item
     */
    String getPrice();

    /**
     * Gets the price of the item in micro-units, where 1,000,000 micro-units
     * equal one unit of the currency.
     */
    long getPriceAmountMicros();

    /**
     * Gets the price value of the item
     */
    float getPriceValue();

    /**
     * Gets the price currency code of the item.
     */
    String getPriceCurrencyCode();

    /**
     * Gets the description of the product.
     */
    String getDescription();

}
