/*
 * Stand-in for the Play licensing library's APKExpansionPolicy (not to be had): keeps the licence answer
 * and the expansion files a licensed answer names. The stand-in licence service names none.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy implements Policy {

    private int lastResponse = NOT_LICENSED;
    private final List<String> urls = new ArrayList<String>();
    private final List<String> fileNames = new ArrayList<String>();

    public APKExpansionPolicy(Context context) {
    }

    @Override
    public void processServerResponse(int response) {
        lastResponse = response;
        if (response != LICENSED) {
            urls.clear();
            fileNames.clear();
        }
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }

    public int getExpansionURLCount() {
        return urls.size();
    }

    public String getExpansionURL(int index) {
        return urls.get(index);
    }

    public String getExpansionFileName(int index) {
        return fileNames.get(index);
    }
}
