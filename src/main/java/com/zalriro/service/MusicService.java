/*
 * Plays audio files from the app's files/sound folder through two MediaPlayers. One plays
 * background music that can be paused, resumed and looped; the other plays short sound effects and
 * is reset on every call. position carries the pause point from pause to resume, and playFile
 * remembers the current track so a repeated request does not restart it. After release, both
 * players are null.
 */
package com.zalriro.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.zalriro.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;

public class MusicService {
	
	 public static final String TAG = MusicService.class.getSimpleName();
	 private MediaPlayer mMediaPlayer;
	 private MediaPlayer mSoundPlayer;
	 /**
	  * Pause point in milliseconds; 0 means stopped or never paused.
	  */
	 private int position = 0;
	 private String playFile;
	 private Context mContext;
	 
	 public MusicService(Context ctx){
		 mContext = ctx;
		 mMediaPlayer = new MediaPlayer();
		 mSoundPlayer = new MediaPlayer();
		 playFile = null;
	 }
	 
	 /**
		 * 停止播放音乐
		 */
		public void stop() {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) { 
				mMediaPlayer.stop();
				position = 0;
			}
		}

		/**
		 * 暂停播放
		 */
		public void pause() {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) { 
				position = mMediaPlayer.getCurrentPosition();
				mMediaPlayer.pause();
			}
		}

		
		/**
		 * 继续播放音乐
		 */
		public void resume() {
			// position > 0 tells a paused track from a stopped one, since stop and stopMusic set
			// it to 0.
			if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && position > 0) {
				mMediaPlayer.seekTo(position);
				mMediaPlayer.start();
			} 
		}

		/**
		 * 释放播放音乐
		 */
		public void release() { 
			if (mSoundPlayer != null) {
				mSoundPlayer.release();
				mSoundPlayer = null;
			}
			
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}

		/**
		 * Like stop, resets position, so resume does not restart a stopped player.
		 */
		public void stopMusic() {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) { 
				mMediaPlayer.stop();
				position = 0;
			}
		}
		/**
		 * 从应用files目录下的sound文件夹查找相应音乐并播放
		 * @param looping 1表示循环播放，其他值表示单次播放
		 */
		public void playFromFilesDir(String resource, int looping) {
			FileInputStream fis = null;
			try {
				// The first call skips reset because the newly built player is still idle.
				if (playFile == null) {
				   playFile = resource;
				} else {
					if (mMediaPlayer.isPlaying()) {
						// A request for the track already playing returns early, so the music does
						// not restart.
						if (playFile.equals(resource)) {
							return;
						}
						mMediaPlayer.reset();
					}
					// reset returns the player to idle so that a new data source can be set.
					mMediaPlayer.reset();
					playFile = resource;
				}
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				File file = new File(mContext.getFilesDir() + "/sound/"+resource);
				fis = new FileInputStream(file);
				mMediaPlayer.setDataSource(fis.getFD());
				mMediaPlayer.prepare();
				// Closing the stream once setDataSource has returned does not affect playback.
				fis.close();
				// Only 1 turns looping on; looping is never set to false here.
				if(looping == 1)
					mMediaPlayer.setLooping(true);
				mMediaPlayer.start();
			} catch (Exception e) {
				// Any failure, such as a missing file, is only printed, and the stream is closed
				// quietly.
				e.printStackTrace();
				FileUtils.closeQuietly(fis);
			}
		}

		public void playFromFilesDirSound(String resource) {
			FileInputStream fis = null;
			try {
				// Reset on every call, so a new effect cuts off one that is still playing.
				mSoundPlayer.reset();
				mSoundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				File file = new File(mContext.getFilesDir() + "/sound/"+resource);
				fis = new FileInputStream(file);
				mSoundPlayer.setDataSource(fis.getFD());
				mSoundPlayer.prepare();
				fis.close();
				mSoundPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				FileUtils.closeQuietly(fis);
			}

		}
		
		public void log(String msg) {
			Log.i(TAG, msg);
		}
}
