/*
 * Wraps a payment outcome: a result code string plus the raw JSON transaction data. Setting the
 * data parses it at once into fields such as product, currency, transaction id and status, amount
 * and topup amount. Malformed JSON is only logged and leaves those fields as they were. Two static
 * maps translate between PayCode names and numeric codes. The boolean helpers compare the code,
 * status or type against fixed names, ignoring case.
 */
package com.telnevel.sdk.pay;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegate the pay result. {@link PayCode}
 *
 */
public class PayResult implements PayCode {
    /**
     * Name-style code such as SUCCESS, or "NA" from the JavaScript bridge; it is not the numeric
     * code.
     */
    private String resultCode;
    /**
     * Raw JSON text as received, returned unchanged by toString.
     */
    private String transactionData;
    private String transactionType;// e.g. topup
    private String appId;
    private String accountId;
    private String clientId;
    private String transactionStatus;
    private String transactionId;
    private String trackId;
    /**
     * Read from topup_amt with optDouble and no default, so it is NaN when that key is missing.
     */
    private double topupAmount;
    private String currencyCode;
    private String message;

    private String productId;

    /**
     * amt exactly as sent, or an empty string when the key is absent.
     */
    private String amt;
    // amt parsed as a number, 0 if absent or malformed
    private double amount;
    private String topupCurrency;

    /**
     * Both maps are filled once in the static block and only read afterwards; each name maps to
     * its code and back. The failure, user-cancel and unknown-error codes have no entry in either
     * map.
     */
    private static HashMap<Integer, String> codeMessageMap = new HashMap<Integer, String>();
    private static HashMap<String, Integer> messageCodeMap = new HashMap<String, Integer>();

