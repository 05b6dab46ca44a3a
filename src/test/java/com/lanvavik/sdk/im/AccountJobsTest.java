package com.lanvavik.sdk.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.user.UserApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        SdkManager.init(app, TestConfig.INSTANCE);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void registerThroughApi() throws Exception {
        final AtomicReference<Object> out = new AtomicReference<Object>();
        new UserApi(app).registerViaApus("aid", "cid", "game", "1", "u" + System.nanoTime(), "secret1", "secret1", "Nick",
                new UserApi.ApusRegisterResponseWrapper(app) {
                    @Override
                    public void onResponseSuccess(int state, String message, ApusAccountManager.Account account, JSONObject jsonData, Bundle extraBundle) {
                        out.set(account);
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        out.set(e);
                    }
                });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return out.get() != null;
            }
        });
        assertTrue(String.valueOf(out.get()), out.get() instanceof ApusAccountManager.Account);
    }
}
