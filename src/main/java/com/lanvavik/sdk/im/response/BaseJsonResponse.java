/*
 * Holds a pair of Volley callbacks that a request can register, and funnels both outcomes into a
 * single ResponseIntegrator call. A parsed reply arrives through the success listener with its
 * JSON body, headers and extra Bundle. A network failure arrives through the error listener with
 * only the VolleyError. Subclasses supply onError and usually install themselves as the
 * integrator.
 */
package com.lanvavik.sdk.im.response;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class BaseJsonResponse {
    protected Context mContext = null;
    
    private ResponseIntegrator mIntegrator = null;
    
    public BaseJsonResponse(Context context) {
        mContext = context;
    }
    
    public void setIntegrator(ResponseIntegrator integrator) {
        mIntegrator = integrator;
    }

    public ResponseIntegrator getIntegratorr() {
        return mIntegrator;
    }
    
    private ResponseListener<ResponseObject> mResponseListener = 
            new ResponseListener<ResponseObject>() {

        @Override
        public void onResponse(ResponseObject responseObject, Bundle extraBundle) {
            // With no integrator set, both listeners drop the outcome silently.
            if (mIntegrator != null) {
                mIntegrator.onResponse(true, null, 
                        responseObject.mJsonOject, responseObject.mResponseHeaders, extraBundle);
            }
        }
    };
    
    public ResponseListener<ResponseObject> getResponseListener() {
        return mResponseListener;
    }

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mIntegrator != null) {
                // Failures carry no body, headers or Bundle, so a receiver must not read them when
                // success is false.
                mIntegrator.onResponse(false, error, 
                        null, null, null);
            }
        }
    };
    
    public Response.ErrorListener getErrorListener() {
        return mErrorListener;
    }
    
    public abstract void onError(Exception e);
}
