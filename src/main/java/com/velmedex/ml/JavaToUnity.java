/*
 * Forwards SDK, login, purchase and Facebook results from Android code to a Unity game object
 * through UnityPlayer.UnitySendMessage. Each static send method targets the object named in
 * unityObjectName with a fixed method-name constant and a string payload. While that name still
 * holds its initial empty value, nothing is sent. Purchase and failed-order results are packed
 * into a JSON object with signature and orijson keys, then URL-encoded as UTF-8 before sending.
 */
package com.velmedex.ml;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;

import org.json.JSONObject;

public class JavaToUnity {
	
	/**
	 * Payload strings for send_sdk_Init: "1" on success, "0" on failure.
	 */
	public static final String str_Faild = "0";
	public static final String str_Success = "1";

	/**
	 * Name of the receiving Unity object; every send method checks it first, so it must be given
	 * another string before any message goes out.
	 */
	public static String unityObjectName = "";
		
	/**
	 * Method names invoked on the Unity object, one per callback kind.
	 */
	public static final String MessageSdkInit = "sdk_init";
	public static final String MessageLogin = "login_callback";
	public static final String MessagePurchase = "purchase";
	public static final String MessagePurchaseFaild = "purchase_faild";
	public static final String MessageFaildOrders = "faild_orders";
	public static final String MessageFbLogin = "fb_login_callback";
	public static final String MessageFbShare = "fb_share_callback";
	public static final String MessageFbInvit = "fb_invit_callback";
	public static final String MessageFbLike = "fb_like_callback";
	
	/**
	 * The Activity argument is not read; only the success flag shapes the payload.
	 */
	public static void send_sdk_Init(Activity _activity,boolean success)
	{
		if(unityObjectName!="")
        {
			String str;
			if(success) 	str = str_Success;
			else 	str = str_Faild;
			UnityPlayer.UnitySendMessage(unityObjectName, MessageSdkInit, str);
        }
	}
	
	public static void send_login(Activity _activity,String userid)
	{
		if(unityObjectName!="")
        {
			UnityPlayer.UnitySendMessage(unityObjectName, MessageLogin, userid);
        }
	}
	
	public static void send_purchase_faild()
	{
		if(unityObjectName!="")
        {
			// A failed purchase carries no detail, so the payload is an empty string.
			UnityPlayer.UnitySendMessage(unityObjectName, MessagePurchaseFaild, "");
        }
	}
	
	public static void send_purchase(String transdata,String signature)
	{
		if(unityObjectName!="")
        {
			// Example: signature "s" and transdata "t" give {"signature":"s","orijson":"t"} (key
			// order chosen by JSONObject), which URL encoding turns into percent escapes such as
			// %7B and %22.
			JSONObject jSon = new JSONObject();
	        try 
	        {
	            jSon.put("signature", signature);
	            jSon.put("orijson", transdata);
	            String retStr = URLEncoder.encode(jSon.toString(), "UTF-8");
	            UnityPlayer.UnitySendMessage(unityObjectName, MessagePurchase, retStr);
	        }
	        catch (Exception ex) 
	        {
	            ex.printStackTrace();
	        }     
        }
	}
	/**
	 * Packs data the same way as send_purchase, but sends it under the faild_orders method name.
	 */
	public static void send_faild_orders(String orijson,String signature)
	{
		if(unityObjectName!="")
        {
			JSONObject jSon = new JSONObject();
	        try 
	        {
	            jSon.put("signature", signature);
	            jSon.put("orijson", orijson);
	            String retStr = URLEncoder.encode(jSon.toString(), "UTF-8");
	            UnityPlayer.UnitySendMessage(unityObjectName, MessageFaildOrders, retStr);
	        }
	        catch (Exception ex) 
	        {
	            ex.printStackTrace();
	        }     
        }
	}
	
	public static void send_facebook_login(String result)
	{
		if(unityObjectName!="")
        {
			Log.d("tag", "send_facebook_login "+ result);
			UnityPlayer.UnitySendMessage(unityObjectName, MessageFbLogin, result);
        }
	}
	
	public static void send_facebook_share(String success)
	{
		if(unityObjectName!="")
        {
			Log.d("tag", "send_facebook_share "+ success);
			UnityPlayer.UnitySendMessage(unityObjectName, MessageFbShare, success);
        }
	}
	
	public static void send_facebook_invit(String result)
	{
		if(unityObjectName!="")
        {
			Log.d("tag", "send_facebook_invit "+ result);
			UnityPlayer.UnitySendMessage(unityObjectName, MessageFbInvit, result);
        }
	}
	
	public static void send_facebook_like(String result)
	{
		if(unityObjectName!="")
        {
			Log.d("tag", "send_facebook_like "+ result);
			UnityPlayer.UnitySendMessage(unityObjectName, MessageFbLike, result);
        }
	}
	
	/**
	 * Generic path: the caller picks the Unity method name, and the payload passes through without
	 * encoding.
	 */
	public static void send_unity_common_msg(String methodname,String str)
	{
		if(unityObjectName!="")
        {
			Log.d("tag", methodname + ":"+ str);
			UnityPlayer.UnitySendMessage(unityObjectName, methodname, str);
        }
	}
	
}
