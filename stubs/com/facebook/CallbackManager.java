/*
 * Stand-in for the Facebook SDK's CallbackManager (the Facebook SDK is not to be had here): routes
 * an activity result to the callback registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    final class Impl implements CallbackManager {
        public interface Callback {
            boolean onActivityResult(int resultCode, Intent data);
        }

        private final Map<Integer, Callback> mCallbacks = new HashMap<Integer, Callback>();

        public void registerCallback(int requestCode, Callback callback) {
            mCallbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = mCallbacks.get(requestCode);
            return callback != null && callback.onActivityResult(resultCode, data);
        }
    }
}
