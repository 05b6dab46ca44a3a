package com.telnevel.sdk.push;

import com.wasp.sdk.push.IConfiguration;

/**
 * Adds a client id to the wasp IConfiguration, built from SdkConfig by PushAdapterManager.
 */
public interface PushConfig extends IConfiguration {
    String getClientId();
}
