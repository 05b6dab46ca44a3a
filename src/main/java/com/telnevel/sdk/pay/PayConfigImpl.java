/*
 * Immutable payment configuration built by copying each payment setting from an SdkConfig once, in
 * the constructor. Later changes to that SdkConfig are not seen, because no field is assigned
 * anywhere else. The getters only return the copied fields, and the class is final, so no subclass
 * can change what they report.
 */
package com.telnevel.sdk.pay;

import com.telnevel.sdk.SdkConfig;

public final class PayConfigImpl implements PayConfig {
    /**
     * Explicit serial version for Java serialization, which PayConfig requires by extending
     * Serializable.
     */
    private static final long serialVersionUID = -4891573405448531592L;
    private String payType;
    private String appId;
    private String appKey;
    private String appName;
    private String publicKey;
    private String spId;
    /**
     * These defaults are always overwritten by the constructor.
     */
    private boolean supportTopup = false;
    private boolean autoConsume = false;

    public PayConfigImpl(SdkConfig sdkConfig) {
        this.payType = sdkConfig.getPayType();
        this.appId = sdkConfig.getAppId();
        this.appKey = sdkConfig.getAppKey();
        this.appName = sdkConfig.getAppName();
        this.publicKey = sdkConfig.getPublicKey();
        this.spId = sdkConfig.getSpId();
        this.supportTopup = sdkConfig.isSupportTopup();
        this.autoConsume = sdkConfig.isAutoConsume();
    }

    @Override
    public final String getPayType() {
        return payType;
    }

    @Override
    public final String getAppId() {
        return appId;
    }

    @Override
    public final String getSecretValue() {
        // The secret value is the app key copied from SdkConfig.getAppKey().
        return appKey;
    }

    @Override
    public final String getAppName() {
        return appName;
    }

    @Override
    public final String getPublicKey() {
        return publicKey;
    }

    @Override
    public final boolean isSupportTopup() {
        return supportTopup;
    }

    @Override
    public final boolean isAutoConsume() {
        return autoConsume;
    }

    @Override
    public final String getSpId() {
        return spId;
    }

}
