/*
 * Lets the user edit a Weibo post and upload it with the saved screenshot. onCreate shows a
 * spinner and builds the UI from the stored share_name, share_message and filePath. It then runs
 * sinaInit on a new thread, and initHandler either shows the user's screen name or closes with
 * AUTHORIZE_FAILURE_CODE. The share button checks the network, the file and the text, shows a
 * progress dialog and uploads through StatusesAPI. handler then toasts the outcome, and
 * clearShareMsg deletes the screenshot and closes with RESULT_CODE. The codes 1 to 4 are the ones
 * ChannelActivity reads.
 */
package com.zalriro.voyage.dev91;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriro.service.MainHandler;
import com.zalriro.utils.AppUtils;
import com.zalriro.utils.FileUtils;
import com.zalriro.weibo.android.sdk.AccessTokenKeeper;
import com.zalriro.weibo.android.sdk.RequestListener;
import com.zalriro.weibo.android.sdk.StatusesAPI;
import com.zalriro.weibo.android.sdk.UsersAPI;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Activity {

	/**
	 * The codes are chained: RESULT_CODE 1, SHARE_SUCCESS_CODE 2, SHARE_FAILURE_CODE 3,
	 * AUTHORIZE_FAILURE_CODE 4.
	 */
	private static int RESULT_CODE = 1;

	private static int SHARE_SUCCESS_CODE = RESULT_CODE + 1;

	private static int SHARE_FAILURE_CODE = SHARE_SUCCESS_CODE + 1;

	private static int AUTHORIZE_FAILURE_CODE = SHARE_FAILURE_CODE + 1;

	private TextView mAccount;

	private IWeiboShareAPI mIWeiboShareAPI;

	private MainHandler mainHandler;

	private String appName;

	/**
	 * Created anew by showShareDialog for each upload, and dismissed by clearShareMsg or by the
	 * text checks.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Shown while the profile loads; initHandler dismisses it.
	 */
	private ProgressDialog mInitDialog;

	private TextView mLeftWords;

	private EditText mInputEditText;

	private ImageView mShareImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInitDialog = new ProgressDialog(ShareActivity.this);
		mInitDialog.setMessage(getString(R.string.str_handling));
		mInitDialog.setCancelable(true);
		mInitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mInitDialog.show();

		init();

		// The profile request runs on its own thread, and its result reaches the views only
		// through initHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				sinaInit();
			}
		}).start();
	}

	private void init() {
		setContentView(R.layout.share_content);

		this.mAccount = (TextView) super.findViewById(R.id.nick_name);
		this.appName = AppUtils.getString(ShareActivity.this, "share_name");

		mainHandler = new MainHandler(this);
		this.mLeftWords = (TextView) findViewById(R.id.share_amount);

		this.mInputEditText = (EditText) super.findViewById(R.id.content_text);
		this.mShareImageView = (ImageView) super.findViewById(R.id.share_image);

		// The watcher is added before setText so the counter already reflects the prefilled
		// message.
		this.mInputEditText.addTextChangedListener(mTextWatcher);
		this.mInputEditText.setText(AppUtils.getString(this, "share_message"));

		String filepath = AppUtils.getString(this, "filePath");
		Log.i("filePath", "filePath=" + filepath);
		mShareImageView.setImageBitmap(getBitmap(filepath));
	}

	private Bitmap getBitmap(String filePath) {
		Bitmap bitmap = null;
		Bitmap mBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding at the power-of-two sample size from getImageScale keeps the bitmap small
			// before it is scaled.
			options.inSampleSize = getImageScale(filePath);
			mBitmap = BitmapFactory.decodeFile(filePath, options);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int mWidth = mBitmap.getWidth();
			int mHeight = mBitmap.getHeight();
			// The preview targets two fifths of the screen in each direction, for example 432 by
			// 768 on a 1080 by 1920 screen.
			float newWidth = (float) (dm.widthPixels * 2) / 5;
			float newHeight = (float) (dm.heightPixels * 2) / 5;
			// Width and height are scaled separately, so the image aspect is not kept. A sampled
			// 540 by 960 image on that screen gets scales of 0.8 and 0.8.
			float scaleWidth = newWidth / mWidth;
			float scaleHeight = newHeight / mHeight;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			bitmap = Bitmap.createBitmap(mBitmap, 0, 0, mWidth, mHeight,
					matrix, true);

		} catch (Exception e) {
			// If decoding yields no bitmap, getWidth throws and the method returns null, which
			// leaves the preview empty.
			e.printStackTrace();
		}
		return bitmap;
	}

	private static int getImageScale(String imagePath) {
		int scale = 1;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, option);
		// Doubles the scale until the width is below 480 and the height is below 960. For 1080 by
		// 1920, the scale goes from 1 to 2 to 4, giving 270 by 480.
		while ((option.outWidth / scale) >= 480
				|| (option.outHeight / scale) >= 960) {
			scale *= 2;
		}
		return scale;
	}

	private Bitmap getShareBitMap() {
		Bitmap bitmap = null;
		try {
			String filePath = AppUtils.getString(this, "filePath");
			Log.i("filePath", "filePath=" + filePath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap mBitmap = BitmapFactory.decodeFile(filePath, options);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int mWidth = mBitmap.getWidth();
			int mHeight = mBitmap.getHeight();
			float newWidth = (float) (dm.widthPixels * 2) / 5;
			float newHeight = (float) (dm.heightPixels * 2) / 5;

			float scaleWidth = newWidth / mWidth;
			float scaleHeight = newHeight / mHeight;

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			bitmap = Bitmap.createBitmap(mBitmap, 0, 0, mWidth, mHeight,
					matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private String randomShareText() {
		return "";
	}

	/***
	 * 微博程序初始化
	 * 
	 */
	private void sinaInit() {
		// Only the sina channel loads a profile.
		if ("sina".equals(appName)) {
			if (AccessTokenKeeper.isLogin(ShareActivity.this)) {
				Oauth2AccessToken accessToken = AccessTokenKeeper
						.readAccessToken(ShareActivity.this);
				UsersAPI mUsersAPI = new UsersAPI(accessToken);
				long uid = Long
						.parseLong(AccessTokenKeeper.getUid(ShareActivity.this));
				mUsersAPI.show(uid, new RequestListener() {

					@Override
					public void onIOException(IOException e) {
						// Failures send what=1 with no data, which initHandler treats as an
						// authorization failure.
						initHandler.sendEmptyMessage(1);
					}

					@Override
					public void onError(WeiboException e) {
						initHandler.sendEmptyMessage(1);
					}

					@Override
					public void onComplete4binary(ByteArrayOutputStream responseOS) {

					}

					@Override
					public void onComplete(String response) {
						try {
							JSONObject json = new JSONObject(response);
							String screen_name = json.getString("screen_name");
							// The screen name travels in the message Bundle; initHandler checks
							// only that bundle, not what.
							Message msg = initHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("screen_name", screen_name);
							msg.setData(bundle);
							initHandler.sendMessage(msg);
						} catch (JSONException e) {
							initHandler.sendEmptyMessage(1);
							e.printStackTrace();
						}
					}

				});
			} else {
				// When the user is not logged in, only a toast is shown.
				showText(getString(R.string.str_login_first));
			}
		}
	}

	private Handler initHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mInitDialog != null) {
				mInitDialog.dismiss();
			}
			if (!TextUtils.isEmpty(msg.getData().getString("screen_name"))) {
				Log.i("screen",
						"screen name="
								+ msg.getData().getString("screen_name"));
				String screen_name = msg.getData().getString("screen_name");
				// Names longer than 8 characters after trimming are cut to 7 plus "..", so
				// "abcdefghij" becomes "abcdefg..". A name of exactly 8 characters is shown
				// unchanged.
				if (screen_name.trim().length() > 8) {
					mAccount.setText(screen_name.trim().substring(0, 7) + "..");
				} else {
					mAccount.setText(screen_name);
				}
			} else {
				// With no screen name, the activity returns 4, which makes ChannelActivity run
				// authorization again.
				setResult(AUTHORIZE_FAILURE_CODE);
				finish();
			}
		};
	};

	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Counts down from 140 and can go negative, for example -10 for 150 characters.
			mLeftWords.setText(String.valueOf(140 - s.length()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/***
	 * 分享
	 * 
	 * @param view
	 */
	public void shareContentBar(View view) {
		if (view.getId() == R.id.share_content) {
			shareContent();
		} else if (view.getId() == R.id.share_back) {
			// Returns 2, which ChannelActivity neither finishes on nor treats as an authorization
			// failure, so that screen stays open.
			setResult(2);
			finish();
		}
	}

	private void shareContent() {
		if (FileUtils.isNetworkConnected(ShareActivity.this)) {
			if (AppUtils.getString(this, "filePath") == null) {
				showText(getString(R.string.screen_shot_not_exist));
			} else {
				if (mInputEditText == null && mProgressDialog != null) {
					mProgressDialog.dismiss();
				} else if (mInputEditText.getText() == null
						&& mProgressDialog != null) {
					mProgressDialog.dismiss();
				} else {
					// The text is trimmed, so a whitespace-only message counts as empty.
					String shareContent = mInputEditText.getText().toString()
							.trim();
					if (shareContent == null || TextUtils.isEmpty(shareContent)) {
						showText(getString(R.string.str_content_message));
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
					} else {
						if ("sina".equals(appName)) {
							// The dialog is created before the upload so that mProgressDialog
							// exists when a callback dismisses it.
							showShareDialog();
							shareToSina();
						}
					}
				}
			}
		} else {
			showText(getString(R.string.str_check_network));
		}
	}

	private void showShareDialog() {
		mProgressDialog = new ProgressDialog(ShareActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(true);
		String message = getString(R.string.str_content_message_sending);

		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	private void shareToSina() {
		if (mInputEditText == null && mProgressDialog != null) {
			mProgressDialog.dismiss();
		} else if (mInputEditText.getText() == null && mProgressDialog != null) {
			mProgressDialog.dismiss();
		} else {
			// The same trimmed-text check as in shareContent runs again here before the upload.
			String shareContent = mInputEditText.getText().toString().trim();
			if (shareContent == null || TextUtils.isEmpty(shareContent)) {
				showText(getString(R.string.str_content_message));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			} else {
				Log.i("is login",
						"is login=" + AccessTokenKeeper.isLogin(ShareActivity.this));
				Oauth2AccessToken mAccessToken = AccessTokenKeeper
						.readAccessToken(ShareActivity.this);
				StatusesAPI mStatusesAPI = new StatusesAPI(mAccessToken);
				// Uploads the trimmed text with the screenshot path. Each callback is mapped to
				// SHARE_SUCCESS_CODE or SHARE_FAILURE_CODE and handed to handler.
				mStatusesAPI.upload(shareContent, AppUtils.getString(this,
						"filePath"), null, null, new RequestListener() {

					@Override
					public void onIOException(IOException e) {
						Message msg = handler.obtainMessage();
						msg.what = SHARE_FAILURE_CODE;
						handler.sendMessage(msg);
					}

					@Override
					public void onError(WeiboException e) {
						Message msg = handler.obtainMessage();
						msg.what = SHARE_FAILURE_CODE;
						handler.sendMessage(msg);
					}

					@Override
					public void onComplete4binary(ByteArrayOutputStream responseOS) {

					}

					@Override
					public void onComplete(String response) {
						Message msg = handler.obtainMessage();
						msg.what = SHARE_SUCCESS_CODE;
						handler.sendMessage(msg);
					}
				});
			}
		}
	}

	/**
	 * 主线程Handler 用于UI的更新显示
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Any code other than success counts as failure. Both outcomes go through
			// clearShareMsg, so the screenshot is removed even after a failed upload.
			if (msg.what == SHARE_SUCCESS_CODE) {
				showText(getString(R.string.str_content_message_success));
			} else {
				showText(getString(R.string.str_content_message_failure));
			}
			clearShareMsg();
		}
	};

	private void clearShareMsg() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
		// The file and its stored key are removed only when a non-empty path is stored.
		if (AppUtils.getString(this, "filePath") != null
				&& !"".equals(AppUtils.getString(this, "filePath"))) {
			File file = new File(AppUtils.getString(this, "filePath"));
			if (file.exists()) {
				file.delete();
			}
			AppUtils.removeString(this, "filePath");
		}
		// Always returns 1, which makes ChannelActivity close as well.
		setResult(RESULT_CODE);
		finish();
	}

	/**
	 * Posts the toast through MainHandler, so sinaInit's background thread and the SDK callbacks
	 * can call it.
	 */
	public void showText(final String text) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ShareActivity.this, text, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
