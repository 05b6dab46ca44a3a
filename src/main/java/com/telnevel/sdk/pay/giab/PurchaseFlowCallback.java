/*
 * Receives the helper's purchase result for the in-app branch of launchPurchaseFlow. If the helper
 * is set, a user cancel closes the server order through cancelOrderAsync when a transaction id
 * exists, other failures go to onPayFailure, and the listener is then posted to the main thread
 * for every result. If the helper is null, only onPayFailure with -1 is reported. The class also
 * has static helpers that format addresses as dotted IPv4 strings.
 */
package com.telnevel.sdk.pay.giab;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.telnevel.sdk.pay.IabPay;
import com.telnevel.sdk.pay.IabResult;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class PurchaseFlowCallback implements IabHelper.OnPurchaseFinishedListener {
    private GoogleIabPay owner;
    private final IabPay.OnPurchaseCompletedListener listener;

    PurchaseFlowCallback(GoogleIabPay owner, IabPay.OnPurchaseCompletedListener listener) {
        this.owner = owner;
        this.listener = listener;
    }
    
    /**
     * Leaves owner and listener null, while onPurchaseFinished dereferences both, so an instance
     * made this way must not receive purchase results.
     */
    public PurchaseFlowCallback() {
        this.listener = null;
    }
    
    /**
	 * Returns ip address of the last non-loopback address of all network interfaces
	 * 
	 * @return ip addres in string format
	 */
    private static String getLocalIpAddress() {  
        String address = null;
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {  
	            NetworkInterface intf = en.nextElement();  
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {  
	                InetAddress inetAddress = enumIpAddr.nextElement();  
	                // Each match overwrites the one before, so the result is the last non-loopback
	                // address in enumeration order, IPv4 or IPv6; it is null if there is none or
	                // if listing the interfaces fails.
	                if (!inetAddress.isLoopbackAddress()){
	                	address = inetAddress.getHostAddress();
	                }
	            }  
	        }
	        return address;
	    } catch (SocketException ex){
	    }
	    return address;
	}


    private static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Switches Wi-Fi on if it is off, then reads the current connection's address.
        if(!wifiManager.isWifiEnabled()){
            wifiManager.setWifiEnabled(true);
        }
        
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
	
        return (ipAddress & 0xff)
                + "." + (ipAddress >> 8 & 0xff)
                + "." + (ipAddress >> 16 & 0xff)
                + "." + (ipAddress >> 24 & 0xff);
	}
	
	public static String intToIpAddress(int ipAddress){
		return (ipAddress & 0xff)
                + "." + (ipAddress >> 8 & 0xff)
                + "." + ((ipAddress >> 16) & 0xff)
                + "." + ((ipAddress >> 24) & 0xff);
	}

    @Override
    public void onPurchaseFinished(final IabResult result, final IabPurchase purchase) {
        if (owner.helper == null) {
            owner.onPayFailure(null, -1, "Google IAB init failed: mHelper is null.");
        } else {
            if(result.isFailure()){
                if(result.isUserCanceled()){
                    // a purchase launched straight through launchPurchaseFlow has no SDK order to close
                    if (owner.getTransactionId() != null) {
                        owner.cancelOrderAsync(owner.getTransactionId(), owner.cancelOrderCallBack);
                    }
                } else {
                    owner.onPayFailure(null, result.getStatusCode(), result.getMessage());
                }
                
                
            }
            // dispatch to main thread for listener
            owner.mainHandler.post(new Runnable(){
                public void run(){
                    listener.onPurchaseCompleted(result, purchase);
                }
            });
        }
    }
}