    static {
        messageCodeMap.put(PayCode.SUCCESS, PayCode.CODE_SUCCESS);
        messageCodeMap.put(PayCode.ILLEGAL_SIGN, PayCode.CODE_ILLEGAL_SIGN);
        messageCodeMap.put(PayCode.ILLEGAL_DYN_MD5_KEY,
                PayCode.CODE_ILLEGAL_DYN_MD5_KEY);
        messageCodeMap.put(PayCode.ILLEGAL_SIGN_TYPE,
                PayCode.CODE_ILLEGAL_SIGN_TYPE);
        messageCodeMap.put(PayCode.SESSION_TIMEOUT, PayCode.CODE_SESSION_TIMEOUT);
        messageCodeMap.put(PayCode.ILLEGAL_NUMBER_FORMAT,
                PayCode.CODE_ILLEGAL_NUMBER_FORMAT);
        messageCodeMap.put(PayCode.ILLEGAL_MONEY_FORMAT,
                PayCode.CODE_ILLEGAL_MONEY_FORMAT);
        messageCodeMap.put(PayCode.ILLEGAL_DATE_FORMAT,
                PayCode.CODE_ILLEGAL_DATE_FORMAT);
        messageCodeMap.put(PayCode.ILLEGAL_LENGTH, PayCode.CODE_ILLEGAL_LENGTH);
        messageCodeMap.put(PayCode.PARAMETER_IS_NULL, PayCode.CODE_PARAMETER_IS_NULL);
        messageCodeMap.put(PayCode.ILLEGAL_PAYMENT_TYPE,
                PayCode.CODE_ILLEGAL_PAYMENT_TYPE);
        messageCodeMap.put(PayCode.TRADE_TOTALFEE_NOT_MATCH,
                PayCode.CODE_TRADE_TOTALFEE_NOT_MATCH);
        messageCodeMap.put(PayCode.REDECLARE_TRADE_ID,
                PayCode.CODE_REDECLARE_TRADE_ID);
        messageCodeMap.put(PayCode.ORDER_CREATE_FAILURE,
                PayCode.CODE_ORDER_CREATE_FAILURE);
        messageCodeMap.put(PayCode.ORDER_UPDATE_FAILURE,
                PayCode.CODE_ORDER_UPDATE_FAILURE);
        messageCodeMap.put(PayCode.ORDER_RETRIEVE_FAILURE,
                PayCode.CODE_ORDER_RETRIEVE_FAILURE);
        messageCodeMap.put(PayCode.PAYABLE_DISPOSED_ERROR,
                PayCode.CODE_PAYABLE_DISPOSED_ERROR);
        messageCodeMap.put(PayCode.WAIT_BUYER_PAY, PayCode.CODE_WAIT_BUYER_PAY);
        messageCodeMap.put(PayCode.TRADE_CLOSED, PayCode.CODE_TRADE_CLOSED);
        messageCodeMap.put(PayCode.TRADE_SUCCESS, PayCode.CODE_TRADE_SUCCESS);
        messageCodeMap.put(PayCode.TRADE_FAILED, PayCode.CODE_TRADE_FAILED);
        messageCodeMap.put(PayCode.TRADE_PENDING, PayCode.CODE_TRADE_PENDING);
        messageCodeMap.put(PayCode.PLACE_ORDER_FAILED,
                PayCode.CODE_PLACE_ORDER_FAILED);

        codeMessageMap.put(PayCode.CODE_SUCCESS, PayCode.SUCCESS);
        codeMessageMap.put(PayCode.CODE_ILLEGAL_SIGN, PayCode.ILLEGAL_SIGN);
        codeMessageMap.put(PayCode.CODE_ILLEGAL_DYN_MD5_KEY,
                PayCode.ILLEGAL_DYN_MD5_KEY);
        codeMessageMap.put(PayCode.CODE_ILLEGAL_SIGN_TYPE,
                PayCode.ILLEGAL_SIGN_TYPE);
        codeMessageMap.put(PayCode.CODE_SESSION_TIMEOUT, PayCode.SESSION_TIMEOUT);
        codeMessageMap.put(PayCode.CODE_ILLEGAL_NUMBER_FORMAT,
                PayCode.ILLEGAL_NUMBER_FORMAT);
        codeMessageMap.put(PayCode.CODE_ILLEGAL_MONEY_FORMAT,
                PayCode.ILLEGAL_MONEY_FORMAT);
        codeMessageMap.put(PayCode.CODE_ILLEGAL_DATE_FORMAT,
                PayCode.ILLEGAL_DATE_FORMAT);
        codeMessageMap.put(PayCode.CODE_ILLEGAL_LENGTH, PayCode.ILLEGAL_LENGTH);
        codeMessageMap.put(PayCode.CODE_PARAMETER_IS_NULL, PayCode.PARAMETER_IS_NULL);
        codeMessageMap.put(PayCode.CODE_ILLEGAL_PAYMENT_TYPE,
                PayCode.ILLEGAL_PAYMENT_TYPE);
        codeMessageMap.put(PayCode.CODE_TRADE_TOTALFEE_NOT_MATCH,
                PayCode.TRADE_TOTALFEE_NOT_MATCH);
        codeMessageMap.put(PayCode.CODE_REDECLARE_TRADE_ID,
                PayCode.REDECLARE_TRADE_ID);
        codeMessageMap.put(PayCode.CODE_ORDER_CREATE_FAILURE,
                PayCode.ORDER_CREATE_FAILURE);
        codeMessageMap.put(PayCode.CODE_ORDER_UPDATE_FAILURE,
                PayCode.ORDER_UPDATE_FAILURE);
        codeMessageMap.put(PayCode.CODE_ORDER_RETRIEVE_FAILURE,
                PayCode.ORDER_RETRIEVE_FAILURE);
        codeMessageMap.put(PayCode.CODE_PAYABLE_DISPOSED_ERROR,
                PayCode.PAYABLE_DISPOSED_ERROR);
        codeMessageMap.put(PayCode.CODE_WAIT_BUYER_PAY, PayCode.WAIT_BUYER_PAY);
        codeMessageMap.put(PayCode.CODE_TRADE_CLOSED, PayCode.TRADE_CLOSED);
        codeMessageMap.put(PayCode.CODE_TRADE_SUCCESS, PayCode.TRADE_SUCCESS);
        codeMessageMap.put(PayCode.CODE_TRADE_FAILED, PayCode.TRADE_FAILED);
        codeMessageMap.put(PayCode.CODE_TRADE_PENDING, PayCode.TRADE_PENDING);
        codeMessageMap.put(PayCode.CODE_PLACE_ORDER_FAILED,
                PayCode.PLACE_ORDER_FAILED);
    }

