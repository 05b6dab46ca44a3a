/*
 * Reads the SIM's operator code, operator name and country from the TelephonyManager, packs them
 * into a JSON text and hands it to the callback synchronously, on the calling thread, as a
 * RequestResult with code 0.
 */
package com.telnevel.sdk.pay.carrier;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.RequestResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SIM's carrier, which operator pay is charged through.
 */
public final class CarrierPayManager {

    /**
     * Eager singleton built when the class loads, so getInstance needs no locking.
     */
    private static final CarrierPayManager sInstance = new CarrierPayManager();

    private CarrierPayManager() {
    }

    public static CarrierPayManager getInstance() {
        return sInstance;
    }

    /**
     * Reads the SIM operator (mcc+mnc), its name and country; without a SIM the callback fails with
     * -1.
     */
    public void loadPayInfo(Context context, ICallBack callBack) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getSimOperator() : null;
        // An empty or null operator covers both a missing TelephonyManager and a SIM that is
        // absent or not ready; the tm calls below rely on this check.
        if (TextUtils.isEmpty(operator)) {
            callBack.onFailure(null, -1, "No SIM operator.");
            return;
        }
        JSONObject info = new JSONObject();
        try {
            info.put("operator", operator);
            info.put("operator_name", tm.getSimOperatorName());
            info.put("country", tm.getSimCountryIso());
        } catch (JSONException e) {
            callBack.onFailure(e, -1, e.toString());
            return;
        }
        callBack.onSuccess(new RequestResult(0, "Carrier pay info loaded.", info.toString()));
    }
}
