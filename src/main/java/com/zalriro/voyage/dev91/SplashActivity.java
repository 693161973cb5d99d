/*
 * Runs the launch screen and decides the startup path. It sets up a transparent,
 * JavaScript-enabled WebView scaled to a 640-pixel-wide page and stores the display size in static
 * fields. With a network, a first launch copies assets on a worker thread behind a progress
 * dialog, records that in preferences, and then starts the resource check on mUpdateClientSource;
 * later launches start that check at once. Without a network, a blocking dialog closes the
 * activity. Once update files are applied, enterGame opens StartActivity, but it waits while the
 * activity is stopped, using updateFinished and runInBackground, which onStop and onResume set.
 */
package com.zalriro.voyage.dev91;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalriro.download.UpdateListenerImpl;
import com.zalriro.service.MainHandler;
import com.zalriro.utils.FileUtils;
import com.zalriro.utils.updateClientSource;
import com.zalriro.view.ShowProgressDialog;
import com.zalriro.view.UpdateApplicationDialog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class SplashActivity extends Activity {
	private WebView webView = null;

	private updateClientSource mUpdateClientSource;
	private SharedPreferences mSharedPreferences;
	/**
	 * Set by enterGame, so onResume can retry the hand-off to StartActivity that was skipped while
	 * stopped.
	 */
	private boolean updateFinished = false;
	/**
	 * The defaults of 480 by 800 hold until onCreate copies in the display metrics; being static,
	 * both values outlast this instance.
	 */
	public static int screenWidth = 480;
	public static int screenHeight = 800;
	private MainHandler mMainHandler;
	private ShowProgressDialog mShowProgressDialog;
	private UpdateApplicationDialog updateDialog;
	/**
	 * Static flag set in onStop and cleared in onResume; enterGame does not navigate while it is
	 * true.
	 */
	private static boolean runInBackground = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		webView = (WebView) findViewById(R.id.splashWebview);
		setUpWebview();
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		mSharedPreferences = getSharedPreferences("voyage", Activity.MODE_PRIVATE);

		mMainHandler = new MainHandler(this);
		mShowProgressDialog = new ShowProgressDialog(SplashActivity.this);
		mUpdateClientSource = new updateClientSource(this);
		copyFileFromAsset();
	}

	/**
	 * 检测网络是否可用
	 */
	private void copyFileFromAsset() {
		// Defaults to false, so a fresh install or cleared data takes the copy path.
		boolean isCopyed = mSharedPreferences.getBoolean("isCopyed", false);

		if (FileUtils.isNetworkConnected(SplashActivity.this)) {
			if (!isCopyed) {
				// Free space is in MB under the files directory; below 50 nothing is copied and
				// the dialog's button exits.
				if (getFileFreeSize() < 50) {
					showShortMemorydialog();
				} else {
					showProgressDialog();
					startCopyFile();
				}
			} else {
				mUpdateClientSource.downLoadmd5Resource();
			}
		} else {
			SplashActivity.super.findViewById(R.id.splashWebview).setBackgroundResource(R.drawable.page_background);
			disConnectNetDialog();
		}
	}

	public void startCopyFile() {
		new Thread(new Runnable() {
			// 线程
			@Override
			public void run() {
				try {
					String[] fileName = getAssets().list("");
					FileUtils.copy(getApplicationContext(), fileName, null);
					// Committed only after FileUtils.copy returns without an IOException, so a
					// failed copy is attempted again next time.
					mSharedPreferences.edit().putBoolean("isCopyed", true).commit();
					// Dialog and download work is posted through mMainHandler instead of running
					// on the copy thread.
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
							mUpdateClientSource.downLoadmd5Resource();
						}
					});
				} catch (IOException e) {
					// On failure the flag stays false, so the copy is retried on the next launch;
					// the failure prompt exits.
					e.printStackTrace();
					mUpdateClientSource.promptLogOut();
				}
			}
		}).start();
	}

	public void showProgressDialog() {
		// Skips show when the dialog is already visible, so calling it twice is harmless.
		if (!mShowProgressDialog.isShowing()) {
			mShowProgressDialog.show();
		}
	}

	public void hideProgressDialog() {
		if (mShowProgressDialog != null) {
			mShowProgressDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and routed to onExit, so default back handling never
		// runs.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onExit();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
		runInBackground = true;
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		// Only a return from the stopped state replays entry: if enterGame ran while stopped it
		// set updateFinished but skipped navigation, so this call navigates.
		if (runInBackground) {
			runInBackground = false;
			if (updateFinished) {
				enterGame();
			}
		}
	}

	/**
	 * 进入游戏大厅
	 */
	public synchronized void enterGame() {
		// Set before the check so that a skipped call is remembered for onResume.
		updateFinished = true;
		if (!runInBackground) {
			Intent intent = new Intent();
			intent.setClass(SplashActivity.this, StartActivity.class);
			startActivity(intent);
			// Finishing removes the splash from the back stack, so back from StartActivity does
			// not return here.
			finish();
		}
	}

	/**
	 * 点击退出
	 */
	public void onExit() {
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
			updateDialog = null;
		}

		finish();
	}

	public void exitGame() {
		finish();
	}

	/**
	 * 启动文件下载
	 * 
	 * @param updateData
	 */
	public void startToDownLoad(final Map<String, String> updateData) {
		// Skips posting once the activity is finishing; the dialog is built inside the runnable
		// posted to mMainHandler.
		if (!isFinishing()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					updateDialog = new UpdateApplicationDialog(SplashActivity.this, updateData,
							new UpdateListenerImpl(SplashActivity.this), mMainHandler);
					// An empty map still creates the dialog and stores it in updateDialog, but it
					// is never shown.
					if (updateData.size() > 0)
						updateDialog.show();
				}
			});

		}
	}

	/**
	 * 隐藏下载dialog
	 */
	public void dismissUpdateDialog() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// With no dialog stored, nothing is applied and enterGame is not reached from this
				// path.
				if (updateDialog != null) {
					updateDialog.dismiss();
					updateDialog = null;
					// The md5 and resource updates run in order on a new thread, and enterGame
					// then runs on that same thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							FileUtils.updateLocalMd5(getFilesDir(), mUpdateClientSource.curVersion);
							FileUtils.updateLocalResource(getFilesDir());
							enterGame();
						}
					}).start();
				}
			}
		});
	}

	/**
	 * webview初始化
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
	private void setUpWebview() {
		if (webView != null) {
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(false);
			webView.setInitialScale(getScale());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			webView.requestFocus();
			// Exposes this activity's annotated methods, reload and getDeviceWidth, to page script
			// under the name androidjs.
			webView.addJavascriptInterface(this, "androidjs");
		}
	}

	/**
	 * 根据640宽度计算缩放比
	 */
	private int getScale() {
		// Percent scale relative to a 640-pixel width, truncated: 1080 gives 1080/640 = 1.6875, so
		// 168; the 480 default gives 75.
		return (int) (((float) screenWidth / 640) * 100);
	}

	@JavascriptInterface
	public void reload() {
		onExit();
	}

	@Override
	public void onDestroy() {
		if (mShowProgressDialog != null) {
			mShowProgressDialog.dismiss();
		}
		mShowProgressDialog = null;
		mUpdateClientSource.setPromptShowing(true);
		super.onDestroy();
	}

	/**
	 * 获得设备宽度
	 */
	@JavascriptInterface
	public int getDeviceWidth() {
		return screenWidth;
	}

	/**
	 * 无网弹出
	 */
	public void disConnectNetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
		// The dialog cannot be cancelled, so its button, which finishes the activity, is the only
		// way out.
		builder.setMessage(getString(R.string.str_disconnect_network));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.str_sure), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * 内存过少弹出框
	 */
	private void showShortMemorydialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
		builder.setMessage(getString(R.string.str_short_available_memory));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.str_sure), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				onExit();
			}
		});
		builder.create().show();
	}

	/**
	 * 获取手机剩余空间（MB）
	 */
	public int getFileFreeSize() {
		// Returns 0 when the files directory is missing, which falls below the 50 MB threshold.
		File file = getFilesDir();
		if (file != null && file.exists()) {
			StatFs fileStats = new StatFs(file.getAbsolutePath());
			long blockSize = fileStats.getBlockSize();
			long freeBlocks = fileStats.getFreeBlocks();
			// Computed in long: 4096-byte blocks times 2,621,440 free blocks is 10,737,418,240
			// bytes, which becomes 10,485,760 KB and then 10240 MB.
			long freeSize = blockSize * freeBlocks;
			freeSize /= 1024; // KB
			return (int) freeSize / 1024; // MB
		}
		return 0;
	}

}
