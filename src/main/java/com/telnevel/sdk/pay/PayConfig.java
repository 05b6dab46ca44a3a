/*
 * Serializable read-only view of payment settings: backend pay type, app credentials and keys, and
 * the topup and auto-consume flags.
 */
package com.telnevel.sdk.pay;

import java.io.Serializable;

public interface PayConfig extends Serializable {

    String getPayType();

    String getAppId();

    String getSecretValue();

    String getAppName();

    String getPublicKey();

    boolean isSupportTopup();

    boolean isAutoConsume();

    String getSpId();

}
