/*
 * Runs the doDev91Login flow from onCreate and opens MainActivity once enterGame reports success.
 * runInBackground and loginSuccess work together: if enterGame is called while the activity is
 * stopped, it only records success. onResume then repeats the launch once the activity is back in
 * front.
 */
package com.zalriro.voyage.dev91;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zalriro.service.MainHandler;
import com.zalriro.utils.doDev91Login;

public class LoginActivity extends Activity {
	private doDev91Login mdoDev91Login;

	private MainHandler mainHandler;

	private boolean runInBackground = false;
	private boolean loginSuccess = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mdoDev91Login = new doDev91Login(this);

		mainHandler = new MainHandler(this);

		this.mdoDev91Login.doLogin();
	}

	public void showText(final String text) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(LoginActivity.this,text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("on stop", "on stop");
		runInBackground = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (runInBackground) {
			runInBackground = false;
			// Login finished while the activity was stopped; runInBackground is already cleared,
			// so enterGame now starts MainActivity.
			if (loginSuccess)
				enterGame();
		}
	}

	public void enterGame() {
		loginSuccess = true;
		if (!runInBackground) {
			Log.i("91 start","91 start to login enterGame");
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public void onExit() {
		finish();
	}
}
