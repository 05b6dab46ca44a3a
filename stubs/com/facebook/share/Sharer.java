/*
 * Stand-in for the Facebook SDK's Sharer (the Facebook SDK is not to be had here): the answer of a share.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
        public Result(String postId) {
        }
    }
}
