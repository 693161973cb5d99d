/*
 * Plays a video bundled as a raw resource as an intro, then hands off to SplashActivity. onCreate
 * calls startAnimation, which points the VideoView at the resource URI, hides its MediaController
 * and registers this activity for completion and error callbacks. Either callback leads to
 * enterGame, which starts SplashActivity and finishes. onPause and onResume share
 * mPositionWhenPaused so playback continues where it stopped, and the back key is consumed so the
 * intro cannot be left that way.
 */
package com.zalriro.voyage.dev91;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.MediaController;
import android.widget.VideoView;

public class AnimationActivity extends Activity implements
		OnErrorListener, OnCompletionListener , OnClickListener
{

	private MediaController mMediaController;
	private VideoView mVideoView;
	private Uri mUri;
	/**
	 * -1 means no saved position; onResume seeks only when the value is zero or more.
	 */
	private int mPositionWhenPaused = -1;
	/**
	 * Set by enterGame so that a completion arriving after the handoff does not launch
	 * SplashActivity a second time.
	 */
	private boolean intoSplash=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animation);
		startAnimation();
		
	}
    public void startAnimation(){
    	Log.i("splash","start Animation");
    	try
		{
			mVideoView = (VideoView) findViewById(R.id.videoview);
			String uristring = "android.resource://" + getPackageName() + "/"
					+ R.raw.animation;
			mUri = Uri.parse(uristring);
			mMediaController = new MediaController(this);
			// The controller is attached but hidden, so no playback controls are shown over the
			// intro.
			mMediaController.setVisibility(View.GONE);
			mVideoView.setMediaController(mMediaController);
			mVideoView.setVideoURI(mUri);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.start();
			
		} catch (Exception e)
		{
			// A failure here is only logged, and the activity stays on the layout without moving
			// on.
			e.printStackTrace();
		}
    }
	@Override
	public void onPause()
	{

		if (mVideoView != null)
		{
			mPositionWhenPaused = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{

		if (mVideoView != null && mPositionWhenPaused >= 0)
		{
			mVideoView.seekTo(mPositionWhenPaused);
			// Reset so that a later resume without a new pause does not seek back again.
			mPositionWhenPaused = -1;
			mVideoView.start();
		}
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("splash","start splash1111111");
		if(!intoSplash){
			enterGame();
		}
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		enterGame();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	 
	public void enterGame(){
		intoSplash = true;
    	      Intent intent = new Intent();
    	      intent.setClass(this, SplashActivity.class);
    	      
    	      startActivity(intent);
    	      finish();
    }
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// Returning true without calling super swallows the back key during the intro.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);

	}
}
