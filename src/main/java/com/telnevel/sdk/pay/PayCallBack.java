/*
 * Payment callback that adds a separate topup notification to the generic result callback.
 */
package com.telnevel.sdk.pay;

import com.telnevel.sdk.ICallBack;

public interface PayCallBack extends ICallBack<PayResult> {

    void onTopup(PayResult result);

}
