/*
 * Plays a sprite-sheet animation on a SurfaceView. The constructor splits one decoded bitmap into
 * row × columns equal frames. surfaceCreated starts a worker thread whose loop draws the current
 * frame and then advances the counter. surfaceDestroyed clears flag so that loop exits.
 */
package com.zalriro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 自定义SurfaceView显示动画
 * 
 */
public class AnimationSurfaceView extends SurfaceView implements SurfaceHolder.Callback,Runnable {

	private static final String TAG = AnimationSurfaceView.class.getSimpleName();
	// 加入flag
	private boolean flag = true;
	// 声明SurfaceHolder
	private SurfaceHolder surfaceHolder;
	// 声明画布
	private Canvas canvas;
	// 声明具体逻辑的线程
	private Thread thread;
	// 声明画笔
	private Paint paint;
	// 声明一个图片
	private Bitmap sprite; 
	// 每一帧的宽和高
	private int frameWidth, frameHeight;
	private int row; // 图片的行数
	private int columns; // 图片的列数
	private int currentFrame; // 当前帧
	private int spriteX, spriteY; // 坐标值
	
	public AnimationSurfaceView(Context context,int id,int row,int columns) {
		super(context);
		sprite = BitmapFactory.decodeResource(context.getResources(), id);
		// Integer division drops leftover pixels; a 130-pixel-wide sheet with 4 columns gives
		// 32-pixel frames.
		frameWidth = sprite.getWidth()/columns; // 每一帧的宽度
		frameHeight = sprite.getHeight() / row; // 每一帧的高度
		this.columns =sprite.getWidth() / frameWidth; // 获取图片列数
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		paint = new Paint();
		paint.setColor(Color.WHITE);
		this.setFocusable(true);
		this.row = row;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Reset because surfaceDestroyed set it to false; each new surface gets a fresh thread.
		flag = true; // 重建 Surface 时接着画
		thread = new Thread(this);
		thread.start(); //开启线程
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		flag = false;
	}
	
	public void drawView() {
		// lockCanvas can return null when no surface is ready; the frame is then not drawn, but
		// logic still advances it.
		canvas = surfaceHolder.lockCanvas();
		if(canvas != null) {
			canvas.drawColor(Color.WHITE);
			drawFrame(currentFrame, canvas, paint);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void run() {
		while(flag) {
			long start = System.currentTimeMillis();// 统计开始事件
			drawView();
			logic();
			long end = System.currentTimeMillis();
			// A pass under 50 ms sleeps a fixed 300 ms, so frames change about every 300 ms; a
			// slower pass loops again at once.
			if(end - start < 50) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 处理逻辑
	 */
	private void logic() {
		currentFrame++;
		// Wraps after the last cell; with 2 rows and 4 columns the counter runs 0 through 7.
		if(currentFrame >= columns*row) {
			currentFrame = 0;
		}
	}

	/**
	 * 绘制某一帧
	 * @param currentFrame 当前帧
	 * @param canvas
	 * @param paint
	 */
	public void drawFrame(int currentFrame, Canvas canvas, Paint paint) {
		// Frames are numbered row by row: with 4 columns and 32-pixel frames, frame 5 sits at x 32
		// in the second row.
		int currentFrameX = (currentFrame % columns) * frameWidth;
		int currentFrameY = (currentFrame / columns) * frameHeight;
		// 保存画布
		canvas.save();
		// 裁剪画布
		canvas.clipRect(spriteX, spriteY, spriteX + frameWidth, spriteY + frameHeight);
		canvas.drawBitmap(sprite, spriteX - currentFrameX, spriteY - currentFrameY, paint);
		// 恢复画布
		canvas.restore();
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
