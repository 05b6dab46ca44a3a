/*
 * Request result whose payload is read back as a UserProfile.
 */
package com.telnevel.sdk;

public class UserRequestResult extends RequestResult {
    public UserRequestResult(int errorCode, String errorMessage, String serverMessage, Object object) {
        super(errorCode, errorMessage, serverMessage, object);
    }

    /**
     * Unchecked cast: a payload of another type throws ClassCastException.
     */
    public UserProfile getUserProfile() {
        return (UserProfile)this.getObj();
    }

}
