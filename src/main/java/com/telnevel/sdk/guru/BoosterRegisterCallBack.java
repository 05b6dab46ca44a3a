/*
 * Callback type that receives BoosterRegisterResult objects from the Guru registration flow.
 */
package com.telnevel.sdk.guru;

import com.telnevel.sdk.ICallBack;

public interface BoosterRegisterCallBack extends ICallBack<BoosterRegisterResult> {
}
