/*
 * Stand-in for the 91 platform SDK's OnInitCompleteListener; only the members the app calls.
 */
package com.nd.commplatform;

public abstract class OnInitCompleteListener {

	protected abstract void onComplete(int code);

	public void destroy() {
		// 替身没有要释放的东西
	}
}
