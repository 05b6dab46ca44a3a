package com.telnevel.sdk.guru;

import com.telnevel.sdk.CallBackResult;

public final class BoosterRegisterResult extends CallBackResult {
    // The error code argument is ignored; the result always carries 0.
    public BoosterRegisterResult(int errorCode, String msg, String data) {
        // The result code is always 0 whatever is passed, so failures must go through onFailure.
        super(0, msg, data);
    }

}
