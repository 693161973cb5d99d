/*
 * Once an update succeeds, closes the update dialog on the activity it was given.
 */
package com.zalriro.download;

import android.app.Activity;

import com.zalriro.voyage.dev91.MainActivity;
import com.zalriro.voyage.dev91.SplashActivity;

/**
 * 更新监听器
 */
public class UpdateListenerImpl implements UpdateListener {
    private Activity activity;

    public UpdateListenerImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpdateSuccess() {
        if (activity == null) return;
        // Only SplashActivity and MainActivity are handled; any other activity type, or null,
        // makes this a no-op.
        if (activity instanceof SplashActivity) {
            ((SplashActivity) activity).dismissUpdateDialog();
        } else if (activity instanceof MainActivity) {
            ((MainActivity) activity).dismissUpdateDialog();
        }
    }
}
