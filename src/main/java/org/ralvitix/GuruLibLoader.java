/*
 * Keeps one process-wide loader that holds the validated configuration and, once set, the
 * operator. loadGuruLib must run first, getInstance throws until it has, and initGuruLibOperator
 * may then be called once on that instance.
 */
package org.ralvitix;

import android.util.Log;

import org.ralvitix.core.GuruLibOperator;

/**
 * GuruLib加载类
 */
public class GuruLibLoader {

    private static final String TAG = "Guru.LibLoader";
    private static final boolean bDebug = true;

    public final GuruLibConfigParam mGuruLibConfigParam;
    private static GuruLibLoader instance = null;
    public GuruLibOperator mGuruLibOperator;

    private GuruLibLoader(GuruLibConfigParam configParam) {
        if (bDebug) {
            Log.i(TAG, "GuruLibLoader init param=" + configParam);
        }
        mGuruLibConfigParam = configParam;
        mGuruLibOperator = null;
    }

    /**
     * Validates the config before storing it. A call after loading throws, and a concurrent second
     * caller that got past the first check finds the instance set inside the lock and returns
     * without replacing it.
     */
    public static void loadGuruLib(GuruLibConfigParam configParam) {
        if (instance != null) {
            throw new RuntimeException("Only allowed to call again!");
        }
        synchronized (GuruLibLoader.class) {
            if (instance == null) {
                configParam.checkParamInitSuccess();
                instance = new GuruLibLoader(configParam);
            }
        }
    }

    public static GuruLibLoader getInstance() {
        if (instance == null) {
            throw new RuntimeException("not init GuruLib.Please check call loadGuruLib() method");
        }
        return instance;
    }

    /**
     * A second call throws, even when it passes the same operator.
     */
    public void initGuruLibOperator(GuruLibOperator operator) {
        if (mGuruLibOperator != null) {
            throw new RuntimeException("Initialization allows only once.");
        }
        mGuruLibOperator = operator;
    }

}