    /**
     * Parsing happens inside this constructor through setTransactionData, so every getter is ready
     * once it returns.
     */
    public PayResult(String payResultCode, String transactionData) {
        this.setResultCode(payResultCode);
        this.setTransactionData(transactionData);
    }

    protected void setResultCode(String pResultCode) {
        this.resultCode = pResultCode;
    }

    /**
     * The transaction type, e.g. topup.
     */
    public String getTransactionType() {
        return transactionType;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * topup currency
     */
    public String getTopupCurrency() {
        return topupCurrency;
    }

    /**
     * top up amount
     *
     * @return topupAmount
     */
    public double getTopupAmount() {
        return topupAmount;
    }


    public String getResultCode() {
        return resultCode;
    }

    public String getTransactionData() {
        return this.transactionData;
    }

    /**
     * Setting the data again re-parses it. On a JSON error, fields from any earlier parse keep
     * their values.
     */
    protected void setTransactionData(String pTransactionData) {
        this.transactionData = pTransactionData;
        try {
            parseTransactionData(transactionData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseTransactionData(String pTransactionData)
            throws JSONException {
        // Throws for text that is not a JSON object, before any field is assigned.
        JSONObject json = new JSONObject(pTransactionData);
        // optString returns an empty string rather than null for a missing key, so after a
        // successful parse these fields are never null.
        this.productId = json.optString("product_id");
        this.currencyCode = json.optString("currency_code");
        this.transactionId = json.optString("transaction_id");
        this.transactionStatus = json.optString("transaction_status");
        this.transactionType = json.optString("transaction_type");
        this.trackId = json.optString("track_id");
        this.appId = json.optString("app_id");
        this.accountId = json.optString("account_id");
        this.topupCurrency = json.optString("topup_currency");
        this.clientId = json.optString("client_id");
        this.amt = json.optString("amt");
        // Example: amt "12.50" gives 12.5, while "abc" logs the NumberFormatException and leaves
        // 0.
        this.amount = 0;
        if (!TextUtils.isEmpty(amt)) {
            try {
                this.amount = Double.valueOf(amt);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        this.topupAmount = json.optDouble("topup_amt");
    }

    public String getAmt() {
        return this.amt;
    }

    public double getAmount() {
        return amount;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getMessage() {
        // Falls back to the raw result code when no message has been set.
        return message != null ? this.message : this.resultCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTrackId() {
        return trackId;
    }

    public boolean isSuccess() {
        // The comparison ignores case, so "success" also counts, whereas getErrorCode uses a
        // case-sensitive map lookup.
        return PayCode.SUCCESS.equalsIgnoreCase(this.resultCode);
    }

    /**
     * @return {@link PayCode}
     */
    public int getErrorCode() {
        // Example: "TRADE_FAILED" gives 1564, while "success" or "NA" gives CODE_UNKOWN_ERROR (-2)
        // because neither is an exact key.
        return getStatusCode(this.resultCode);
    }

    private int getStatusCode(String message) {
        final Integer code = messageCodeMap.get(message);
        return code != null ? code : PayCode.CODE_UNKOWN_ERROR;
    }

    /**
     * Reverse lookup; a code with no entry gives UNKNOWN_ERROR.
     */
    private String getMessage(int statuscode) {
        final String message = codeMessageMap.get(statuscode);
        return message == null ? PayCode.UNKNOWN_ERROR : message;
    }

    /**
     * The transaction status, e.g. TRADE_SUCCESS.
     */
    public String getTransactionStatus() {
        return transactionStatus;
    }

    public boolean isTransactionSuccess() {
        // True only when transaction_status equals TRADE_SUCCESS ignoring case, independent of
        // resultCode.
        return PayCode.TRADE_SUCCESS.equalsIgnoreCase(transactionStatus);
    }

    public boolean isTopup() {
        // This decides between onTopup and onSuccess in PayJavaScriptInterface.onPaySuccess.
        return "topup".equalsIgnoreCase(transactionType);
    }

    /**
     * return transactionData
     */
    @Override
    public String toString() {
        return transactionData;
    }
}
