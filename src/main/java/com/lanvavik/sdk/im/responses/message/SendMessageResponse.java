/*
 * Adapts the filtered response for sending a message, forwarding onSuccess and onError to subclass
 * callbacks, with an extra onConnectionLost hook for code 42215.
 */
package com.lanvavik.sdk.im.responses.message;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.json.JSONObject;

public abstract class SendMessageResponse extends BaseJsonResponseWithFilter {
    
    public SendMessageResponse(Context context) {
        super(context);
    }
    
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle){
    	//42215代表挤占，需要重新建立连接，所以会在调用onSuccessResponse之前
		//返回上层一个onConnectionLost请求，上层接收到这个响应可以选择重新建立连接
    	if(errorCode == 42215){
    		onConnectionLost(errorMsg, jsonObject, extraBundle);
    	}
        onSuccessResponse(errorCode, errorMsg, jsonObject, extraBundle);
    }
    
    public void onError(Exception e){
        onErrorResponse(e);
    }
    
    /**
     * Takes no error code because it is reached for 42215 alone.
     */
    public abstract void onConnectionLost(String errorMsg, JSONObject jsonObject,
            Bundle extraBundle);

    public abstract void onSuccessResponse(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle);
    
    /**
     * Also receives exceptions thrown from onConnectionLost or onSuccessResponse, because the base
     * onResponse wraps onSuccess in its catch.
     */
    public abstract void onErrorResponse(Exception e);
    
}
