/*
 * Draws a horizontal progress bar with a boat marker from asset images, sized to the width passed
 * in, and moves it one step per loadFile call. The constructor splits the usable track (width
 * minus 74) into bar equal steps held in singleFrame. loadFile adds one step to loading, clamps it
 * and calls postInvalidate. onDraw then lays out the background, fill, tick lines and boat from
 * loading.
 */
package com.zalriro.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GameView extends View {
	public static final String TAG = GameView.class.getSimpleName();
	
	private Bitmap bgBitmap;
	private Bitmap leftBitmap;
	private Bitmap rightBitmap;
	private Bitmap progressBitmap;
	private Bitmap boatBitmap;
	Bitmap lineBitmap;
	private Activity mcontext;
	
	private Rect src = new Rect();
	private Rect dst = new Rect();

	/**
	 * Usable track length in pixels, width minus 74; loadFile also uses it as the cap for loading.
	 */
	private int all ;
	/**
	 * Current fill position in pixels, starting at 15; it sets the x offset of the fill end, the
	 * tick lines and the boat.
	 */
	int loading = 15;
	private Paint paint;
	
	public static boolean updateSuccess = false;
	private int screenWidth;
	
	private int size;
	/**
	 * Pixels per step, from integer division so any remainder is dropped: width 720 and bar 10
	 * give all 646 and singleFrame 64.
	 */
	private int singleFrame;
	
	private int margin = 12;
	private int top = 10;
	
	public GameView(Activity context, int width,int height,int bar) {
		super(context);
		mcontext = context;
		// mcontext must be assigned before this call, since loadResource opens the assets through
		// it.
		loadResource();
		paint = new Paint();
		screenWidth = width; 
		all = screenWidth-74;
		this.size = bar;
		// With bar 0, singleFrame stays 0, so loadFile never moves the bar.
		if(bar != 0){
			singleFrame = all / bar;
		}
		Log.i("singleFrame", "singleFrame="+singleFrame);
	}
	public GameView(Context context) {
		super(context);
	}
	
	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {
		Log.i("onDraw", "onDraw...");
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);

		//背景
		//左边
		src.set(0, 0, 25, 28);
		// The background is a left cap, a one-pixel column stretched across the middle, and a
		// right cap, so it fits any width.
		dst.set(margin, top, 25, 38);
		canvas.drawBitmap(bgBitmap, src, dst, paint);
		//中间
		src.set(25, 0, 26, 28);
		dst.set(25, top, screenWidth - 37, 38);
		canvas.drawBitmap(bgBitmap, src, dst, paint);
		//右边
		src.set(95, 0, 120, 28);
		dst.set(screenWidth-37, top, screenWidth-margin, 38);
		canvas.drawBitmap(bgBitmap, src,dst, paint);
		
		//进度条
		src.set(10, 0, 11, 28);
		// The fill stretches one source column from margin+4 to loading+49, so it grows as loading
		// grows.
		dst.set(margin+4, top, loading+49, 38);
		canvas.drawBitmap(progressBitmap, src,dst, paint);
		
		// One tick line for every 18 pixels of progress: loading 64 gives n = 3 lines at x 29, 47
		// and 65.
		if(loading>=18){
			int n = loading/18;
			for(int i=0;i<n;i++){
				canvas.drawBitmap(lineBitmap, 29+i*18, 10, null);
			}
		}
		
		//进度条小船
		canvas.drawBitmap(boatBitmap, loading + 29, 0, paint);
		
		//进度条 头尾
		canvas.drawBitmap(leftBitmap, margin,top, paint);
		canvas.drawBitmap(rightBitmap, screenWidth-29,top, paint);
	}
	/**
	 * 加载资源
	 */
	private void loadResource(){
		bgBitmap=getImageFromAssetsFile(mcontext, "loading_bg.png");
		leftBitmap=getImageFromAssetsFile(mcontext, "left_loading.png");
		rightBitmap=getImageFromAssetsFile(mcontext, "right_loading.png");
		progressBitmap=getImageFromAssetsFile(mcontext, "progress.png");
		boatBitmap=getImageFromAssetsFile(mcontext, "boat.png");
		lineBitmap = getImageFromAssetsFile(mcontext, "pro_over_line.png");
	}
	
	/**
	 * Returns null when the asset cannot be opened, after printing the stack trace.
	 */
	public static Bitmap getImageFromAssetsFile(Context context,String fileName)  
    {  
        Bitmap image = null;  
        AssetManager am = context.getResources().getAssets();  
        try  
        {  
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);  
            is.close();  
        }  
        catch (IOException e)  
        {  
            e.printStackTrace();  
        }  
  
        return image;  
  
    } 
	
	public void loadFile(int current){
		// Calls with current above size are ignored.
		if(current <= size){
			loading += singleFrame;
			if(loading > all){
				loading = all;
			}
			// The second-to-last step jumps the bar to width minus 120, replacing the clamp: width
			// 720 gives 600.
			if((size -1) == current){
				loading = screenWidth-120;
			}
			 Log.i(TAG, "loading="+String.valueOf(loading));
			 // postInvalidate, unlike invalidate, may be called from any thread.
			 postInvalidate();
		}
	}
}
