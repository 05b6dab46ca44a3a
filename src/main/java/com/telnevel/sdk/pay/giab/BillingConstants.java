/*
 * Error codes counting down from -1000, plus the Bundle keys for billing service responses and
 * item lists, all as constants; extending IabCode makes those codes visible through this interface
 * too.
 */
package com.telnevel.sdk.pay.giab;

import com.telnevel.sdk.pay.IabCode;

/**
 * The constants for InApp Billing
 */
public interface BillingConstants extends IabCode{

    /**
     * The codes run downward from this base, so ERROR_CODE_n equals -1000 - n: ERROR_CODE_1 is
     * -1001 and ERROR_CODE_11 is -1011, which keeps every one of them below -1000.
     */
    public static final int ERROR_CODE_BASE = -1000;
    public static final int ERROR_CODE_1 = ERROR_CODE_BASE - 1;
    public static final int ERROR_CODE_2 = ERROR_CODE_BASE - 2;
    public static final int ERROR_CODE_3 = ERROR_CODE_BASE - 3;
    public static final int ERROR_CODE_4 = ERROR_CODE_BASE - 4;
    public static final int ERROR_CODE_5 = ERROR_CODE_BASE - 5;
    public static final int ERROR_CODE_6 = ERROR_CODE_BASE - 6;
    public static final int ERROR_CODE_7 = ERROR_CODE_BASE - 7;
    public static final int ERROR_CODE_8 = ERROR_CODE_BASE - 8;
    public static final int ERROR_CODE_9 = ERROR_CODE_BASE - 9;
    public static final int ERROR_CODE_10 = ERROR_CODE_BASE - 10;
    public static final int ERROR_CODE_11 = ERROR_CODE_BASE - 11;

    // Keys for the responses from InAppBillingService
    public static final String RESPONSE_CODE_KEY          = "RESPONSE_CODE";
    public static final String DETAILS_LIST_KEY           = "DETAILS_LIST";
    public static final String BUY_INTENT_KEY             = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA_KEY    = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE_KEY   = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_ITEM_LIST_KEY   = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST_KEY   = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST_KEY  = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN_KEY   = "INAPP_CONTINUATION_TOKEN";

    // Item Details keys
    public static final String ITEM_ID_LIST_KEY         = "ITEM_ID_LIST";
    public static final String ITEM_TYPE_LIST_KEY       = "ITEM_TYPE_LIST";

}
