/*
 * Checks for updated resources in a chain of steps. downLoadmd5Resource fetches resource.md5,
 * updateClientResource compares it with the current or locally recorded hash, and
 * downLoadResourceDat fetches the resource.dat manifest. checkFileAndUpdate then compares that
 * manifest with local_resource.dat and hands the changed entries to the activity's
 * startToDownLoad, or the chain ends in updateCilentFinished. Each download races a 30-second
 * Timer: loadingMd5 and loadingDat mark a completed download, md5OutTime and datOutTime mark an
 * expired timer, and the checks on promptShowing stop later failures from raising a second exit
 * prompt.
 */
package com.zalriro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalriro.download.DownloadListener;
import com.zalriro.download.FileDownloader;
import com.zalriro.service.MainHandler;
import com.zalriro.view.UpdateApplicationDialog;
import com.zalriro.voyage.dev91.MainActivity;
import com.zalriro.voyage.dev91.R;
import com.zalriro.voyage.dev91.SplashActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class updateClientSource {

	private Activity mActivity;
	private MainHandler mainHandler;
	private String last_md5;
	/**
	 * The hash accepted by the last updateClientResource call; while it is empty, the hash stored
	 * in local_resource.md5 is used for the comparison instead.
	 */
	public String curVersion;
	private UpdateApplicationDialog updateDialog;
	private Timer progressTimer;
	private boolean loadingMd5 = false, loadingDat = false;
	private String errorMsg;
	private boolean promptShowing = false;
	private boolean md5OutTime = false, datOutTime = false;
	
	public updateClientSource(Activity activity) {
		this.mActivity = activity;
		mainHandler = new MainHandler(mActivity);
		errorMsg = mActivity.getString(R.string.str_update_client_failure);
	}
	
	/** 第一步：检测资源版本号（resource.md5） */
	public void downLoadmd5Resource() {
		progressTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// This runs on the Timer's thread. Setting md5OutTime before prompting makes a
				// download that finishes late do nothing in onSuccess.
				if(!loadingMd5 && !promptShowing){
					md5OutTime = true;
					promptLogOut();
				}
			}
		};
		progressTimer.schedule(timerTask, 30000); // 先排好超时，下载成功时才能取消
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					FileDownloader dw = new FileDownloader("http://update.example/assets/android/resource.md5", mActivity.getFilesDir());
					dw.download(new DownloadListener() {
						
						@Override
						public void onSuccess(String path,int fileLength) {
							if(!md5OutTime){
								// If the file length differs from the size the downloader reports,
								// the file counts as incomplete and the exit prompt is shown.
								if(FileUtils.getFileLength(path) == fileLength){
									Log.i("md5", "dl md5 success");
		                       	   	last_md5 = FileUtils.readFromFileDir(mActivity.getFilesDir(), "resource.md5");
		                       	   	loadingMd5 = true;
		                       	   	// The timer is cancelled before the chain continues, so this
		                       	   	// timeout cannot fire during later steps; the next download
		                       	   	// schedules its own timer on a new Timer.
		                       	   	progressTimer.cancel();
		                       	   	updateClientResource(last_md5);
		                       	   	
		                          } else {
		                        	  if(!loadingMd5 && !promptShowing)
		                        		  promptLogOut();
		                          }
							}
						}

						@Override
						public void onFailure(String error) {
							if(!loadingMd5 && !promptShowing)
								promptLogOut();
						}
						
					});
				} catch(Exception ex){
					if(!loadingMd5 && !promptShowing)
						promptLogOut();
					ex.printStackTrace();
				}
			}
		}).start();
	}
	
	public void promptLogOut(){
		// promptShowing is set before posting so other failure callbacks see it and stop. The
		// dialog is built on mainHandler because callers run on download or timer threads. It can
		// only be closed with OK, which exits through onExitGame.
		promptShowing = true;
		if(updateDialog != null && updateDialog.isShowing()){
			updateDialog.dismiss();
		}
		
		updateDialog = null;
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(mActivity)
				.setTitle(R.string.str_prompt)
				.setMessage(errorMsg)
				.setCancelable(false)
				.setPositiveButton(R.string.str_sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						onExitGame();
					}
				}).show();
			}
		});
	}
	
	/** 第二步：更新资源文件 */
	public void updateClientResource(String version){
		// Nothing happens for an empty version. Example: curVersion is empty, local_resource.md5
		// holds "v1" and the server sends "v2", so curVersion becomes "v2" and resource.dat is
		// downloaded; if both were "v1", the update finishes at once. A missing local file reads
		// as null, which never matches, so it also leads to a download.
		if(!TextUtils.isEmpty(version)){
			if (TextUtils.isEmpty(curVersion)) {
				if(!version.equals(FileUtils.readFromFileDir(mActivity.getFilesDir(), "local_resource.md5"))){
					curVersion = version;
                	downLoadResourceDat();
				} else
					updateCilentFinished();
			} else if(!version.equals(curVersion)){
				curVersion = version;
            	downLoadResourceDat();
			} else
				updateCilentFinished();
		}
	}
	
	/** 第三步：下载资源版本文件（resource.dat）*/
	public void downLoadResourceDat() {
		progressTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				if(!loadingDat && !promptShowing) {
					datOutTime = true;
					promptLogOut();
				}
			}
		};
		progressTimer.schedule(timerTask, 30000); // 先排好超时，下载成功时才能取消
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					FileDownloader dw = new FileDownloader("http://update.example/assets/android/resource.dat", mActivity.getFilesDir());
					dw.download(new DownloadListener() {

						@Override
						public void onSuccess(String path,
								int fileLength) {
							if(!datOutTime){
                            	 if(FileUtils.getFileLength(path) == fileLength){
                            		 loadingDat = true;
                            		 progressTimer.cancel();
                            		 checkFileAndUpdate();
                            	 } else {
                            		 if(!loadingDat && !promptShowing)
                            			 promptLogOut();
                            	 }
							}
						}

						@Override
						public void onFailure(String error) {
							if(!loadingDat && !promptShowing)
								promptLogOut();
						}
						
					});
				} catch(Exception ex){
					if(!loadingDat && !promptShowing)
						promptLogOut();
					ex.printStackTrace();
				}
			}
		}).start();
	}
	
	/** 第四步：检测资源文件版本（resource.dat）*/
	public void checkFileAndUpdate() {
		// local_resource.dat holds the recorded manifest and resource.dat the downloaded one; both
		// are parsed as "name:hash;" maps.
		String localResource = FileUtils.readFromFileDir(mActivity.getFilesDir().getAbsoluteFile(), "local_resource.dat");
		Map<String, String> localData = FileUtils.stringToMap(localResource); //本机资源
		final Map<String, String> updateData = new HashMap<String, String>();//不匹配资源
		Map<String, String> addData = new HashMap<String, String>();   //新增资源
		Map<String, String> downLoadMap = FileUtils.stringToMap(FileUtils.readFromFileDir(mActivity.getFilesDir().getAbsoluteFile(), "resource.dat"));
        
		// A key found in both manifests with a different value counts as changed, and the
		// downloaded value is kept.
		for(Map.Entry<String, String> oldEntry : localData.entrySet()){
			for(Map.Entry<String, String> newEntry : downLoadMap.entrySet()){
				if(oldEntry.getKey().equals(newEntry.getKey())){
					if(!oldEntry.getValue().equals(newEntry.getValue()))
						updateData.put(newEntry.getKey(), newEntry.getValue());
				}
			}
		}
		
		// Keys found only in the downloaded manifest are added, and keys found only locally are
		// not reported. Example: local {a=1, b=2} and downloaded {a=1, b=3, c=4} give updateData
		// {b=3, c=4}.
		for(Map.Entry<String, String> newEntry : downLoadMap.entrySet()){
			if(!localData.containsKey(newEntry.getKey())){
				addData.put(newEntry.getKey(), newEntry.getValue());
				Log.i("add", "new add="+ newEntry.getKey());
			}
		}
		
		for(Map.Entry<String, String> entry : addData.entrySet()){
			updateData.put(entry.getKey(), entry.getValue());
		}
		
		if(updateData.size() > 0){
			// On WiFi the download starts without asking. Otherwise the user must confirm in a
			// dialog, which is posted through mainHandler because this method runs on whatever
			// thread the download callback uses.
			if(FileUtils.isWifiEnvirment(mActivity)){
				startToUpdate(updateData); //开始更新客户端资源
			} else{
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						showContinueDialog(updateData);
					}
				});
			}
		} else {
			// No changed or new entries means the local resources already match the manifest.
			updateCilentFinished();
		}
	}
	
	private void startToUpdate(Map<String, String> updateData){
		// Only SplashActivity and MainActivity receive the map; any other activity type gets
		// nothing.
		if(mActivity instanceof SplashActivity)
			((SplashActivity)mActivity).startToDownLoad(updateData);
		else if(mActivity instanceof MainActivity)
			((MainActivity)mActivity).startToDownLoad(updateData); 
	}
	
	public void showContinueDialog(final Map<String, String> updateData) {
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.str_prompt)
		.setMessage(R.string.str_wifimsg)
		.setCancelable(false)
		.setPositiveButton(R.string.str_continue_download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startToUpdate(updateData);
				dialog.cancel();
			}
		})
		.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			// Declining the download exits the game instead of continuing with the old resources.
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				onExitGame();
			}
		}).show();
	}
	
	public void onExitGame() {
		if(mActivity instanceof SplashActivity)
			((SplashActivity)mActivity).onExit();
		else if(mActivity instanceof MainActivity)
			((MainActivity)mActivity).onExit(); 
	}
	
	/** 第五步：客户端更新完毕*/
	public void updateCilentFinished() {
		// Only SplashActivity goes on into the game; for MainActivity the chain ends here with no
		// further call.
		if(mActivity instanceof SplashActivity)
			((SplashActivity)mActivity).enterGame();
	}

	public boolean isPromptShowing() {
		return promptShowing;
	}

	/**
	 * Callers can clear promptShowing so the failure prompt can be raised again.
	 */
	public void setPromptShowing(boolean promptShowing) {
		this.promptShowing = promptShowing;
	}
	
	public void showText(final String text){
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
