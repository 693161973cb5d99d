/*
 * Stand-in for the 91 platform SDK's NdToolBar (floating toolbar); only the members the app calls, no UI.
 */
package com.nd.commplatform.gc.widget;

import android.app.Activity;

public class NdToolBar {

	private boolean shown = false;

	public static NdToolBar create(Activity activity, int place) {
		return new NdToolBar();
	}

	public void show() {
		shown = true;
	}

	public void hide() {
		shown = false;
	}

	public boolean isShown() {
		return shown;
	}

	public void recycle() {
		shown = false;
	}
}
