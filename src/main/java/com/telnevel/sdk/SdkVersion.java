/*
 * Version labels: an API version string and a dotted build number.
 */
package com.telnevel.sdk;

public class SdkVersion {

    public static final String VERSION = "v1";
    
    public static final String BUILD = "1.0.0";
}
