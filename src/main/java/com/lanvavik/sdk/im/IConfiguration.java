/*
 * Supplies the app id, build, client type, version code, country code and client ids; SdkManager
 * holds one instance.
 */
package com.lanvavik.sdk.im;

/**
 * A class defines SDK configuration interface.
 */
public interface IConfiguration {

    String getAppId();

    String getBuild();

    int getClientType();
    
    int getVersionCode();
    
    /** SIM卡信息 **/
    String getMccCountryCode(); 
    
    String getClientId();
    
    String getGoogleClientId();
    
    String getSourceApp();
    
}
