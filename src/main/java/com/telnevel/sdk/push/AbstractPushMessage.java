/*
 * Empty base type that ImPushMessage extends to implement PushMessage.
 */
package com.telnevel.sdk.push;

public abstract class AbstractPushMessage implements PushMessage {
}
