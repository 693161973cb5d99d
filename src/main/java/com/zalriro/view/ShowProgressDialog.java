/*
 * A progress dialog whose loading image starts a rotating animation each time the dialog is shown.
 */
package com.zalriro.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalriro.voyage.dev91.R;

/**
 * 加载进度弹窗
 */
public class ShowProgressDialog extends Dialog {

	private Context mContext;
	private ImageView loadingImageView;

	public ShowProgressDialog(Context context) {
		super(context, R.style.progress_Dialog);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_loading);
		// Dialog.show runs onCreate on the first show, so this field is set before the animation
		// line in show() uses it.
		loadingImageView = (ImageView) findViewById(R.id.loadingImageView);
	}

	@Override
	public void show() {
		super.show();
		// 显示时开始转圈
		loadingImageView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.progress_round));
	}
}
