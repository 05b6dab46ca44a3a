/*
 * Compile-time flags: debug is off and the build is stand-alone.
 */
package com.telnevel.sdk;

public interface SdkBuildConfig {

	public static final boolean DEBUG = false;
	
	public static final boolean STAND_ALONE_BUILD = true;
}
