package com.telnevel.sdk.pay;

/**
 * Response code.
 *
 */
public interface PayCode {

    // Failure state like Exception.
    static final int CODE_FAILURE = -1;
    // State such as cancel, etc.
    static final int CODE_USRE_CANCELED = -15;
    // Unknown error.
    static final int CODE_UNKOWN_ERROR = -2;

    // Operation completed.
    static final int CODE_SUCCESS = 0;
    // Illegal signature.
    static final int CODE_ILLEGAL_SIGN = 1501;
    // Illegal dynamic MD5 key.
    static final int CODE_ILLEGAL_DYN_MD5_KEY = 1502;
    // Illegal signature type.
    static final int CODE_ILLEGAL_SIGN_TYPE = 1503;
    // Session is timed out.
    static final int CODE_SESSION_TIMEOUT = 1504;
    // Need a number.
    static final int CODE_ILLEGAL_NUMBER_FORMAT = 1505;
    // The amount of money is wrong.
    static final int CODE_ILLEGAL_MONEY_FORMAT = 1506;
    // The time format is wrong.
    static final int CODE_ILLEGAL_DATE_FORMAT = 1507;
    // The length is wrong.
    static final int CODE_ILLEGAL_LENGTH = 1508;
    // Parameter is empty.
    static final int CODE_PARAMETER_IS_NULL = 1509;
    // Invalid payment type.
    static final int CODE_ILLEGAL_PAYMENT_TYPE = 1510;
    // Total fee mismatch.
    static final int CODE_TRADE_TOTALFEE_NOT_MATCH = 1511;
    // Trade id declared again.
    static final int CODE_REDECLARE_TRADE_ID = 1512;
    // Failed to create an order.
    static final int CODE_ORDER_CREATE_FAILURE = 1521;
    // Failed to update order information.
    static final int CODE_ORDER_UPDATE_FAILURE = 1522;
    // Failed to obtain order information.
    static final int CODE_ORDER_RETRIEVE_FAILURE = 1523;
    // Payable disposed error.
    static final int CODE_PAYABLE_DISPOSED_ERROR = 1530;

    // Waiting for the buyer to pay.
    static final int CODE_WAIT_BUYER_PAY = 1561;
    // Trade is closed.
    static final int CODE_TRADE_CLOSED = 1562;
    // Trade succeeds.
    static final int CODE_TRADE_SUCCESS = 1563;
    // Trade fails.
    static final int CODE_TRADE_FAILED = 1564;
    // Trade is pending.
    static final int CODE_TRADE_PENDING = 1565;
    // Place order fails.
    static final int CODE_PLACE_ORDER_FAILED = 1566;

    static final String SUCCESS = "SUCCESS";
    static final String ILLEGAL_SIGN = "ILLEGAL_SIGN";
    static final String ILLEGAL_DYN_MD5_KEY = "ILLEGAL_DYN_MD5_KEY";
    static final String ILLEGAL_SIGN_TYPE = "ILLEGAL_SIGN_TYPE";
    static final String SESSION_TIMEOUT = "SESSION_TIMEOUT";
    static final String ILLEGAL_NUMBER_FORMAT = "ILLEGAL_NUMBER_FORMAT";
    static final String ILLEGAL_MONEY_FORMAT = "ILLEGAL_MONEY_FORMAT";
    static final String ILLEGAL_DATE_FORMAT = "ILLEGAL_DATE_FORMAT";
    static final String ILLEGAL_LENGTH = "ILLEGAL_LENGTH";
    static final String PARAMETER_IS_NULL = "PARAMETER_IS_NULL";
    static final String ILLEGAL_PAYMENT_TYPE = "ILLEGAL_PAYMENT_TYPE";
    static final String TRADE_TOTALFEE_NOT_MATCH = "TRADE_TOTALFEE_NOT_MATCH";
    static final String REDECLARE_TRADE_ID = "REDECLARE_TRADE_ID";
    static final String ORDER_CREATE_FAILURE = "CREATE_ORDER_FAILURE";
    static final String ORDER_UPDATE_FAILURE = "UPDATE_ORDER_FAILURE";
    static final String ORDER_RETRIEVE_FAILURE = "RETRIEVE_ORDER_FAILURE";
    static final String PAYABLE_DISPOSED_ERROR = "PAYABLE_DISPOSED_ERROR";
    static final String WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
    static final String TRADE_CLOSED = "TRADE_CLOSED";
    static final String TRADE_SUCCESS = "TRADE_SUCCESS";
    static final String TRADE_FAILED = "TRADE_FAILED";
    static final String TRADE_PENDING = "TRADE_PENDING";
    static final String PLACE_ORDER_FAILED = "PLACE_ORDER_FAILED";
    static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

}
