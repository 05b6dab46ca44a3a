/*
 * Holds a token string with the app and user ids it was built for; only the expiry can change
 * after construction, through setExpiration.
 */
package com.telnevel.sdk;

import java.io.Serializable;
import java.util.Date;

/**
 * A token issued to a user of an app, with its expiry.
 */
public class AccessToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String token;
    private final String appId;
    private final String userId;
    /**
     * The constructor leaves this unset, so getExpiration returns null until setExpiration is
     * called.
     */
    private Date expiration;

    public AccessToken(String token, String appId, String userId) {
        this.token = token;
        this.appId = appId;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }
}
