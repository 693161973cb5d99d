/*
 * Static helpers for sharing a screenshot: capture the window's root view as a bitmap, save it as
 * a PNG to a fixed share path, then delete the file and recycle the bitmap.
 */
package com.zalriro.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageService {

	/**
	 * 将bitmap写入到文件
	 * 
	 * @param mBitmap
	 *            待操作的bitmap
	 * @param imagePath
	 *            生成的文件路径
	 */
	public static void saveBitmapToFile(Bitmap mBitmap, String imagePath) {
		// PNG is lossless, so quality 100 does not change the output. I/O errors are only printed,
		// so callers get no sign that the save failed.
		Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
		try {
			FileOutputStream mFileOutputStream = new FileOutputStream(imagePath);
			if (mFileOutputStream != null) {
				mBitmap.compress(mCompressFormat, 100, mFileOutputStream);
				mFileOutputStream.flush();
				mFileOutputStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 截取当前屏幕的截图
	 */
	public static Bitmap takeScreenShot(Activity mContext) {
		View mView = mContext.getWindow().getDecorView().getRootView();

		// With the drawing cache enabled, getDrawingCache returns a bitmap of the whole root view,
		// held by the view's cache.
		mView.setDrawingCacheEnabled(true);
		mView.buildDrawingCache();
		return mView.getDrawingCache();
	}

	/**
	 * 获取分享图片的路径
	 */
	public static String getShareImagePath(Activity mContext) {
		String status = Environment.getExternalStorageState();
		String filepath = null;
		// Uses the external storage root when it is mounted, else the app cache directory. The
		// file name is fixed, so each share overwrites the last one.
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
			filepath += "/voyage_share.png";
			Log.i("sd", "filepath   sd=" + filepath);
		} else {
			filepath = mContext.getCacheDir().getAbsolutePath();
			filepath += "/voyage_share.png";
			Log.i("sd", "filepath   cache=" + filepath);
		}
		return filepath;
	}

	/**
	 * 移除分享的图片
	 */
	public static void clearShareImage(String path) {
		if (path == null || TextUtils.isEmpty(path)) return;
		File mFile = new File(path);
		// Only a regular file is deleted; a directory at that path is left alone.
		if (mFile.isFile() && mFile.exists()) {
			mFile.delete();
		}
	}

	/**
	 * 释放位图空间
	 */
	public static void recycle(Bitmap mBitmap) {
		// Null is ignored; once recycled, the bitmap must not be drawn again.
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}
}
