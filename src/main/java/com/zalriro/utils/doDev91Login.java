/*
 * Runs the 91 platform login for a LoginActivity or MainActivity. doLogin starts the SDK flow,
 * LoginProcessListener receives its result code, and a successful code that comes with a uin and
 * session id is checked against the passport server on a worker thread. A "success" reply stores
 * the returned __vuser under "91__vuser" and tells the activity to continue, while failures show a
 * toast and may finish the activity. All UI work goes through mMainHandler.post rather than
 * running on that worker thread.
 */
package com.zalriro.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalriro.service.MainHandler;
import com.zalriro.voyage.dev91.LoginActivity;
import com.zalriro.voyage.dev91.MainActivity;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;

import org.json.JSONObject;

import java.net.URLEncoder;

public class doDev91Login {

	private Activity mActivity;
	private MainHandler mMainHandler;
	
	public doDev91Login(Activity activity) {
		this.mActivity = activity;
		mMainHandler = new MainHandler(mActivity);
	}
	
	/**
	 * 91登录
	 */
	public void doLogin(){
		NdCommplatform.getInstance().ndLogin(mActivity, new LoginProcessListener());
	}
	
	/**
	 * 判断登陆成功
	 */
	public void ifLoginSuccess(final String uin, final String sessionId) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Both values are URL-encoded so characters such as '&' or '=' inside them
					// cannot break the query.
					String url = "http://passport.example/passport/getuserjson?source=91&uin=" + URLEncoder.encode(uin, "UTF-8")
							+ "&session_id=" + URLEncoder.encode(sessionId, "UTF-8");
					String result = HttpUtils.doGet(url);
					JSONObject json = new JSONObject(result);
					Log.i("91 json", "91 json=" + json);
					String status = json.getString("status");
					// There are three outcomes: "success" stores the user and continues, "error"
					// shows the server's message and finishes the activity, and any other status
					// only shows a generic toast and leaves the activity open.
					if(!TextUtils.isEmpty(status) && "success".equals(status)){
						putString("91__vuser", json.getString("__vuser"));
						mMainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// The continuation depends on the concrete activity type, and any
								// other type gets no callback.
								if(mActivity instanceof LoginActivity)
									((LoginActivity)mActivity).enterGame();
								else if(mActivity instanceof MainActivity)
									((MainActivity)mActivity).loginSuccess();
							}
						});
					} else if(!TextUtils.isEmpty(status) && "error".equals(status)){
						showText(json.getString("message"));
						loginFailure();
					} else
						showText("服务器出错，请重试");
				} catch (Exception e) {
					// Network, encoding and JSON errors, including a reply with no status field,
					// all end in finishing the activity.
					e.printStackTrace();
					showText("服务器出错，请重试");
					loginFailure();
				}
			}
		}).start();
	}
	
	private void loginFailure() {
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mActivity.finish();
			}
		});
	}
	
	/**
	 * 读取string
	 */
	private String getString(String key){
		return AppUtils.getString(mActivity, key);
	}
	
	/**
	 * 删除string
	 */
	private void removeString(String key) {
		AppUtils.removeString(mActivity, key);
	}
	
	/**
	 * 写入string
	 */
	private void putString(String key, String value) {
		AppUtils.putString(mActivity, key, value);
	}
	
	public void showText(final String text) {
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void giveUpLogin() {
		if(mActivity instanceof LoginActivity)
			((LoginActivity)mActivity).onExit();
		else if(mActivity instanceof MainActivity)
			((MainActivity)mActivity).onExit();
	}
	
	public final class LoginProcessListener implements NdMiscCallbackListener.OnLoginProcessListener {

		@Override
		public void finishLoginProcess(int code) {
			switch (code) {
				case 0: // 登陆成功
					// The server check runs only when the SDK reports both a uin and a session id;
					// otherwise code 0 does nothing.
					if(!TextUtils.isEmpty(NdCommplatform.getInstance().getLoginUin()) && !TextUtils.isEmpty(NdCommplatform.getInstance().getSessionId())){
						ifLoginSuccess(NdCommplatform.getInstance().getLoginUin(), NdCommplatform.getInstance().getSessionId());
					}
					
					break;
				// Code -102 produces no action.
				case -102:
					
					break;
				// A cancelled login leaves through the activity's onExit instead of showing a
				// failure toast.
				case -12://取消登录
					giveUpLogin();
					break;
				default: //非登陆成功
					showText("91登录失败");
					break;
				}		
		}
		
	}
	
}
