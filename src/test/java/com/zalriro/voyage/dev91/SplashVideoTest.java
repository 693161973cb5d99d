package com.zalriro.voyage.dev91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 1. 启动视频 */
@RunWith(RobolectricTestRunner.class)
public class SplashVideoTest {

	@Test
	public void videoEndOpensSplashOnceAndBackIsSwallowed() {
		AnimationActivity activity = Robolectric.buildActivity(AnimationActivity.class).setup().get();
		VideoView video = activity.findViewById(R.id.videoview);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.animation));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		shadowOf(video).getOnCompletionListener().onCompletion(null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void playbackErrorAlsoOpensSplash() {
		AnimationActivity activity = Robolectric.buildActivity(AnimationActivity.class).setup().get();
		assertTrue(activity.onError(null, 1, 0));
		assertEquals(SplashActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
