/*
 * Stand-in for the Weibo SDK's IWeiboShareAPI; the app only declares a field of it.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
}
