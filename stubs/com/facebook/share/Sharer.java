/*
 * Stand-in for the Facebook SDK's Sharer (the Facebook SDK is not to be had here): the answer of a share.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
