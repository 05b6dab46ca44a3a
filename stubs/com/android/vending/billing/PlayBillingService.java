/*
 * Stand-in for the Play billing service (the Play Store's in-app billing service, API 3), which is not to be
 * had here. It serves IInAppBillingService in-process: SKU details from its own small catalogue, the owned
 * purchases, buy intents and consumption. It holds no purchases of its own, and a buy intent comes back
 * unpaid, unless a test has recorded a paid purchase with recordPaidPurchase (tests alone call it).
 * Purchase data is signed with this stand-in's own key pair; PUBLIC_KEY is the key an app configures
 * as its public_key and the pay server checks against.
 * Robolectric binds it when a test hands its binder to ShadowApplication for the BIND intent.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every billing call from a static in-process catalogue and owned list, which onCreate
 * empties. No call checks packageName, and only isBillingSupported looks at apiVersion, whereas
 * Play checks the package against the calling app.
 */
public class PlayBillingService extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    /** X.509 form, base64: the key that verifies the purchase data this stand-in signs. */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDh+7I505IaELil91jY01qDx5P2YWx+pewHCQOQQpvNmvuCDzo2WpVOB31r"
            + "n2bngFq0pX78kgFT6kbQVQSItFAzf5CZEL6aR2p9zDqXv8nJ5ABDQrY1Zajrx4elELqkfgKmOPzgl5U42yoeG9WwXnNOMb43"
            + "Wlz2mSRInZo03fSTNQIDAQAB";
    private static final String PRIVATE_KEY = "MIICdkQKPZQUQydznceS1f9VVCVNVKWTMkIyvpQxAqAIFiEATNY1yuyLgguPeQU5DPmPWiUTa/QiqD0n5QuWF8HJh60n+9ZV"
            + "OjZasT3PeAmmRwyBKwKfznoWMSPqQqECZFi2TUH/lSzMrpaZif3XBxs/vmakHFBSyaGebOsSn7XHjeA+RyB8/AZPuFhkOg2u"
            + "1bBei94tbbnvBEiNUWnqheBq0PL9DlINKYDSyCGQlVmDL9EHwRFFJam5K1cm3hzLvylI1PkBK+h566astzNxreKMJmsodWCN"
            + "0L8lHGSR1dhyFtRWUqeMFI2pTriYjzNfkQEpwA1ctf8r6n3sPelm8+b201k592kk7wiaUrk6h93f8/dmAHzyXh8KZX2fh8Vo"
            + "dxv2k1xDU1JW3foc4x2AEFV73jPiVdmroSoY+isj2kfnFNJK8zJq3BGpvXEghFh3lDsl2+Qgj8IBT+KGeP68AjlSwT42FJE0"
            + "W/oIG3ICmW53UtZH0+BnOSqxD4YJM84CrLADq2YSSYAunWeZoJgZFoGby6pVDCv+ketfdV921P7NMQOyQuI5bWGrACTy6I7O"
            + "LR4fmyDJXrflrluSwBWD18QiaYYLCiN/gyYZ7vr7W3RiYZUI9vF4DzRriPIrZy+GprlgoX1wEK8ZkHvI/R2VRYM+qNjCxFLV"
            + "FGpatj9p5uDcdQkgv03kj82wecbxYQRy9ettNDM36+o5YRaCo9vQLAS6xHDvw9TKuc5/vHWn9uSlA/E+7vxyLbNPDlJsnWkT"
            + "G8tLUCQYgTyPH1RRYpP2otzMlMbOpppeBsMs31IjAhcvStsToQZJZsAYU9QgXtI/f+3ir9OnP2juuj==";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ERROR = 6;
    private static final int ITEM_NOT_OWNED = 8;

    /** productId, type, price in micros, currency, title, description */
    private static final String[][] CATALOGUE = {
            {"gold_100", "inapp", "990000", "USD", "100 Gold", "A pouch of 100 gold coins"},
            {"gold_550", "inapp", "4990000", "USD", "550 Gold", "A chest of 550 gold coins"},
            {"vip_month", "subs", "2990000", "USD", "VIP Month", "VIP membership, renewed monthly"},
    };

    /** Owned purchases, until consumed. */
    private static final List<Owned> OWNED = new ArrayList<Owned>();
    private static int sOrderSeq = 0;

    private static final class Owned {
        String sku;
        String type;
        String orderId;
        String token;
        String json;
        String signature;
        boolean handedOut;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (OWNED) {
            OWNED.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Tests only: the user has paid for sku at Play. The purchase is owned from now on and the next
     * buy intent for sku comes back paid with it.
     */
    public void recordPaidPurchase(String sku) {
        String[] item = find(sku, null);
        Owned owned = new Owned();
        owned.sku = sku;
        owned.type = item[1];
        synchronized (OWNED) {
            owned.orderId = "GPA." + (++sOrderSeq) + "-" + UUID.randomUUID().toString().substring(0, 8);
            owned.token = UUID.randomUUID().toString();
            sign(owned, "");
            OWNED.add(owned);
        }
        sendBroadcast(new Intent(PURCHASES_UPDATED));
    }

    private static String[] find(String sku, String type) {
        for (String[] item : CATALOGUE) {
            if (item[0].equals(sku) && (type == null || item[1].equals(type))) {
                return item;
            }
        }
        return null;
    }

    private static void sign(Owned owned, String payload) {
        try {
            JSONObject json = new JSONObject();
            // The purchase JSON has no packageName field, which Play's purchase data carries.
            json.put("orderId", owned.orderId);
            json.put("productId", owned.sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", payload);
            json.put("purchaseToken", owned.token);
            json.put("autoRenewing", "subs".equals(owned.type));
            owned.json = json.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT))));
            signer.update(owned.json.getBytes("UTF-8"));
            owned.signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] item = find(sku, type);
                if (item == null) {
                    continue;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", item[0]);
                    json.put("type", item[1]);
                    json.put("price_amount_micros", Long.parseLong(item[2]));
                    json.put("price_currency_code", item[3]);
                    json.put("title", item[4]);
                    // Details carry price_amount_micros but no formatted price string, which
                    // Play's SKU details include.
                    json.put("description", item[5]);
                    details.add(json.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle result = new Bundle();
            // A buy intent is handed out even for a sku that is already owned and not consumed,
            // where Play answers ITEM_ALREADY_OWNED (7).
            if (find(sku, type) == null) {
                result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
                return result;
            }
            Intent buy = new Intent(PlayBillingService.this, BuyActivity.class);
            buy.putExtra("sku", sku);
            buy.putExtra("payload", developerPayload);
            result.putInt("RESPONSE_CODE", OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                String newSku, String type, String developerPayload) {
            // oldSkus are ignored, so this is a plain purchase of newSku and nothing is replaced.
            return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is returned, so all
            // matching purchases come back in a single page.
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (OWNED) {
                for (Owned owned : OWNED) {
                    if (owned.type.equals(type)) {
                        skus.add(owned.sku);
                        data.add(owned.json);
                        signatures.add(owned.signature);
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (OWNED) {
                for (Owned owned : OWNED) {
                    if (owned.token.equals(purchaseToken)) {
                        OWNED.remove(owned);
                        return OK;
                    }
                }
            }
            return ITEM_NOT_OWNED;
        }
    };

    /** Play's purchase screen: pays with a purchase a test recorded, else comes back unpaid. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String sku = getIntent().getStringExtra("sku");
            Intent data = new Intent();
            // Without a recorded purchase the screen ends with RESULT_OK and ERROR (6), whereas a
            // user backing out of Play's purchase screen gives RESULT_CANCELED with USER_CANCELED
            // (1).
            data.putExtra("RESPONSE_CODE", ERROR);
            synchronized (OWNED) {
                for (Owned owned : OWNED) {
                    if (owned.sku.equals(sku) && !owned.handedOut) {
                        owned.handedOut = true;
                        sign(owned, getIntent().getStringExtra("payload"));
                        data.putExtra("RESPONSE_CODE", OK);
                        data.putExtra("INAPP_PURCHASE_DATA", owned.json);
                        data.putExtra("INAPP_DATA_SIGNATURE", owned.signature);
                        break;
                    }
                }
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
