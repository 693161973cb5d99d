/*
 * Draws an animated loading bar in which a ship image slides right across a stretched background.
 * A worker thread started in the constructor bumps shipMobile about every 100 ms and requests a
 * redraw. onDraw then rebuilds the whole bar from the asset bitmaps. The constructor casts its
 * Context to Activity to read the screen width, so it needs an Activity.
 */
package com.zalriro.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class LoadingView extends View implements Runnable {
	private boolean flag = true;
	private int shipMobile = 0;
	private int margin = 12;
	private int width;
	private Thread thread;
	Bitmap bgBitmap;
	Bitmap leftBitmap;
	Bitmap rightBitmap;
	Bitmap lineBitmap;
	Bitmap seawaterBitmap;

	public LoadingView(Context context) {

		super(context);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		
		bgBitmap = getImageFromAssetsFile("progress_bar_bg.png");
		leftBitmap = getImageFromAssetsFile("pro_left.png");
		rightBitmap = getImageFromAssetsFile("pro_right.png");
		lineBitmap = getImageFromAssetsFile("pro_over_line.png");
		seawaterBitmap = getImageFromAssetsFile("pro_over.png");
		thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawView(canvas);
	}
	public void drawView(Canvas canvas) {

		Rect src = new Rect();
		Rect dst = new Rect();
		src.left = 0;
		src.top = 0;
		// The background is drawn in three slices: the left cap from source x 0–25, a 1-pixel
		// column at x 25 stretched to width - 37, and the right cap from source x 95–120.
		src.right = 25;
		src.bottom = 28;
		dst.left = margin;
		dst.top = 10;
		dst.right = 25;
		dst.bottom = 38;
		canvas.drawBitmap(bgBitmap, src, dst, null);

		Rect src1 = new Rect();
		Rect dst1 = new Rect();
		src1.left = 25;
		src1.top = 0;
		src1.right = 26;
		src1.bottom = 28;
		dst1.left = 25;
		dst1.top = 10;
		dst1.right = width - 37;
		dst1.bottom = 38;
		canvas.drawBitmap(bgBitmap, src1, dst1, null);

		Rect src2 = new Rect();
		Rect dst2 = new Rect();
		src2.left = 95;
		src2.top = 0;
		src2.right = 120;
		src2.bottom = 28;
		dst2.left = width - 37;
		dst2.top = 10;
		dst2.right = width - margin;
		dst2.bottom = 38;
		canvas.drawBitmap(bgBitmap, src2, dst2, null);

		Rect src3 = new Rect();
		Rect dst3 = new Rect();
		src3.left = 10;
		src3.top = 0;
		src3.right = 11;
		src3.bottom = 28;
		dst3.left = margin + 4;
		dst3.top = 10;
		// The fill is one 1-pixel column of the water image stretched from margin + 4 to just past
		// the ship, so it grows with shipMobile.
		dst3.right = shipMobile + 49;
		dst3.bottom = 38;
		if(shipMobile >= 18){
			// One separator line is drawn per full 18 pixels travelled; at shipMobile 40, two
			// lines are drawn, at x 29 and x 47.
			int count = shipMobile / 18;
			for (int i = 0; i < count; i++) {
				canvas.drawBitmap(lineBitmap, 29 + i * 18, 10, null);
			}
		}
		canvas.drawBitmap(seawaterBitmap, src3, dst3, null);
		Bitmap shipBitmap = getImageFromAssetsFile("load_ship.png");
		canvas.drawBitmap(shipBitmap, 29 + shipMobile, 0, null);

		// The end caps are drawn last so they cover the ends of the fill.
		canvas.drawBitmap(leftBitmap, margin, 10, null);
		canvas.drawBitmap(rightBitmap, width - 29, 10, null);

	}

	@Override
	public void run() {
		while (flag) {
			long start = System.currentTimeMillis();// 统计开始事件
			shipMobile++;
			// postInvalidate is used because this loop runs off the UI thread; onDraw then reads
			// the new shipMobile.
			this.postInvalidate();
			// The animation stops once the ship has moved width - 100 pixels, for example 980
			// steps on a 1080-pixel-wide screen.
			if (shipMobile >= width - 100) {
				flag = false;
			}
			long end = System.currentTimeMillis();
			if (end - start < 60) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Returns null when the asset cannot be opened or read.
	 */
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
}
