/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer from Unity's classes.jar,
 * which is not to be had). It is a plain View the activity can show; the engine calls are kept as state,
 * and UnitySendMessage prints "object.method(message)" and keeps each message for a run to read.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** Every message sent to Unity in this process, as "object.method(message)", oldest first. */
    public static final List<String> sentMessages = new ArrayList<String>();

    private final Bundle settings = new Bundle();
    private boolean running;
    private boolean focused;
    private boolean quit;

    public UnityPlayer(ContextWrapper context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + "." + method + "(" + msg + ")";
        synchronized (sentMessages) {
            sentMessages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }

    public Bundle getSettings() {
        return settings;
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void quit() {
        running = false;
        quit = true;
    }

    public void windowFocusChanged(boolean hasFocus) {
        focused = hasFocus;
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public boolean injectEvent(InputEvent event) {
        if (quit) {
            return false;
        }
        return running && focused;
    }
}
