/*
 * Stand-in for the game's pay server, the pay part of the replacement server: the orders of the SDK's
 * Google in-app billing (create_g, complete_g, modify_status), the order lookup (query_order) and the web
 * pay page (web_pay) that SimplePay and OperatorPay open. Orders are kept by transaction_id. Requests are
 * checked as the SDK signs them (MD5 over the sorted parameters and the app's secret key); a payment is
 * taken only as a purchase the Play billing stand-in signed, and each purchase pays one order. The app
 * (app_id, app_key) and the pay path are those of the app's settings, src/main/assets/config.properties.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

final class PayService implements HttpHandler {
    /** Parameters the SDK adds to every request after signing it (Utility.addCommonParameters). */
    private static final List<String> COMMON_PARAMETERS = Arrays.asList("androidId", "clientId",
            "apusCommonParams");
    /** The carrier short code the operator pay page asks the app to text. */
    private static final String SMS_SHORT_CODE = "10658";
    /** The order fields a reply carries (PayResult reads them). */
    private static final String[] REPLY_FIELDS = {"transaction_id", "product_id", "currency_code", "amt",
            "transaction_status", "transaction_type", "track_id", "app_id", "account_id", "client_id"};

    private final String path;
    private final Map<String, String> appKeys = new HashMap<String, String>();
    private final Map<String, Map<String, String>> orders = new HashMap<String, Map<String, String>>();
    /** purchase token -> the transaction it paid */
    private final Map<String, String> usedPurchases = new HashMap<String, String>();

    private PayService(Properties settings) {
        String payUrl = settings.getProperty("pay_url", "http://127.0.0.1:" + StandInServer.PORT + "/pay/");
        String p = URI.create(payUrl).getPath();
        this.path = p.endsWith("/") ? p : p + "/";
        if (settings.getProperty("app_id") != null) {
            appKeys.put(settings.getProperty("app_id"), settings.getProperty("app_key"));
        }
    }

    static void register(HttpServer server) {
        PayService service = new PayService(StandInServer.appSettings());
        server.createContext(service.path, service);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(path.length());
        Map<String, String> params = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(StandInServer.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String body;
        String type = "application/json; charset=utf-8";
        try {
            synchronized (this) {
                if ("create_g".equals(action)) {
                    body = createOrder(params).toString();
                } else if ("complete_g".equals(action)) {
                    body = completeOrder(params).toString();
                } else if ("modify_status".equals(action)) {
                    body = modifyStatus(params).toString();
                } else if ("query_order".equals(action)) {
                    body = queryOrder(params).toString();
                } else if ("web_pay".equals(action)) {
                    body = payPage(params);
                    type = "text/html; charset=utf-8";
                } else {
                    StandInServer.send(exchange, 404, type, new byte[0]);
                    return;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandInServer.send(exchange, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Records a new order (WAIT_BUYER_PAY) after checking its signature and amount. */
    private JSONObject createOrder(Map<String, String> params) throws JSONException {
        String failure = checkSign(params, params.get("app_id"));
        if (failure != null) {
            return reply(failure, null);
        }
        String transactionId = params.get("transaction_id");
        if (isEmpty(transactionId) || isEmpty(params.get("product_id")) || isEmpty(params.get("amt"))) {
            return reply("PARAMETER_IS_NULL", null);
        }
        if (orders.containsKey(transactionId)) {
            return reply("REDECLARE_TRADE_ID", null);
        }
        try {
            BigDecimal expected = new BigDecimal(params.get("price")).multiply(new BigDecimal(params.get("quantity")));
            if (expected.compareTo(new BigDecimal(params.get("amt"))) != 0) {
                return reply("TRADE_TOTALFEE_NOT_MATCH", null);
            }
        } catch (RuntimeException e) {
            return reply("ILLEGAL_MONEY_FORMAT", null);
        }
        Map<String, String> order = new HashMap<String, String>();
        for (String key : new String[]{"transaction_id", "product_id", "currency_code", "amt", "price",
                "quantity", "app_id", "account_id", "private_data", "notify_url"}) {
            order.put(key, params.get(key));
        }
        order.put("client_id", params.get("clientId"));
        order.put("transaction_status", "WAIT_BUYER_PAY");
        order.put("transaction_type", "");
        order.put("track_id", "");
        orders.put(transactionId, order);
        return reply("SUCCESS", order);
    }

    /** Marks an order paid with a Google purchase: signed by Play, for the order's product, unused. */
    private JSONObject completeOrder(Map<String, String> params) throws JSONException {
        Map<String, String> order = orders.get(params.get("transaction_id"));
        if (order == null) {
            return reply("RETRIEVE_ORDER_FAILURE", null);
        }
        String failure = checkSign(params, order.get("app_id"));
        if (failure != null) {
            return reply(failure, order);
        }
        String data = params.get("inapp_purchase_data");
        if (!verifyPurchase(data, params.get("inapp_data_signature"))) {
            return verifyFailed(order, "The purchase is not signed by Google Play.");
        }
        JSONObject purchase = new JSONObject(data);
        if (!purchase.optString("productId").equals(order.get("product_id")) || purchase.optInt("purchaseState") != 0) {
            return verifyFailed(order, "The purchase does not pay for product " + order.get("product_id") + ".");
        }
        String token = purchase.optString("purchaseToken");
        String paid = usedPurchases.get(token);
        if (paid != null && !paid.equals(order.get("transaction_id"))) {
            return verifyFailed(order, "The purchase already paid order " + paid + ".");
        }
        if (!order.get("amt").equals(params.get("amt"))) {
            return reply("TRADE_TOTALFEE_NOT_MATCH", order);
        }
        usedPurchases.put(token, order.get("transaction_id"));
        order.put("track_id", purchase.optString("orderId"));
        order.put("transaction_status", "TRADE_SUCCESS");
        return reply("SUCCESS", order);
    }

    private static JSONObject verifyFailed(Map<String, String> order, String message) throws JSONException {
        JSONObject reply = reply("GOOGLE_BILLING_VERIFY_FAILED", order);
        reply.put("message", message);
        return reply;
    }

    /** Closes (or fails) an order that is not paid. */
    private JSONObject modifyStatus(Map<String, String> params) throws JSONException {
        Map<String, String> order = orders.get(params.get("transaction_id"));
        if (order == null) {
            return reply("RETRIEVE_ORDER_FAILURE", null);
        }
        String failure = checkSign(params, order.get("app_id"));
        if (failure != null) {
            return reply(failure, order);
        }
        String status = params.get("transaction_status");
        if ("TRADE_SUCCESS".equals(order.get("transaction_status"))) {
            return reply("TRADE_SUCCESS", order);
        }
        if (!"TRADE_CLOSED".equals(status) && !"TRADE_FAILED".equals(status)) {
            return reply("PARAMETER_IS_NULL", order);
        }
        order.put("transaction_status", status);
        return reply("SUCCESS", order);
    }

    /** The order of transaction_id, to the account that placed it. */
    private JSONObject queryOrder(Map<String, String> params) throws JSONException {
        Map<String, String> order = orders.get(params.get("transaction_id"));
        if (order == null || !String.valueOf(order.get("account_id")).equals(params.get("account_id"))) {
            return reply("RETRIEVE_ORDER_FAILURE", null);
        }
        return reply("SUCCESS", order);
    }

    /**
     * The web pay page: places the order and tells the page's bridge (apusPay). The stand-in takes no
     * payment: the gateway page offers only to cancel; the operator page asks the app to text the carrier.
     */
    private String payPage(Map<String, String> params) throws JSONException {
        JSONObject created = createOrder(params);
        StringBuilder script = new StringBuilder();
        String title;
        if (!"SUCCESS".equals(created.getString("code"))) {
            title = "The order could not be placed: " + created.getString("code");
            script.append("apusPay.onCreateOrderFail(").append(JSONObject.quote(created.toString())).append(");")
                    .append("apusPay.onFailure(").append(JSONObject.quote(created.toString())).append(");");
        } else {
            script.append("apusPay.onCreateOrderSuccess(").append(JSONObject.quote(created.toString())).append(");");
            JSONObject cancel = reply("TRADE_CLOSED", orders.get(params.get("transaction_id")));
            cancel.put("message", "Payment cancelled.");
            title = "Order " + params.get("transaction_id") + ": " + params.get("amt") + " " + params.get("currency_code");
            if (!isEmpty(params.get("operatorData"))) {
                JSONObject sms = new JSONObject();
                sms.put("type", "sms");
                sms.put("to", SMS_SHORT_CODE);
                sms.put("content", "PAY " + params.get("transaction_id"));
                script.append("function charge(){apusPay.onSendMessage(").append(JSONObject.quote(sms.toString())).append(");}");
                title += "<br><button onclick=\"charge()\">Pay by SMS to " + SMS_SHORT_CODE + "</button>";
            } else {
                title += "<br>No payment method is available.";
            }
            script.append("function cancel(){apusPay.onFailure(").append(JSONObject.quote(cancel.toString())).append(");}");
            title += "<br><button onclick=\"cancel()\">Cancel</button>";
        }
        return "<html><body><p>" + title + "</p><script>" + script + "</script></body></html>";
    }

    /** Null when params carry a valid MD5 sign of appId's key, else the failure code. */
    private String checkSign(Map<String, String> params, String appId) {
        String key = appKeys.get(appId);
        if (key == null || isEmpty(params.get("sign"))) {
            return "ILLEGAL_SIGN";
        }
        if (!"MD5".equals(params.get("sign_type"))) {
            return "ILLEGAL_SIGN_TYPE";
        }
        List<String> keys = new ArrayList<String>(params.keySet());
        keys.remove("sign");
        keys.removeAll(COMMON_PARAMETERS);
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(k).append('=').append(params.get(k)).append('&');
        }
        sb.append("secret_key=").append(key);
        return StandInServer.md5Hex(sb.toString()).equalsIgnoreCase(params.get("sign")) ? null : "ILLEGAL_SIGN";
    }

    /** Checks the purchase data against the Play billing stand-in's public key. */
    private static boolean verifyPurchase(String data, String signature) {
        if (isEmpty(data) || isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(com.android.vending.billing.PlayBillingService.PUBLIC_KEY))));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject reply(String code, Map<String, String> order) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        if (order != null) {
            for (String key : REPLY_FIELDS) {
                json.put(key, order.get(key) != null ? order.get(key) : "");
            }
        }
        return json;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
