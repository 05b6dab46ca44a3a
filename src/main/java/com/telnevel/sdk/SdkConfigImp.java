/*
 * Builds the SDK's configuration from an Android Context and a Properties set. The constructor
 * first creates the inner ImSdkConfig, which reads device ids, app version and network operator
 * codes. It then copies app settings and flags from the properties, and finally stores the
 * subscriber id. Device, version, operator and client-id getters delegate to the inner object,
 * which holds the client id written by setClientId and read by getClientId.
 */
package com.telnevel.sdk;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanvavik.sdk.im.IConfiguration;
import com.telnevel.sdk.util.Utility;

import java.io.Serializable;
import java.util.Properties;

public class SdkConfigImp implements SdkConfig, Serializable {
    private static final long serialVersionUID = -2474925009119529323L;
    
    boolean googleIab = false;
    String appId;
    String appName;
    String appKey;
    private String publicKey;
    
    private boolean supportTopup = false;
    
    private boolean autoConsume = true;
    
    private String imsi;
    
    ImSdkConfig imSdkConfig;
    
    //defaults to "40" when not configured
    private String spId;
 
    /**
     * The context must be non-null because this constructor and the inner one both use it. With
     * null properties the app strings and publicKey stay null, and the flags keep their field
     * defaults.
     */
    public SdkConfigImp(Context context, Properties properties) {
        // Created before the properties are read, and it reads its own keys from the same
        // Properties.
        imSdkConfig = new ImSdkConfig(context, properties);

        if (properties != null) {
            String googleIabValue = properties.getProperty(SdkConstants.GOOGLE_IAB);
            // Only "true" in any letter case enables Google IAB; "yes", "1" or a missing key leave
            // it false.
            if (googleIabValue != null && googleIabValue.equalsIgnoreCase("true")) {
                googleIab = true;
            }
            this.appId = properties.getProperty(SdkConstants.APP_ID);
            this.appName = properties.getProperty(SdkConstants.APP_NAME);
            this.appKey = properties.getProperty(SdkConstants.APP_KEY);
            this.publicKey = properties.getProperty(SdkConstants.PUBLIC_KEY);
            String topupValue = properties.getProperty(SdkConstants.SUPPORT_TOPUP);
            if (topupValue != null && "true".equalsIgnoreCase(topupValue)) {
                supportTopup = true;
            }
            
            String autiConsumeValue = properties.getProperty(SdkConstants.AUTO_CONSUME);
            if (autiConsumeValue != null && "false".equalsIgnoreCase(autiConsumeValue)) {
                autoConsume = false;
            }
            
            // The "40" fallback applies only here, so spId stays null when properties is null.
            this.spId = properties.getProperty(SdkConstants.SP,"40");
        }
        
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSubscriberId returns null when the value is unavailable, for example without a SIM,
        // and that null is stored as is.
        setImsi(telephonyManager.getSubscriberId());
    }
    
    public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public ImSdkConfig getImSdkConfig() {
        return imSdkConfig;
    }

