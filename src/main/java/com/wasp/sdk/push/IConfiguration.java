package com.wasp.sdk.push;

/**
 * Configuration the push SDK is initialized with.
 */
public interface IConfiguration {

    int getVersionCode();

    String getMcc();

    int getClientType();

    String getBuild();

    /**
     * A decimal integer string.
     */
    String getAppId();

    String getMccCountryCode();
}
