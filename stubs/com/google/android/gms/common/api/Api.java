/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (not to be had): names a
 * service that a GoogleApiClient connects to.
 */
package com.google.android.gms.common.api;

public final class Api {

    final String name;

    public Api(String name) {
        this.name = name;
    }
}
