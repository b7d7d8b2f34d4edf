/*
 * Stand-in for the Tencent X5 SDK's ValueCallback, which (as in the SDK) is the system ValueCallback.
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
