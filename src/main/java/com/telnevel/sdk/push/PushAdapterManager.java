/*
 * Lazily builds and caches one shared adapter per push type. getPushAdapter is synchronized on the
 * class, so the first request for a type runs that type's init method once, and later requests
 * return the cached adapter. Both init methods capture TelneVelSdk's SdkConfig at that moment and
 * wrap it in an anonymous PushConfig that forwards each getter to it. The Wasp path also
 * initializes PushSdkManager before building its adapter, while the IM path only builds the
 * adapter.
 */
package com.telnevel.sdk.push;

import android.content.Context;

import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.SdkConfig;
import com.telnevel.sdk.push.im.ImPushAdapter;
import com.telnevel.sdk.push.wasp.WaspPushAdapter;
import com.wasp.sdk.push.PushSdkManager;

public class PushAdapterManager {
    /**
     * Cached adapters and their flags are written only by the init methods below. A flag is set
     * last, after its adapter is assigned.
     */
    static PushAdapter pushAdapterImpl = null;
    static PushAdapter imPushAdapterImpl = null;

    static boolean pushSdkInitialized = false;
    static boolean imPushSdkInitialized = false;

    public static synchronized PushAdapter getPushAdapter(Context context, int adapterType) {
        // Any type other than TYPE_IM_PUSH or TYPE_WASP_PUSH returns null without initializing
        // anything.
        switch (adapterType) {
            case PushAdapter.TYPE_IM_PUSH:
                if (!imPushSdkInitialized) {
                    initializeImPushSdk(context);
                }
                return imPushAdapterImpl;

            case PushAdapter.TYPE_WASP_PUSH:
                if (!pushSdkInitialized) {
                    initializePushSdk(context);
                }
                return pushAdapterImpl;

            default:
                return null;
        }
    }

    static void initializePushSdk(Context context) {
        final SdkConfig sdkConfig = TelneVelSdk.getInstance().getConfig();
        // Forwards every getter to the captured SdkConfig, except that getAppId returns
        // getApusImId.
        PushConfig pushConfig = new PushConfig() {
            @Override
            public final int getVersionCode() {
                return sdkConfig.getVersionCode();
            }

            @Override
            public final String getMcc() {
                return sdkConfig.getMcc();
            }

            @Override
            public final int getClientType() {
                return sdkConfig.getClientType();
            }

            @Override
            public final String getBuild() {
                return sdkConfig.getBuild();
            }

            @Override
            public final String getAppId() {
                return sdkConfig.getApusImId();
            }

            @Override
            public final String getMccCountryCode() {
                return sdkConfig.getMccCountryCode();
            }

            @Override
            public final String getClientId() {
                return sdkConfig.getClientId();
            }
        };

        // PushSdkManager.init runs before the adapter is built and before the flag is set. If it
        // throws, pushSdkInitialized stays false and the next getPushAdapter call for this type
        // tries again.
        PushSdkManager.init(context, pushConfig);
        pushAdapterImpl = new WaspPushAdapter(context, pushConfig);
        pushSdkInitialized = true;
    }

    static void initializeImPushSdk(Context context) {
        final SdkConfig sdkConfig = TelneVelSdk.getInstance().getConfig();
        // Same forwarding as the Wasp config, but nothing here initializes PushSdkManager.
        PushConfig pushConfig = new PushConfig() {
            @Override
            public final int getVersionCode() {
                return sdkConfig.getVersionCode();
            }

            @Override
            public final String getMcc() {
                return sdkConfig.getMcc();
            }

            @Override
            public final int getClientType() {
                return sdkConfig.getClientType();
            }

            @Override
            public final String getBuild() {
                return sdkConfig.getBuild();
            }

            @Override
            public final String getAppId() {
                return sdkConfig.getApusImId();
            }

            @Override
            public final String getMccCountryCode() {
                return sdkConfig.getMccCountryCode();
            }

            @Override
            public final String getClientId() {
                return sdkConfig.getClientId();
            }
        };

        imPushAdapterImpl = new ImPushAdapter(context, pushConfig);
        imPushSdkInitialized = true;
    }
}
