/*
 * Stand-in for the Play licensing library's com.google.android.vending.licensing.Policy (not to be had):
 * what a licence check's answer is kept in.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;

    void processServerResponse(int response);

    boolean allowAccess();
}
