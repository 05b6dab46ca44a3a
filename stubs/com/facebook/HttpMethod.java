/*
 * Stand-in for the Facebook SDK's HttpMethod (the Facebook SDK is not to be had here).
 */
package com.facebook;

public enum HttpMethod {
    GET
}
