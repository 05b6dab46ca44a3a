/*
 * Callback interface for request results that adds nothing to ICallBack.
 */
package com.telnevel.sdk;

public interface RequestCallBack<T extends RequestResult> extends ICallBack<T>  {
}
