/*
 * Builds a full-screen, translucent overlay in code that stacks the ship name, an optional image
 * from the app files directory, and the description, and closes on a tap. No layout resource is
 * used; views are added in display order.
 */
package com.zalriro.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalriro.voyage.dev91.R;

import java.io.File;

/**
 * 放大镜：显示船只名称、描述和放大的图片，点击关闭
 */
public class ShowShipMagnifierDialog extends Dialog {

	public ShowShipMagnifierDialog(Activity activity, String shipName, String shipDesc, String shipImg) {
		super(activity, R.style.Full_Dialog);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// Translucent black, so the screen beneath stays faintly visible.
		layout.setBackgroundColor(0xCC000000);
		layout.setPadding(20, 20, 20, 20);

		TextView name = new TextView(activity);
		name.setText(shipName);
		name.setTextColor(Color.WHITE);
		name.setTextSize(24);
		name.setGravity(Gravity.CENTER);
		layout.addView(name);

		// 图片在客户端文件目录下，不存在时不显示
		Bitmap bitmap = BitmapFactory.decodeFile(new File(activity.getFilesDir(), shipImg).getAbsolutePath());
		if (bitmap != null) {
			ImageView image = new ImageView(activity);
			image.setImageBitmap(bitmap);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// 占满剩余空间，图片随之放大
			layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}

		TextView desc = new TextView(activity);
		desc.setText(shipDesc);
		desc.setTextColor(Color.WHITE);
		desc.setTextSize(16);
		desc.setGravity(Gravity.CENTER);
		layout.addView(desc);

		// 点击任意处关闭
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(layout);
		// Called after setContentView so the window fills the screen instead of wrapping its
		// content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
