/*
 * Runs one payment on a fullscreen, title-less screen. It reads the pay config and parameter
 * bundle from its intent, gets the matching IabPay from PayManager and asks it to create an order.
 * A successful order of pay type GOOGLE_IN-APP_BILLING starts the purchase flow, and its result
 * comes back through onActivityResult to the payment object and then to purchaseListener. Every
 * other callback outcome just finishes the activity.
 */
package com.telnevel.sdk.pay;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.telnevel.sdk.R;
import com.telnevel.sdk.util.Utility;

public class ApusPayActivity extends FragmentActivity {
    private static String logTag = "ApusPayActivity";

    IabPay payment = null;
    Bundle payParameters = null;
    PayConfig payConfig = null;
    private static int requestCode = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turn off the window's title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Go fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_apus_pay);

        // These extra keys must match the ones IabPay.payIt writes; the cast assumes PayManager
        // returns an IabPay for this config and throws ClassCastException otherwise.
        payConfig = (PayConfig) getIntent().getSerializableExtra("pay_config");
        payParameters = getIntent().getBundleExtra("pay_parameters");
        payment = (IabPay) PayManager.getPayable(payConfig);

        // A missing screen_orientation key reads as false, so the default is portrait.
        if (payParameters.getBoolean("screen_orientation")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Common parameters are added before createOrder so the order request carries them.
        Utility.addCommonParameters(this, payParameters);
        payment.createOrder(this, payParameters, callBack);
    }

    private void close() {
        finish();
    }

    private PayCallBack callBack = new PayCallBack() {

        @Override
        public final void onSuccess(PayResult result) {
            // The comparison ignores case; for any other pay type a successful order ends the flow
            // here.
            if ("GOOGLE_IN-APP_BILLING".equalsIgnoreCase(payConfig.getPayType())) {
                // do order processing.
                String productId = payParameters.getString("product_id");
                String privateData = payParameters.getString("private_data");
                // The purchase result reaches purchaseListener only after onActivityResult hands
                // it to handleActivityResult with this request code.
                payment.launchPurchaseFlow(ApusPayActivity.this, productId, requestCode, purchaseListener, privateData);
            } else {
                // other pay flows
                close();
            }
        }

        @Override
        public void onFailure(Throwable cause, int code, String message) {
            close();
        }

        @Override
        public void onAbort() {
            close();
        }

        @Override
        public void onTopup(PayResult result) {
            close();
        }

    };

    IabPay.OnPurchaseCompletedListener purchaseListener = new IabPay.OnPurchaseCompletedListener() {
        @Override
        public final void onPurchaseCompleted(IabResult result, Purchase info) {
            if (payment == null) return;

            if (result.isFailure()) {
                doNothing();
                close();
                return;
            }

            // Order completion runs on its own thread and close() does not wait for it, so it goes
            // on after the activity has finished.
            new Thread() {
                @Override
                public void run() {
                    payment.completeOrder(info);
                }
            }.start();
            Sku purchasedSku = payment.getSku(info.getSku());
            // Only consumable SKUs are consumed, and only when the config enables auto-consume;
            // the result goes to the listener stored in the payment object.
            if (payment.isAutoConsume() && purchasedSku.isConsumable()) {
                payment.consumeAsync(info, payment.getConsumeListener());
            }
            close();
        }
    };

    static void doNothing() {
    }

    private void showMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNeutralButton("OK", null);
        builder.create().show();
    }

    /**
     * A null payment makes the whole condition false, so the default handling is skipped as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (payment != null && !payment.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * ===========================================================================
     * Activity LifeCycle Callbacks
     * ===========================================================================
     */

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
