/*
 * Stand-in for the Facebook SDK's LoggingBehavior (the Facebook SDK is not to be had here).
 */
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
