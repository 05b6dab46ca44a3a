/*
 * Read-only view of app, device and network settings used by the SDK; the client id is the only
 * value a caller can set through it.
 */
package com.telnevel.sdk;

public interface SdkConfig {

	String getAppId();
	
	String getAppKey();
	
	String getAppName();
	
	boolean isGoogleIab();
	
	String getAndroidId();
	
	String getDeviceId();
	
	void setClientId(String clientId);
	
	String getMccCountryCode();

	int getVersionCode();
	
	String getMcc();
	
	int getClientType();
	
	String getBuild();
	
	String getClientId();
	
	boolean isSupportTopup();
	
	boolean isAutoConsume();
	
	String getApusImId();
	
	String getPublicKey();
	
	String getPayType();
	
	String getSpId();
}
