package com.telnevel.sdk;

/**
 * T is the request result type; U carries whatever extra data the caller attaches to the
 * completion.
 */
public interface OnCompletedListener<T extends RequestResult, U> {
    /**
     * Called when a request has completed, with its result and any accompanying data.
     */
      void onCompleted(T result, U data);
}
