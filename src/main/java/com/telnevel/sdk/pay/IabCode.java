package com.telnevel.sdk.pay;

public interface IabCode {

    String ITEM_TYPE_INAPP = "inapp";

    String ITEM_TYPE_SUBS = "subs";

    // ============== billing_response ==============
    // billing response on success
    int BILLING_RESPONSE_RESULT_OK = 0;

    // user pressed back or canceled a dialog
    int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // this response code indicates that requested API is not
    // available on the current Play Store app.
    int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // requested product is not available for purchase
    int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    // Error resulting from incorrect usage of API (i.e. wrong or missing fields)
    int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    // the billing service is unavailable
    int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;

    // Fatal error during the API action
    int BILLING_RESPONSE_RESULT_ERROR = 6;

    // failure to purchase since item is already owned
    int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // failure to consume since item is not owned
    int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    String TRADE_SUCCESS = "TRADE_SUCCESS";
    String TRADE_CLOSED = "TRADE_CLOSED";
    String TRADE_FAILED = "TRADE_FAILED";
    String PLACE_ORDER_FAILED = "PLACE_ORDER_FAILED";

    String WAIT_BUYER_PAY = "WAIT_BUYER_PAY";

}
