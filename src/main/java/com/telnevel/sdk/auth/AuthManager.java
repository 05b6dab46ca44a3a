package com.telnevel.sdk.auth;

import com.telnevel.sdk.UserProfile;

/**
 * The account manager, use for get user info.
 */
public class AuthManager {

    /**
     * One static user shared by the whole process; null means signed out.
     */
    private static UserProfile currentUser;

    /**
     * Gets current user.
     *
     * @return the current user
     */
    public static UserProfile getCurrentUser() {
        return currentUser;
    }

    /**
     * Sets current user.
     *
     * @param currentUser the current user
     */
    public static void setCurrentUser(UserProfile currentUser) {
        AuthManager.currentUser = currentUser;
    }

    /**
     * Has signed in boolean.
     *
     * @return the boolean
     */
    public static boolean hasSignedIn() {
        return currentUser != null;
    }

    /**
     * Gets authable.
     *
     * @return the authable
     */
    public static Authable getAuthable() {
        // Each call returns a new instance, so no state is kept between calls.
        return new ApusAuthImpl();
    }

}
