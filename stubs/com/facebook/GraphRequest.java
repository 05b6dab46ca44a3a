/*
 * Stand-in for the Facebook SDK's GraphRequest (the Facebook SDK is not to be had here). It answers the
 * one Graph path the game asks, "me/likes/{page-id}", from the likes this install's stand-in Facebook user
 * has (kept in the app's preferences under "likes"; the stand-in user likes no page until one is put
 * there): {"data":[{"id":page-id}]} when liked, {"data":[]} when not. Without an access token, or for
 * any other path, it refuses (no JSON). The answer comes on the main thread, as the real one does.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static Context appContext;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** The stand-in keeps its user's likes in the app's preferences; FacebookSdk.sdkInitialize names the app. */
    static void setApplicationContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final GraphResponse response = new GraphResponse(answer());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }.start();
    }

    private JSONObject answer() {
        String prefix = "me/likes/";
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        if (accessToken == null || appContext == null || !path.startsWith(prefix)) {
            return null;
        }
        String pageId = path.substring(prefix.length());
        Set<String> likes = appContext.getSharedPreferences("facebook_standin", Context.MODE_PRIVATE)
                .getStringSet("likes", new HashSet<String>());
        try {
            JSONArray data = new JSONArray();
            if (likes.contains(pageId)) {
                data.put(new JSONObject().put("id", pageId));
            }
            return new JSONObject().put("data", data);
        } catch (JSONException e) {
            return null;
        }
    }
}
