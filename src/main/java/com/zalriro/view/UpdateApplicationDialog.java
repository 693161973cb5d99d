/*
 * Shows an update dialog that downloads a set of resource files, checks each one against its
 * expected MD5 and reports progress. onCreate builds a GameView bar and a percentage TextView,
 * then starts a background thread running downloadResource. That method saves every entry of paths
 * into a matching directory under the app's files directory. Entries that fail are gathered in
 * failPaths and handed to reDownLoad, which retries them in passes. Once ten passes are used up,
 * onUpdateSuccess is skipped. The Back key is routed to the host activity's onExit.
 */
package com.zalriro.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalriro.download.DownloadListener;
import com.zalriro.download.FileDownloader;
import com.zalriro.download.GameView;
import com.zalriro.download.UpdateListener;
import com.zalriro.service.MainHandler;
import com.zalriro.utils.MD5Utils;
import com.zalriro.utils.updateClientSource;
import com.zalriro.voyage.dev91.MainActivity;
import com.zalriro.voyage.dev91.R;
import com.zalriro.voyage.dev91.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 更新资源弹窗
 * 
 */
public class UpdateApplicationDialog extends Dialog {

	public static final String TAG = UpdateApplicationDialog.class.getSimpleName();
	private Activity mContext;
	private FileDownloader mFileDownloader;
	private UpdateListener mUpdateListener;
	/**
	 * Maps a server-relative file path, which must contain a '/', to its expected MD5 string.
	 */
	private Map<String, String> paths;
	private GameView view;
	/**
	 * Counts verified files across the first pass and all retries; it is capped at paths.size(),
	 * so the percentage never passes 100.
	 */
	private int loadedCount = 0;
	private int screenWidth;
	private int screenHeight;
	public String progress = "正在更新中...0%";
	public TextView text;
	// 重复下载独立出来的变量
	private Map<String, String> failPaths; // 下载失败的临时目录
	private Map<String, String> addfailPaths; // 重新下载成功的地址
	/**
	 * Number of retry passes made; ten passes trigger the log-out prompt and stop the success
	 * callback.
	 */
	private int retryCount = 0;
	private MainHandler mainhandler;
	private updateClientSource mUpdateClientSource;

