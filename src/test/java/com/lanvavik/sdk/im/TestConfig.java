/*
 * Fixed host-app settings for the tests, shared through the single INSTANCE; PushJobsTest stores
 * the GCM registration id under this build, "1.0.1", and reads it back with the same string.
 */
package com.lanvavik.sdk.im;

/** The host app's settings, as the SDK's configuration would give them. */
final class TestConfig implements IConfiguration {
    static final TestConfig INSTANCE = new TestConfig();

    public String getAppId() { return "1000"; }
    public String getBuild() { return "1.0.1"; }
    public int getClientType() { return Constants.UTYPE_OFFICIAL; }
    public int getVersionCode() { return 1; }
    public String getMccCountryCode() { return "460"; }
    public String getClientId() { return "client-1"; }
    public String getGoogleClientId() { return "google-client-1"; }
    public String getSourceApp() { return "game"; }
}