    public void setImSdkConfig(ImSdkConfig imSdkConfig) {
        this.imSdkConfig = imSdkConfig;
    }

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public String getAppKey() {
		return appKey;
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public boolean isGoogleIab() {
		return googleIab;
	}

	@Override
	public String getAndroidId() {
		return imSdkConfig.getAndroidId();
	}

	@Override
	public String getDeviceId() {
		return imSdkConfig.getDeviceId();
	}
	
	@Override
	public void setClientId(String clientId) {
	    imSdkConfig.setClientId(clientId);
	}

	@Override
	public String getMccCountryCode() {
		return imSdkConfig.getMccCountryCode();
	}

	@Override
	public int getVersionCode() {
		return imSdkConfig.getVersionCode();
	}

	@Override
	public String getMcc() {
		return imSdkConfig.getMcc();
	}

	@Override
	public int getClientType() {
		return imSdkConfig.getClientType();
	}

	@Override
	public String getBuild() {
		return imSdkConfig.getBuild();
	}
	
	@Override
    public String getClientId() {
        return imSdkConfig.getClientId();
    }

    @Override
    public String getApusImId() {
        // Reads the inner object's appId, taken from the apus_im_id property, not this class's
        // appId from app_id.
        return imSdkConfig.getAppId();
    }

	@Override
	public String getPublicKey() {
		return publicKey;
	}
	
	
	 @Override
	    public boolean isSupportTopup() {
	        return supportTopup;
	    }

    /**
     * true unless "auto_consume" is configured as "false"
     * @return
     */
    @Override
    public boolean isAutoConsume() {
        return autoConsume;
    }

	@Override
	public String getPayType() {
	    // With googleIab false this yields PAY_TYPE_DEFAULT, which has the same text as
	    // PAY_TYPE_OPERATOR.
	    return isGoogleIab() ? SdkConstants.PAY_TYPE_GOOGLE_IAB : SdkConstants.PAY_TYPE_DEFAULT;
    }
	
	@Override
	public String getSpId() {
		return spId;
	}

    /**
     * This is a non-static inner class, so each instance keeps a reference to the SdkConfigImp
     * that created it. It supplies device, version, operator and app data through IConfiguration.
     */
    public class ImSdkConfig implements IConfiguration{
    	
    	public static final boolean DEBUG = false;
    	
        private String deviceId;
        private String clientId;
        private String androidId;
        private String googleClientId;
        private String sourceApp;
        String appId;
        int versionCode;
        String mcc;
        String mnc;
        String mccMnc;
        String countryIso;
        String countryCode;
        String build;

        public ImSdkConfig (Context context, Properties properties) {
            androidId = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);

            versionCode = Utility.getVersionCode(context);
            build = Utility.getVersionName(context);

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // When the telephony device id is null, the local MAC address from Utility is used
            // instead, so getClientId's fallback may be that address.
            deviceId = telephonyManager.getDeviceId();
            
            if (deviceId == null) {
                deviceId = Utility.getLocalMacAddress(context);
            }
            
            /**
             * 当前网络运营商的MCC+MNC
             */
            mccMnc = telephonyManager.getNetworkOperator();
            // With no operator, countryCode becomes "" and mcc and mnc stay null.
            if(mccMnc == null){
            	countryCode = "";
            }else if (mccMnc.length() >= 5) {
            	//MCC为前3位，MNC取其后2位
            	mcc = mccMnc.substring(0, 3);
            	// Example: "46001" gives mcc "460", mnc "01" and countryCode "460".
            	mnc = mccMnc.substring(3, 5);
            	countryCode = mcc;
            }else{
            	// Strings shorter than five characters, including "", become countryCode whole,
            	// and mcc and mnc stay null.
            	countryCode = mccMnc;
            }
            
            countryIso = telephonyManager.getSimCountryIso();
            
            if (properties != null) {
                // Properties.get reads only the table itself and ignores any default Properties,
                // unlike getProperty below.
                appId = (String) properties.get(SdkConstants.APUS_IM_ID);
                sourceApp = (String) properties.get(SdkConstants.APUS_SOURCE_APP);
                googleClientId = (String) properties.get(SdkConstants.GOOGLE_CLIENT_ID_FOR_WEB);
                
                String value = properties.getProperty(SdkConstants.GOOGLE_CLIENT_ID_FOR_WEB);
                // getProperty also consults defaults, so a non-empty value found there replaces
                // the one read with get. An empty or missing value keeps the earlier one.
                if (value != null && value.length() > 0) {
                    googleClientId = properties.getProperty(SdkConstants.GOOGLE_CLIENT_ID_FOR_WEB);
                }
            }

        }
        
        
        @Override
		public String getGoogleClientId() {
			return googleClientId;
		}


		@Override
		public int getVersionCode() {
			return versionCode;
		}

		
		public String getMcc() {
			return mcc;
		}


		@Override
		public int getClientType() {
			// Fixed at 1, the Android value described for CLIENT_TYPE in SdkConstants.
			return 1;
		}


		@Override
		public String getBuild() {
			return build;
		}

		@Override
		public String getAppId() {
			return appId;
		}

		@Override
		public String getMccCountryCode() {
			return countryCode;
		}


		public String getAndroidId() {
			return androidId;
		}


		public String getDeviceId() {
			return deviceId;
		}
		
		@Override
		public String getSourceApp() {
			return sourceApp;
		}
		
		@Override
        public String getClientId() {
		    
		    // A client id that has been set wins. Before setClientId is called, or after it is set
		    // to null, the device id (possibly the MAC fallback) is returned.
		    if (clientId != null) {
		        return clientId;
		    }
		    
            return deviceId;
        }
		
		public void setClientId(String clientId) {
            this.clientId = clientId;
        }
		
        public String getMnc() {
			return mnc;
		}

		
		public String getMccMnc(){
			return mccMnc;
		}

		public String getCountryIso(){
			return countryIso;
		}
    }


}
