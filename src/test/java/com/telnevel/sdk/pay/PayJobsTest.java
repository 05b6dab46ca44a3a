/*
 * Drives the pay module end to end under Robolectric. setUp starts the local StandInServer, loads
 * the app settings and initializes TelneVelSdk with Google billing on. It also routes Play's
 * billing bind to an in-process PlayBillingService, so GoogleIabPay talks to that service. Each
 * Google test goes through the SDK's Payable, the ApusPayActivity it starts and a buy screen built
 * from the started intent. The tests then check the callbacks recorded by Rec and the order states
 * read back with getOrderInfo. Web gateway and operator pays are driven through the JavaScript
 * bridge of the dialog's web view, and every wait pumps the main looper so that posted callbacks
 * run.
 */
package com.telnevel.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.android.vending.billing.PlayBillingService;
import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.TelneVelSdkJobsTest;
import com.telnevel.sdk.pay.giab.GoogleIabPay;
import com.telnevel.sdk.util.HttpUtil;
import com.telnevel.sdk.util.Utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /**
     * Filled from the SDK's config properties in setUp; Config reads app_id and app_key from it,
     * so those lookups give null until setUp has run.
     */
    static final Properties SETTINGS = new Properties();
    /** Transaction ids are unique to a run: the stand-in server keeps its orders while its process lives. */
    static final String RUN = Long.toString(System.nanoTime(), 36);

    /** A pay config of the app in the settings; the public key is the Play billing stand-in's. */
    static final class Config implements PayConfig {
        /**
         * Returned as the pay type; the tests assert that PayManager.getPayable gives a SimplePay
         * for PAY_GENERAL_GATEWAY and an OperatorPay for PAY_OPERATOR.
         */
        final String type;
        /**
         * consumeQueryAndDispose passes false and expects a paid purchase to still be listed as
         * owned when it queries the inventory.
         */
        final boolean autoConsume;

        Config(String type, boolean autoConsume) {
            this.type = type;
            this.autoConsume = autoConsume;
        }

        public String getPayType() { return type; }
        public String getAppId() { return SETTINGS.getProperty("app_id"); }
        public String getSecretValue() { return SETTINGS.getProperty("app_key"); }
        public String getAppName() { return "Pay test"; }
        public String getPublicKey() { return PlayBillingService.PUBLIC_KEY; }
        public boolean isSupportTopup() { return false; }
        public boolean isAutoConsume() { return autoConsume; }
        public String getSpId() { return "sp1"; }
    }

    /** Records every callback: PayCallBack, inventory, consume and broadcast listeners. */
    static final class Rec implements PayCallBack, IabPay.OnQueryInventoryListener, IabPay.OnConsumeListener,
            IabBroadcastReceiver.IabBroadcastListener {
        /**
         * Synchronized because await polls the size from the test thread while callbacks may add
         * events from other threads.
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

        public void onSuccess(PayResult result) { events.add(result); }
        public void onTopup(PayResult result) { events.add(result); }
        public void onAbort() { events.add("abort"); }
        /**
         * Failures are stored as "code:msg", the form the tests compare against, e.g. "6:Problem
         * purchasing item: 6".
         */
        public void onFailure(Throwable t, int code, String msg) { events.add(code + ":" + msg); }
        /**
         * Stores the inventory when there is one and otherwise the RequestResult, so init can
         * recognize a loaded catalogue by instanceof IabInventory.
         */
        public void onCompleted(RequestResult result, Inventory inventory) { events.add(inventory != null ? inventory : result); }
        public void fulfillInventory(Inventory inventory) { }
        /**
         * Stored as "status:consumed sku"; the tests expect status 0 after each consume.
         */
        public void onConsumeCompleted(IabResult result, Purchase purchase) { events.add(result.getStatusCode() + ":consumed " + purchase.getSku()); }
        public void receivedBroadcast() { events.add("broadcast"); }

        /** Waits for n events, then a little longer so that a double callback would show. */
        Object await(final int n) throws Exception {
            // First phase: poll until at least n events exist, bounded by waitFor's 15 second
            // limit.
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return events.size() >= n; }
            });
            // Second phase: keep pumping the looper for 300 ms so that a late extra event arrives
            // before the count is checked.
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // The count must be exact, so an n+1th event fails here, with the whole event list as
            // the message.
            assertEquals(events.toString(), n, events.size());
            // Returns the nth event, which the tests compare against or cast.
            return events.get(n - 1);
        }
    }

    private Application app;
    private Activity host;
    private PlayBillingService billing;
    private final Rec listeners = new Rec();
    private PayConfig google;

    @Before
    public void setUp() throws Exception {
        // The SDK's HTTP calls in these tests reach this server, so it is started before
        // initialize.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Loads SETTINGS from the SDK's config file, for Config's app id and key.
        Utility.loadPropertyFile(app, TelneVelSdk.CONFIG_PROPERTIES, SETTINGS);
        PayManager.googleIabPay = null; // each test builds its pays from its own config
        PayManager.gateWayPay = null;
        PayManager.operPay = null;
        // A live Activity is needed as the host from which pay starts ApusPayActivity.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Fixes the client id that the SDK reads from its preferences, so every run uses
        // client-pay.
        app.getSharedPreferences("telneVelId", 0).edit().putString("telneVel.clientId", "client-pay").commit();
        // Drops the singleton left by a previous test so that initialize starts from scratch.
        TelneVelSdk.getInstance().dispose();
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("google_iab", "true");
        settings.put("public_key", PlayBillingService.PUBLIC_KEY);
        final Rec init = new Rec();
        // Google in-app billing is on, with the same public key that Config returns.
        TelneVelSdk.initialize(app, settings, new ICallBack() {
            public void onSuccess(Object result) { init.events.add(result); }
            public void onAbort() { init.events.add("abort"); }
            public void onFailure(Throwable t, int code, String msg) { init.events.add(code + ":" + msg); }
        });
        // If initialize did not succeed, the recorded event becomes the assertion message.
        assertTrue(String.valueOf(init.await(1)), TelneVelSdk.isSdkInitialized());
        google = new PayConfigImpl(TelneVelSdk.getInstance().getConfig()); // Google billing, auto-consume on
        billing = Robolectric.setupService(PlayBillingService.class);
        // Makes a bindService call for Play's billing action in package com.android.vending return
        // this in-process service's binder, so billing setup binds to it.
        Intent bind = new Intent(PlayBillingService.BIND_ACTION).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), billing.onBind(bind));
    }

    /**
     * Polls done on the test thread and idles the main looper between tries so posted callbacks
     * run; it throws AssertionError after 15 seconds.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Runs initAsync with the test catalogue and Rec as all three listeners, and requires the
     * first event to be the inventory; events are cleared before and after so the caller counts
     * from zero.
     */
    private GoogleIabPay init(GoogleIabPay pay) throws Exception {
        listeners.events.clear();
        pay.initAsync(host, Arrays.asList("gold_100", "gold_550", "vip_month"), listeners, listeners, listeners);
        assertTrue(listeners.await(1) instanceof IabInventory);
        listeners.events.clear();
        return pay;
    }

    private GoogleIabPay googlePay() throws Exception {
        // The cast holds because the google config selects Google billing.
        return init((GoogleIabPay) TelneVelSdk.getInstance().getPayable(google));
    }

    /** pay(json) through ApusPayActivity up to the buy intent (or an early failure). */
    private ApusPayActivity startPay(String product, int quantity, String transactionId, final Rec rec)
            throws Exception {
        // The json carries the product, quantity, transaction id, private data and notify URL; pay
        // starts ApusPayActivity from host, and the activity is then built from that started
        // intent.
        TelneVelSdk.getInstance().getPayable(google).pay(host, new JSONObject().put("product_id", product)
                .put("quantity", quantity).put("transaction_id", transactionId).put("private_data", "data-" + transactionId)
                .put("notify_url", "http://127.0.0.1/notify").toString(), rec);
        final ApusPayActivity activity = Robolectric.buildActivity(ApusPayActivity.class,
                shadowOf(host).getNextStartedActivity()).create().get();
        // Done once the activity has launched the buy intent sender, or once rec already holds an
        // early failure.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(activity).getLastIntentSenderRequest() != null || !rec.events.isEmpty(); }
        });
        return activity;
    }

    /** Play's purchase screen for the buy intent started last: its result goes back to the activity. */
    private Intent buy(ApusPayActivity activity) {
        // Creating the purchase screen from the next started intent sets its result, and that
        // result code and intent are then handed to the activity's onActivityResult.
        Activity screen = Robolectric.buildActivity(PlayBillingService.BuyActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
        Intent data = shadowOf(screen).getResultIntent();
        activity.onActivityResult(10001, shadowOf(screen).getResultCode(), data);
        // Returned so that replayedPurchaseFailsTheServersBillingCheck can send the same purchase
        // data a second time.
        return data;
    }

    /**
     * Reads the order back from the server; it returns null when the single event is a failure
     * string rather than a PayResult.
     */
    private PayResult orderInfo(String transactionId) throws Exception {
        Rec rec = new Rec();
        TelneVelSdk.getInstance().getPayable(google).getOrderInfo(transactionId, rec);
        Object event = rec.await(1);
        return event instanceof PayResult ? (PayResult) event : null;
    }

    @Test
    public void setUpBillingAndReadTheCatalogue() throws Exception {
        billing.recordPaidPurchase("gold_550"); // owned before the app starts: consumed at init
        GoogleIabPay pay = new GoogleIabPay(google);
        pay.initAsync(host, Arrays.asList("gold_100", "vip_month"), listeners, listeners, listeners);
        // Two events are expected, the inventory and the consume of gold_550; the consume is
        // checked with contains, so their order does not matter.
        listeners.await(2);
        IabInventory inventory = pay.inventory;
        assertTrue(pay.isInitialized());
        assertEquals("0.99", inventory.getSku("gold_100").getPrice());
        assertEquals("VIP Month", inventory.getSku("vip_month").getTitle());
        assertTrue(listeners.events.contains("0:consumed gold_550"));
        billing.recordPaidPurchase("gold_100"); // Play tells the app through the registered receiver
        assertEquals("broadcast", listeners.await(3));
    }

    @Test
    public void payWithAPaidPurchase() throws Exception {
        googlePay();
        // Without a recorded paid purchase the buy screen returns an error result, as
        // unpaidPurchaseFailsAndOrderStaysOpen shows.
        billing.recordPaidPurchase("gold_100");
        Rec rec = new Rec();
        ApusPayActivity activity = startPay("gold_100", 2, "T-paid-" + RUN, rec);
        buy(activity);
        PayResult result = (PayResult) rec.await(1);
        assertTrue(result.isSuccess());
        assertEquals("T-paid-" + RUN, result.getTransactionId());
        // The amount is price times quantity: 0.99 x 2 = 1.98.
        assertEquals("1.98", result.getAmt());
        assertTrue(result.getTrackId().startsWith("GPA."));
        assertEquals("0:consumed gold_100", listeners.await(2)); // after the purchases-updated broadcast
        assertEquals("TRADE_SUCCESS", orderInfo("T-paid-" + RUN).getTransactionStatus());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidPurchaseFailsAndOrderStaysOpen() throws Exception {
        googlePay();
        Rec rec = new Rec();
        buy(startPay("gold_550", 3, "T-unpaid-" + RUN, rec));
        assertEquals("6:Problem purchasing item: 6", rec.await(1));
        PayResult order = orderInfo("T-unpaid-" + RUN);
        // The failed purchase leaves the order open; its amount of 14.97 is 4.99 x 3.
        assertEquals("WAIT_BUYER_PAY", order.getTransactionStatus());
        assertEquals("14.97", order.getAmt()); // price x quantity
    }

    @Test
    public void cancelClosesTheOrder() throws Exception {
        googlePay();
        Rec rec = new Rec();
        // A canceled result with no data goes straight to the activity without a buy screen, and
        // it must end in onAbort and a closed order.
        startPay("gold_100", 1, "T-cancel-" + RUN, rec).onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals("abort", rec.await(1));
        assertEquals("TRADE_CLOSED", orderInfo("T-cancel-" + RUN).getTransactionStatus());
    }

    @Test
    public void replayedPurchaseFailsTheServersBillingCheck() throws Exception {
        googlePay();
        billing.recordPaidPurchase("gold_100");
        Rec first = new Rec();
        // The first order is paid normally, and its result intent is kept for the replay.
        Intent paid = buy(startPay("gold_100", 1, "T-first-" + RUN, first));
        first.await(1);
        Rec rec = new Rec();
        ApusPayActivity activity = startPay("gold_100", 1, "T-replay-" + RUN, rec);
        activity.onActivityResult(10001, Activity.RESULT_OK, paid); // the same purchase again
        // The server rejects the second order because that purchase already paid the first one,
        // and the message names both transaction ids.
        assertEquals("-1:code:GOOGLE_BILLING_VERIFY_FAILED,transaction_id:T-replay-" + RUN
                + ",message:The purchase already paid order T-first-" + RUN + ".",
                rec.await(1));
        // The rejected order stays open on the server.
        assertEquals("WAIT_BUYER_PAY", orderInfo("T-replay-" + RUN).getTransactionStatus());
    }

    @Test
    public void lookUpAnOrderFailsOnceForAnUnknownOne() throws Exception {
        Rec rec = new Rec();
        // Looking up an order needs no billing setup, and await requires exactly one failure
        // event.
        TelneVelSdk.getInstance().getPayable(google).getOrderInfo("T-none-" + RUN, rec);
        assertTrue(String.valueOf(rec.await(1)).startsWith(PayCode.CODE_ORDER_RETRIEVE_FAILURE + ":"));
    }

    @Test
    public void notInitializedPayFails() throws Exception {
        Rec rec = new Rec();
        new GoogleIabPay(google).pay(host, "{\"product_id\":\"gold_100\"}", rec); // billing not set up
        // Only the code prefix is checked.
        assertTrue(String.valueOf(rec.await(1)).startsWith("-11:"));
        // After dispose, pay through the SDK fails with a different code, and that failure is the
        // second event in the same rec.
        TelneVelSdk.getInstance().dispose();
        TelneVelSdk.getInstance().getPayable(google).pay(host, new Bundle(), rec);
        assertTrue(String.valueOf(rec.await(2)).startsWith("-12:"));
    }

    @Test
    public void consumeQueryAndDispose() throws Exception {
        // Auto-consume is off, so the paid purchase stays owned until the test consumes it.
        GoogleIabPay pay = init(new GoogleIabPay(new Config("GOOGLE_IN-APP_BILLING", false)));
        billing.recordPaidPurchase("gold_100");
        listeners.await(1); // the purchases-updated broadcast
        pay.queryInventoryAsync(listeners);
        Purchase owned = ((IabInventory) listeners.await(2)).getPurchase("gold_100");
        // Consumed explicitly, so the next query must no longer list it.
        pay.consume(owned);
        assertEquals("0:consumed gold_100", listeners.await(3));
        pay.queryInventoryAsync(listeners);
        assertFalse(((IabInventory) listeners.await(4)).hasPurchase("gold_100"));
        assertTrue(pay.subscriptionsSupported());
        // dispose unbinds the billing connection and unregisters the purchases-updated receiver,
        // as the two checks after it require.
        pay.dispose();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayBillingService.PURCHASES_UPDATED)).isEmpty());
    }

    /** Pays with json; the page the web view opens is fetched as the web view would; returns its bridge. */
    private PayJavaScriptInterface openPayPage(Payable payable, JSONObject json, Rec rec, String[] page) throws Exception {
        // pay shows a PayWebManager dialog; idling the looper lets the posted work that opens it
        // run.
        payable.pay(host, json.toString(), rec);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayWebManager);
        WebView webView = TelneVelSdkJobsTest.findWebView(dialog.getWindow().getDecorView());
        // Robolectric's web view does not load pages, so the last URL it was given is fetched with
        // HttpUtil to check the page's content.
        page[0] = HttpUtil.doGet(shadowOf(webView).getLastLoadedUrl());
        // The bridge is the object registered under the name apusPay, and the tests call its
        // methods as the page's script would.
        return (PayJavaScriptInterface) shadowOf(webView).getJavascriptInterface("apusPay");
    }

    @Test
    public void webGatewayPayThroughThePage() throws Exception {
        Payable payable = PayManager.getPayable(new Config("PAY_GENERAL_GATEWAY", false));
        assertTrue(payable instanceof SimplePay);
        Rec rec = new Rec();
        String[] page = new String[1];
        PayJavaScriptInterface bridge = openPayPage(payable, new JSONObject().put("product_id", "gems")
                .put("price", "1.50").put("quantity", 2).put("currency_code", "USD").put("transaction_id", "W-1-" + RUN), rec, page);
        assertTrue(page[0], page[0].contains("apusPay.onCreateOrderSuccess"));
        // Acts as the page: the order is created, then paid with amount 3.00, which is 1.50 x 2.
        bridge.onCreateOrderSuccess("{}");
        bridge.onPaySuccess("{\"code\":\"SUCCESS\",\"amt\":\"3.00\"}");
        PayResult result = (PayResult) rec.await(1);
        assertEquals("3.00", result.getAmt());
        // Success must also close the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void operatorPayAsksTheAppToTextTheCarrier() throws Exception {
        // The application's and the activity's TelephonyManager both get the same SIM operator and
        // the ready state, so the setup holds whichever context the operator pay reads.
        for (TelephonyManager tm : Arrays.asList(app.getSystemService(TelephonyManager.class),
                host.getSystemService(TelephonyManager.class))) {
            shadowOf(tm).setSimOperator("46001");
            shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        }
        Payable payable = PayManager.getPayable(new Config("PAY_OPERATOR", false));
        assertTrue(payable instanceof OperatorPay);
        Rec rec = new Rec();
        String[] page = new String[1];
        PayJavaScriptInterface bridge = openPayPage(payable, new JSONObject().put("product_id", "gems")
                .put("price", "1.00").put("quantity", 1).put("currency_code", "CNY").put("transaction_id", "O-1-" + RUN), rec, page);
        // The page must contain the SMS text, which carries the transaction id.
        assertTrue(page[0], page[0].contains("PAY O-1-" + RUN));
        // onSendMessage sends the text through SmsManager, and the last sent message's destination
        // is then checked.
        bridge.onSendMessage("{\"type\":\"sms\",\"to\":\"10658\",\"content\":\"PAY O-1-" + RUN + "\"}");
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10658", sms.getDestinationAddress());
        // A TRADE_CLOSED failure from the page reaches onFailure as CODE_FAILURE with
        // "code:message" as its message, and it closes the dialog.
        bridge.onFailure("{\"code\":\"TRADE_CLOSED\",\"message\":\"Payment cancelled.\"}");
        assertEquals(PayCode.CODE_FAILURE + ":TRADE_CLOSED:Payment cancelled.", rec.await(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