	public UpdateApplicationDialog(Activity context, Map<String, String> path,
			UpdateListener updateListener, MainHandler mainHandler) {
		super(context, R.style.update_Dialog);
		this.mContext = context;
		this.paths = path;
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		this.mUpdateListener = updateListener;
		failPaths = new HashMap<String, String>();
		addfailPaths = new HashMap<String, String>();
		this.mainhandler = mainHandler;
		this.mUpdateClientSource = new updateClientSource(mContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("screenHeight", "screenHeight=" + String.valueOf(screenHeight));
		view = new GameView(mContext, screenWidth,screenHeight,paths.size());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth,200);
		params.setMargins(0, screenHeight/25, 0, 0);
		view.setLayoutParams(params);
		setContentView(R.layout.update_dialog);
		text = (TextView) findViewById(R.id.text);
		TextPaint tp = text.getPaint();  
		// The padding places the text about a third in from the left and near the vertical middle;
		// the text size scales with width, for example 27 on a 1080-pixel-wide screen.
		text.setPadding(screenWidth/3, screenHeight/2-100, 0, 0);
		text.setText(progress);
		text.setTextSize(screenWidth / 40); 
		text.setTextColor(Color.BLACK); 
		tp.setFakeBoldText(true);  
		
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear);
		linearLayout.addView(view);
		// 进度视图和文字就绪后再开始下载
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadResource();
			}
		}).start();
	}

	/**
	 * Resolves filePath under getFilesDir and creates it if needed. Returns null when the
	 * canonical path leaves that base, as a '..' path would, or when it cannot be resolved;
	 * callers then skip that entry.
	 */
	private String createDirectory(String filePath) {
		File base = mContext.getFilesDir();
		File file = new File(base + filePath);
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = file.getCanonicalPath();
			if (!targetPath.equals(basePath)
					&& !targetPath.startsWith(basePath + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 下载资源
	 */
	public void downloadResource() {
		Log.i(TAG, "path.size=" + paths.size());
		for (final Map.Entry<String, String> oldEntry : paths.entrySet()) {
			// A key without '/' ends the whole method at once, so neither retries nor
			// onUpdateSuccess follow.
			if (!oldEntry.getKey().contains("/")) {
				return;
			} 
			String downloadUrl = "http://updates.example" + oldEntry.getKey();
			// The directory part of the key, for example '/res/img' for '/res/img/a.png'; the file
			// is saved there.
			String directory = oldEntry.getKey().substring(0,oldEntry.getKey().lastIndexOf("/"));
			final String dir = createDirectory(directory);
			if (dir == null) {
				continue;
			}
			 
			try {
				mFileDownloader = new FileDownloader(downloadUrl, new File(dir));
				mFileDownloader.download(new DownloadListener() {
					@Override
					public void onSuccess(String savePath, int length) {
						try { 
							String downloadMd5 = MD5Utils
									.fileMD5(savePath);
							if (downloadMd5.equals(oldEntry.getValue())) {
								Log.i("success", "successdown=" + dir);
								// The guard keeps the counter at most paths.size(); with 4 files,
								// the third verified one shows 75%.
								if (loadedCount < paths.size()) {
									loadedCount++;
									view.loadFile(loadedCount); 
									progress = "正在更新中..." + String.valueOf((int) (loadedCount * 100f / paths .size())) + "%";
									// The TextView is updated through mainhandler rather than
									// directly from the download callback's thread.
									mainhandler.post(new Runnable() {
										@Override
										public void run() {
											text.setText(progress);
										}
									});
								}
							} else {
								// A checksum mismatch records the entry for retry; the map holds
								// one entry per key.
								if (!failPaths.containsKey(oldEntry.getKey())) {
									failPaths.put(oldEntry.getKey(),
											oldEntry.getValue());
								}// 记录下载失败的地址
								Log.i("md5equals", "md5!=downloadMd5="
										+ downloadMd5);
								Log.i("md5equals", "md5!=localmd5="
										+ oldEntry.getValue());
							}
						} catch (IOException e) {
							e.printStackTrace();
							failPaths.put(oldEntry.getKey(), oldEntry.getValue()); // 读不出校验值也算失败
						};
					}
					@Override
					public void onFailure(String msg) {
						if (!failPaths.containsKey(oldEntry.getKey())) {
							failPaths.put(oldEntry.getKey(),
									oldEntry.getValue());
						}// 记录下载失败的地址
					}
				});
			}catch (Exception e) {
				e.printStackTrace();
				failPaths.put(oldEntry.getKey(), oldEntry.getValue()); // 记录下载失败的地址
			}
		}
	
		// failPaths is read after the loop, so it holds the failures recorded by the time every
		// download call has returned.
		if(failPaths.size()>0){
			reDownLoad(failPaths,failPaths.size());
			// 重试10次仍失败：已提示退出，不再进入游戏
			if (retryCount > 9) {
				return;
			}
		} 
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached after a clean first pass, or after retries that finish within ten passes.
		mUpdateListener.onUpdateSuccess(); 
	}
   
	/**
	 * 失败后重发(num最大10次)
	 * @param path
	 */
	public void reDownLoad(final Map<String, String> path, final int paths_size) {
		// Each pass retries every entry in path, which on the first call is failPaths itself.
		// Successes are added to addfailPaths and counted toward progress. Failures and checksum
		// mismatches stay in path for the next pass.
		Log.i("ii", "ii=" + String.valueOf(retryCount));
		Log.i("errorMd5Paths", "errorMd5Paths.size=" + String.valueOf(path.size()));
		for (final Map.Entry<String, String> oldEntry : path.entrySet()) {
			if (!oldEntry.getKey().contains("/")) { 
				return;
			}
			String downloadUrl = "http://updates.example" + oldEntry.getKey();
			String directory = oldEntry.getKey().substring(0, oldEntry.getKey().lastIndexOf("/"));
			final String dir = createDirectory(directory);
			if (dir == null) {
				continue;
			}

			try {
				mFileDownloader = new FileDownloader(downloadUrl, new File(dir));
				mFileDownloader.download(new DownloadListener() {
					@Override
					public void onSuccess(String savePath, int length) {
						try {
							String downloadMd5 = MD5Utils.fileMD5(savePath);
							if (downloadMd5.equals(oldEntry.getValue())) {
								// Same cap as in the first pass, so retries cannot push progress
								// beyond 100%.
								if (loadedCount < paths.size()) {
									loadedCount++;
									// addfailPaths collects successes across all passes and is
									// never cleared, so its size can be compared with the original
									// failure count.
									if (!addfailPaths.containsKey(oldEntry .getKey())) {
										addfailPaths.put(oldEntry.getKey(), oldEntry.getValue());
									}
									view.loadFile(loadedCount);

									progress = "正在更新中..." + String.valueOf((int) (loadedCount * 100f / paths .size())) + "%";
									mainhandler.post(new Runnable() {
										@Override
										public void run() {
											text.setText(progress);
										}
									});
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(String msg) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The pass is counted before the limit check; the tenth pass makes retryCount 10.
		retryCount = retryCount + 1;
		// Example: with 3 failed files and 2 fixed this pass, 2 < 3, so those 2 are removed from
		// path and the remaining one is retried in a recursive call.
		if (addfailPaths.size() < paths_size) {
			// 进行第二次更新 每次更新后清除加载失败的临时资源地址，设置重复次数达到10（设定）次不在效重复访问。
			if (retryCount > 9) {
				// After ten passes the user is prompted to log out and no further pass runs;
				// downloadResource then sees retryCount > 9 and skips onUpdateSuccess.
				mUpdateClientSource.promptLogOut();
			} else {
				// 更新的path资源
				if (addfailPaths.size() > 0) {
					for (Map.Entry<String, String> oldEntry : addfailPaths.entrySet()) {
						if (path.containsKey(oldEntry.getKey())) {
							path.remove(oldEntry.getKey());
						}
					}
				}
				reDownLoad(path, paths_size);
			}
		}
	}
    /**
     * 取消资源下载
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed and passed to the host activity's onExit, whether it is a
		// SplashActivity or a MainActivity; other keys keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mContext instanceof SplashActivity){
				((SplashActivity) mContext).onExit();
			} else if(mContext instanceof MainActivity){
				((MainActivity) mContext).onExit();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
