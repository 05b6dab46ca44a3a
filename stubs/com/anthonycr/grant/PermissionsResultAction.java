/*
 * Stand-in for com.anthonycr.grant.PermissionsResultAction of the Grant permission library (a JCenter
 * artifact that Maven Central does not serve): the callback a permission request reports to.
 */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    /** Called once every permission asked for is granted. */
    public abstract void onGranted();

    /** Called with the first permission the user denied. */
    public abstract void onDenied(String permission);
}
