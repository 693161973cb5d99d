/*
 * Stand-in for the 91 platform SDK's NdPageCallbackListener (pause and exit page callbacks); only the members the app calls.
 */
package com.nd.commplatform;

import android.app.Activity;

public class NdPageCallbackListener {

	public static abstract class OnPauseCompleteListener {

		public OnPauseCompleteListener(Activity activity) {
		}

		public abstract void onComplete();
	}

	public static abstract class OnExitCompleteListener {

		public OnExitCompleteListener(Activity activity) {
		}

		public abstract void onComplete();
	}
}
