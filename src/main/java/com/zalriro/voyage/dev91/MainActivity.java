/*
 * Hosts the game's web client in one WebView and links it to native features. Page scripts call
 * the methods exposed as "androidjs" to show dialogs, play sounds, move the horizontal menu bar
 * and start payments, while the native menu buttons load paths on the app host through buildUrl.
 * Login and account switching go through the NdCommplatform singleton: without a stored
 * "91__vuser" value the activity opens LoginActivity and finishes. Session values (__vuser,
 * __rgsid, __selsv, __cookievuser) are kept through AppUtils string storage, filled from page
 * cookies and script calls, and mostly cleared in onDestroy. Bridge methods run off the UI thread,
 * so they post their UI work to mainHandler, which onCreate builds before any page loads.
 */
package com.zalriro.voyage.dev91;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zalriro.download.UpdateListenerImpl;
import com.zalriro.service.ImageService;
import com.zalriro.service.MainHandler;
import com.zalriro.service.MusicService;
import com.zalriro.utils.AppUtils;
import com.zalriro.utils.CollectionInfo;
import com.zalriro.utils.FileUtils;
import com.zalriro.utils.HttpUtils;
import com.zalriro.utils.doDev91Login;
import com.zalriro.utils.updateClientSource;
import com.zalriro.view.SelfScrollView;
import com.zalriro.view.SettingDialog;
import com.zalriro.view.ShowProgressDialog;
import com.zalriro.view.ShowShipMagnifierDialog;
import com.zalriro.view.ShowSkillAnimationDialog;
import com.zalriro.view.UpdateApplicationDialog;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.NdPageCallbackListener;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.gc.widget.NdToolBar;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Also acts as the touch listener of the menu scroll view, so onTouch can block scrolling while a
 * navigator popup is open.
 */
public class MainActivity extends Activity implements View.OnTouchListener {
	public static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Static defaults that onCreate overwrites with the real display metrics. Until then getScale
	 * works from 480 and returns 75.
	 */
	public static int screenWidth = 480;
	public static int screenHeight = 800;

	/**
	 * Static, so it outlives a single activity instance; onExit dismisses it and sets it to null.
	 */
	private static PopupWindow mPopupWindow;// 导航
	/**
	 * Id of the menu button currently shown as selected. highLight deselects this view first, so
	 * it must always name a view that exists in the layout.
	 */
	private int selectId = R.id.menu_1;
	private Button currentButton;
	private ShowProgressDialog mShowProgressDialog;// 进度条
	private SelfScrollView mHorizontalScrollView;
	/**
	 * True only between onResumeWork passing the keyguard check and the next onPause or onStop.
	 * While it is false, vibrate, playMusic and playSound do nothing.
	 */
	private boolean screenOn = false;
	private MusicService mMusicService;
	private Vibrator vibrator;
	/**
	 * Read by onTouch. While false, touches on the menu bar are consumed, which freezes it under
	 * the navigator popup.
	 */
	private boolean isScrollable = true;
	/**
	 * Kept as a field rather than a local because the one-shot layout listener in showNavigatePage
	 * reads it after the method has returned.
	 */
	private int navigateId = 0;
	private WebView foreWebView;
	private doDev91Login mdoDev91Login;
	/**
	 * Stops overlapping order requests in chargeForGoldWithUrl. It is set before the worker thread
	 * starts, and the worker clears it on both success and failure.
	 */
	private boolean buyToken = false;
	private UpdateApplicationDialog updateDialog;
	private SharedPreferences mSharedPreferences;
	/**
	 * Request code passed to ChannelActivity. onActivityResult checks the result code against this
	 * same value.
	 */
	private static int SHARE_SINA_CODE = 10;
	private ShowShipMagnifierDialog showShipDialog;// 放大图层
	private ShowSkillAnimationDialog skillDialog;
	private MainHandler mainHandler;
	private CollectionInfo collectionInfo;
	/**
	 * Set by switchAccount and cleared by loginSuccess when a stored user is found. It stops
	 * onPageStarted and menuClick from launching the login screen a second time.
	 */
	private boolean isSwitchAccount = false;
	/**
	 * True from startShareChoose until the share result comes back. While it is true, a login
	 * redirect reloads /main with session parameters instead of switching account.
	 */
	private boolean sharing = false;
	/**
	 * Cleared in onStop only when the whole process has left the foreground. onResume then runs
	 * the SDK pause page before resuming work.
	 */
	private boolean isAppForeground = true;
	private updateClientSource mUpdateClientSource;

	/**
	 * Set by disableNavBar and cleared by enableNavBar. While it is true, a menu tap only follows
	 * an open navigator or loads /main, whichever button was tapped.
	 */
	private boolean loadMainPage = false;
	/**
	 * Last URL seen by onPageStarted.
	 */
	private String loadingUrl;
	/**
	 * File URL of the local error page, built in init from the app files directory.
	 */
	private String brokenNetwork;

	/**
	 * Set in onCreate once init and hideMenuBar have run. menuClick, onExit, switchAccount and the
	 * bridge payment calls all assume it is already set.
	 */
	private static NdCommplatform dev91Service;
	/** 工具条视图 */
	private NdToolBar toolBar;

	/**
	 * Held in a field so the listener stays referenced while ndUniPayAsyn completes
	 * asynchronously.
	 */
	private NdMiscCallbackListener.OnPayProcessListener mOnPayProcessListener;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void setUpBrowser(WebView webview) {
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		// Exposes this activity to page scripts as window.androidjs, so every @JavascriptInterface
		// method below can be called from the page.
		webview.addJavascriptInterface(this, "androidjs");
		// Initial zoom in percent from getScale; for example, a 720-pixel-wide screen gives 112.
		webview.setInitialScale(getScale());
		// Returning true consumes every long press, so the WebView never starts text selection or
		// a context menu.
		webview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	/**
	 * Must run after setContentView, and after mainHandler exists, because the client installed
	 * here calls showProgressDialog, which posts to mainHandler.
	 */
	private void init() {
		brokenNetwork = "file:///" + getFilesDir() + "/zh_CN/html_client/broken_network.html";
		// Shown by menuClick when the SDK reports no login.
		off_line = "file:///" + getFilesDir() + "/zh_CN/html_client/off-line.html";
		foreWebView = (WebView) super.findViewById(R.id.webView);
		foreWebView.setBackgroundColor(Color.TRANSPARENT); // 透明此MAINLAYOUT

		mHorizontalScrollView = (SelfScrollView) super.findViewById(R.id.menu);
		// setUpBrowser and fixForeWebView run before requestFocus, so the first focus gain already
		// triggers setScale through the focus listener.
		setUpBrowser(foreWebView);

		// 修复webview的缩放问题
		fixForeWebView();
		foreWebView.requestFocus();
		setWebViewClient();
	}

	private void hideMenuBar() {
		// Hides the bar when no page-session user has been stored yet; setUserAuthToken fills this
		// value later.
		if (getString("__vuser") == null) {
			menuBarStatus("hide");
		}
	}

	public void setWebViewClient() {
		foreWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);

			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog shown here is hidden in onPageFinished; showProgressDialog ignores
				// the call if the dialog is already up.
				showProgressDialog();
				super.onPageStarted(view, url, favicon);
				Log.i("first url", "first url=" + url);
				// Any URL containing /auth/login is stopped and handled natively. During a share
				// it reloads /main with the stored session; otherwise switchAccount runs once,
				// which finishes this activity.
				if (url.indexOf("/auth/login") >= 0) {
					view.stopLoading();
					if (sharing) {
						reloadPageAfterShare("/main");
					} else if (!isSwitchAccount) {
						switchAccount();
					}
				}
				// Runs even for a stopped login URL, so the menu highlight always follows the
				// latest requested page.
				switchMenu(url);

				loadingUrl = url;
			};

			public void onPageFinished(WebView view, String url) {
				hideProgressDialog();
				super.onPageFinished(view, url);

				view.refreshDrawableState();
				// Cookies are parsed only while at least one of the three stored values is empty;
				// once all are saved this block is skipped.
				if (TextUtils.isEmpty(getString("__rgsid")) || TextUtils.isEmpty(getString("__selsv"))
						|| TextUtils.isEmpty(getString("__cookievuser"))) {
					CookieSyncManager.createInstance(MainActivity.this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);
					if (!TextUtils.isEmpty(cookieManager.getCookie(url))) {
						String cookie = cookieManager.getCookie(url);
						// All three names must be present, so desprateCookie never stores a
						// partial session.
						if (cookie.contains("__vuser") && cookie.contains("__rgsid") && cookie.contains("__selsv")) {
							desprateCookie(cookie);
						}
					}
				}
			}; // 等页面完全加载后结束显示进度条

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 带 androidjs 的 WebView 只打开游戏自己的页面，外站链接交给浏览器
				Uri uri = Uri.parse(url);
				// Only the game host and its subdomains stay inside this bridged WebView; every
				// other URL, including ones with no host, goes to an ACTION_VIEW activity.
				// Returning true in both cases means the WebView never navigates on its own.
				String host = uri.getHost();
				if (host != null && (host.equals("game-server.example") || host.endsWith(".game-server.example"))) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						// No app can handle the link, so it is logged and ignored, and the current
						// page stays.
						e.printStackTrace();
					}
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i("error", "error broken=" + brokenNetwork);
				// Replaces the failed page with the local error page and hides the bar. reload
				// later recognises this page by its file name.
				foreWebView.loadUrl(brokenNetwork);
				menuBarStatus("hide");
			}

			@Override
			@SuppressLint("NewApi")
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return super.shouldInterceptRequest(view, url);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.main);

		DisplayMetrics dm = new DisplayMetrics();
		// Metrics are read before init because getScale, used by setUpBrowser, depends on
		// screenWidth.
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSharedPreferences = getPreferences(MODE_PRIVATE);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Created before every other helper and before init, since WebView callbacks and bridge
		// calls post through it.
		mainHandler = new MainHandler(MainActivity.this);
		mdoDev91Login = new doDev91Login(MainActivity.this);
		collectionInfo = new CollectionInfo(MainActivity.this);
		mShowProgressDialog = new ShowProgressDialog(MainActivity.this);
		mUpdateClientSource = new updateClientSource(MainActivity.this);

		// Needs collectionInfo, built just above; getDeviceInfo skips its work when that is null.
		getDeviceInfo();
		init();
		hideMenuBar();
		dev91Service = NdCommplatform.getInstance();

		dev91Service.setRestartWhenSwitchAccount(true);
		// Toolbar shown in onResumeWork, hidden in onPause, recycled in onDestroy.
		toolBar = NdToolBar.create(this, 6);
		// Either loads the game's login landing page or calls switchAccount, which finishes this
		// activity before it is ever shown.
		loginSuccess();
		dev91Service.setOnSwitchAccountListener(new NdMiscCallbackListener.OnSwitchAccountListener() {
			public void onSwitchAccount(int result) {
				// 0 replays the login through mdoDev91Login with the SDK's uin and session id. -51
				// shows a notice and drops the stored 91__vuser so the restarted client must log
				// in again. -50 and -12 are ignored, and any other code shows a failure toast.
				switch (result) {
				case 0:
					mdoDev91Login.ifLoginSuccess(dev91Service.getLoginUin(), dev91Service.getSessionId());
					break;
				case -51:
					showText("\u6e38\u620f\u5c06\u91cd\u65b0\u542f\u52a8");
					if (!TextUtils.isEmpty(getString("91__vuser"))) {
						Log.i("remove", "remove String=91__vuser");
						removeString("91__vuser");
					}
					Log.i("remove", "91 Client restart\u3002\u3002\u3002\u3002");
					break;
				case -50:
					break;
				case -12:
					break;
				default:
					showText("\u5e10\u53f7\u767b\u5f55\u5931\u8d25");
				}
			}
		});
	}

	private int getScale() {
		// Scales the page to a 640-pixel design width and truncates. For example, 480 gives 75 and
		// 1080 gives 168 (1.6875 × 100).
		return (int) ((screenWidth / 640.0f) * 100.0f);
	}

	private void highLight(int select) {
		// Choosing the share button records the previously selected id under "selectId", so
		// onActivityResult can restore that button after sharing.
		if (select == R.id.menu_16) {
			Log.i("select", "select=" + select);
			Log.i("selectId", "selectId was=" + selectId);
			putString("selectId", String.valueOf(selectId));
		}
		// Deselects the old button before selecting the new one; both ids must resolve to views in
		// this layout.
		super.findViewById(selectId).setSelected(false);
		super.findViewById(select).setSelected(true);

		selectId = select;
	}

	public void menuClick(View view) {
		// Logged-out state: hide the bar, show the offline page and start the login flow once,
		// whatever button was tapped.
		if (!dev91Service.isLogined()) {
			menuBarStatus("hide");
			foreWebView.loadUrl(off_line);
			if (!isSwitchAccount) {
				switchAccount();
			}
			return;
		}
		// Main-page mode highlights whichever of menu_5 or menu_4 is visible. It then either
		// follows the open navigator or loads /main, ignoring the button's own target.
		if (loadMainPage) {
			if (findViewById(R.id.menu_5).getVisibility() == View.VISIBLE) {
				highLight(R.id.menu_5);
			} else if (findViewById(R.id.menu_4).getVisibility() == View.VISIBLE) {
				highLight(R.id.menu_4);
			}
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				loadNavigatePage(view.getId());
				currentButton.clearAnimation();
			} else {
				loadPage("/main");
			}
		} else {

			highLight(view.getId());
			setScrollable(true);// 点击时滚动条能滚动

			changeButtonClickable(true);

			// When a navigator popup is open, only its button is clickable (see showNavigetor), so
			// this tap follows that button's navigator target.
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				loadNavigatePage(view.getId());
				currentButton.clearAnimation();
			} else {
				// 各个按钮的功能
				switch (view.getId()) {
				case R.id.menu_14:
					// menu_14 opens the settings dialog instead of loading a page, and menu_16
					// takes a screenshot to share.
					configApp();
					break;
				case R.id.menu_5:
				case R.id.menu_4:
					loadPage("/main");
					break;
				case R.id.menu_2:
					loadPage("/map");
					break;
				case R.id.menu_1:
					loadPage("/ship");
					break;
				case R.id.menu_17:
					loadPage("/maintask");
					break;
				case R.id.menu_6:
					loadPage("/foundry");
					break;
				case R.id.menu_13:
					loadPage("/intelligence");
					break;
				case R.id.menu_8:
					loadPage("/blackmarket");
					break;
				case R.id.menu_12:
					loadPage("/chat");
					break;
				case R.id.menu_11:
					loadPage("/friend");
					break;
				case R.id.menu_15:
					loadPage("/payment/?channel_id=91");
					break;
				case R.id.menu_16:
					sharePicture(MainActivity.this);
					break;
				case R.id.menu_7:
					loadPage("/user/settings");
					break;
				case R.id.menu_3:
					loadPage("/help");
					break;
				default:
					break;
				}
			}
		}
	}

	private String buildUrl(String url) {
		return AppUtils.getInstance().buildExtraParams(MainActivity.this, url);
	}

	/* 加载页面方法入口 */
	public void loadPage(String path) {
		// The path must start with "/" because it is appended directly to the app host.
		foreWebView.loadUrl(buildUrl("http://app.game-server.example" + path));
	}

	@JavascriptInterface
	public void showText(final String text) {
		// Created lazily so a bridge call arriving before onCreate finishes still has a handler;
		// the toast is posted because bridge calls arrive off the UI thread.
		if (mainHandler == null) {
			mainHandler = new MainHandler(MainActivity.this);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** 导航功能 */
	public void loadNavigatePage(int currentId) {
		// An id with no mapping, such as menu_13 or menu_15, leaves path empty, so the site root
		// is loaded with from=nav_pointer.
		String path = "";
		if (currentId == R.id.menu_1) {
			path = "/ship";
		} else if (currentId == R.id.menu_2) {
			path = "/map";
		} else if (currentId == R.id.menu_3) {
			path = "/help";
		} else if (currentId == R.id.menu_4) {
			path = "/main";
		} else if (currentId == R.id.menu_5) {
			path = "/main";
		} else if (currentId == R.id.menu_6) {
			path = "/foundry";
		} else if (currentId == R.id.menu_7) {
			path = "/user/settings";
		} else if (currentId == R.id.menu_8) {
			path = "/blackmarket";
		} else if (currentId == R.id.menu_11) {
			path = "/friend";
		} else if (currentId == R.id.menu_12) {
			path = "/chat";
		} else if (currentId == R.id.menu_17) {
			path = "/maintask";
		}
		String url = buildUrl("http://app.game-server.example" + path + "?from=nav_pointer");
		foreWebView.loadUrl(url);
	}

	public void proxyChangeStatus(String status) {
		// "inPort" shows menu_5 and menu_6 and hides menu_4; "sailing" does the reverse and also
		// hides menu_6. Other values change nothing.
		if ("inPort".equals(status.trim())) {
			findViewById(R.id.menu_4).setVisibility(View.GONE);
			findViewById(R.id.menu_5).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_6).setVisibility(View.VISIBLE);

		} else if ("sailing".equals(status.trim())) {
			findViewById(R.id.menu_5).setVisibility(View.GONE);
			findViewById(R.id.menu_4).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_6).setVisibility(View.GONE);
		}

	}

	public void menuBarStatus(String status) {
		if ("show".equals(status.trim())) {
			findViewById(R.id.outline).setVisibility(View.VISIBLE);
		} else if ("hide".equals(status.trim())) {
			findViewById(R.id.outline).setVisibility(View.GONE);
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
				if (currentButton != null) {
					currentButton.clearAnimation();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back never finishes directly; onExit hands the decision to the SDK exit page.
			onExit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 获取屏幕宽度
	@JavascriptInterface
	public int getDeviceWidth() {
		return screenWidth;
	}

	@JavascriptInterface
	public void vibrate() {
		// Vibrates for 1000 ms only while the screen is active. The service is cached here, then
		// cancelled and dropped in onStop.
		if (screenOn) {
			try {
				if (vibrator == null) {
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				}
				vibrator.vibrate(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops a pending unlock retry, so the retry loop in onResumeWork ends when the activity
		// leaves the screen.
		mainHandler.removeCallbacks(resumeWorkAfterUnlock);
		if (mMusicService != null) {
			mMusicService.pause();
		}
		screenOn = false;
		if (mShowProgressDialog != null && mShowProgressDialog.isShowing()) {
			mShowProgressDialog.dismiss();
		}

		if (toolBar != null && toolBar.isShown()) {
			toolBar.hide();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// After a real background period, the SDK pause page runs first and onResumeWork waits for
		// its callback. onResumeWork acts only when isAppForeground is true, so the flag must be
		// true by the time onComplete calls it.
		if (!isAppForeground) {
			NdCommplatform.getInstance().ndPause(new NdPageCallbackListener.OnPauseCompleteListener(this) {

				@Override
				public void onComplete() {
					onResumeWork();
				}
			});
			isAppForeground = true;
		} else {
			onResumeWork();
		}
	}

	/** 屏幕解锁后继续 onResumeWork */
	private final Runnable resumeWorkAfterUnlock = new Runnable() {
		@Override
		public void run() {
			onResumeWork();
		}
	};

	private void onResumeWork() {
		if (isAppForeground) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// Re-applies full-screen flags on every resume, since the system may have cleared them
			// while the activity was away.
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			// 等待屏幕解锁：锁屏时稍后再试，不阻塞主线程
			if (isScreenLocked(MainActivity.this)) {
				// While the keyguard is up, retries every 500 ms and leaves screenOn false, so no
				// sound or vibration starts on the lock screen.
				mainHandler.postDelayed(resumeWorkAfterUnlock, 500);
				return;
			}
			screenOn = true;
			if (mMusicService != null) {
				mMusicService.resume();
			}

			if (findViewById(R.id.menu_16) != null) {
				// Re-enables the share button, which sharePicture disabled.
				findViewById(R.id.menu_16).setClickable(true);
			}

			toolBar.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		screenOn = false;
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}

		// isAppForeground is cleared only if no foreground process of this package remains;
		// leaving for another screen of the same app keeps it true.
		if (!isAppOnForeground()) {
			isAppForeground = false;
		}
	}

	public void showNavigetor(final int currentId) {
		// Only one navigator exists at a time; the old popup is dismissed and dropped before a new
		// one is built.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}

		currentButton = (Button) super.findViewById(currentId);

		int width = getDeviceWidth() / 2;
		// Scroll offset that centres the button. For example, with left 900, width 120 and a
		// 480-pixel screen: 900 − 240 + 60 = 720.
		int x = super.findViewById(currentId).getLeft() - width + super.findViewById(currentId).getWidth() / 2;

		mHorizontalScrollView.smoothScrollTo(x, 0);// 移动到当前控件

		// Locks the bar: onTouch consumes drags, and every button except this one is made
		// unclickable, so a tap can only reach menuClick's popup branch.
		setScrollable(false);// 设置导航条不可移动
		mHorizontalScrollView.setOnTouchListener(MainActivity.this);
		changeButtonClickable(false);// 禁用button
		super.findViewById(currentId).setClickable(true);// 使当前导航条按钮可被点击
		highLight(currentId);// 高亮
		View view = getLayoutInflater().inflate(R.layout.navigator, null);
		mPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		View anchor = super.findViewById(currentId);

		final ImageView iv = (ImageView) view.findViewById(R.id.arrows);

		// Two animations that bounce the arrow between offset (8, −18) and about (0, 0) over 400
		// ms each. Each one's end starts the other, so the loop runs until clearAnimation is
		// called.
		final TranslateAnimation translateAnimation = new TranslateAnimation(8.0f, 0.1f, -18.0f, 0.1f);
		translateAnimation.setDuration(400);
		translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillAfter(true);

		final TranslateAnimation translateAnimation2 = new TranslateAnimation(0.1f, 8.0f, 0.1f, -18.0f);
		translateAnimation2.setFillEnabled(true);
		translateAnimation2.setFillAfter(true);
		translateAnimation2.setDuration(400);
		translateAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());

		Animation.AnimationListener animationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animation == translateAnimation2) {
					iv.startAnimation(translateAnimation);
				}
				if (animation == translateAnimation) {
					iv.startAnimation(translateAnimation2);
				}
			}
		};

		translateAnimation.setAnimationListener(animationListener);
		translateAnimation2.setAnimationListener(animationListener);

		iv.startAnimation(translateAnimation);

		// Places the popup 5/8 of the button width to the right and 1.5 button heights above its
		// bottom edge; for an 80×60 button that is (50, −90).
		mPopupWindow.showAsDropDown(anchor, anchor.getWidth() * 5 / 8, -anchor.getHeight() * 3 / 2);

		// Tapping the arrow loads the target and unlocks the bar, undoing what this method locked.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击后跳转到对应页面
				mPopupWindow.dismiss();
				loadNavigatePage(currentId);
				setScrollable(true);// 点击时滚动条能滚动
				changeButtonClickable(true);
			}
		});
	}

	public void showNavigatePage(String url) {
		// The first matching substring wins. For example, "/shipyard" contains "/ship" and maps to
		// menu_1. A URL with no match keeps the previous navigateId.
		if (url.indexOf("/ship") != -1) {
			navigateId = R.id.menu_1;
		} else if (url.indexOf("/map") != -1) {
			navigateId = R.id.menu_2;
		} else if (url.indexOf("/help") != -1) {
			navigateId = R.id.menu_3;
		} else if (url.indexOf("/main") != -1) {

			// The main page maps to whichever of menu_4 or menu_5 proxyChangeStatus left visible.
			if (super.findViewById(R.id.menu_4).getVisibility() == View.VISIBLE) {
				navigateId = R.id.menu_4;

			} else if (super.findViewById(R.id.menu_5).getVisibility() == View.VISIBLE) {
				navigateId = R.id.menu_5;
			}
		} else if (url.indexOf("/foundry") != -1) {
			navigateId = R.id.menu_6;
		} else if (url.indexOf("/user/settings") != -1) {
			navigateId = R.id.menu_7;
		} else if (url.indexOf("/blackmarket") != -1) {
			navigateId = R.id.menu_8;
		} else if (url.indexOf("/friend") != -1) {
			navigateId = R.id.menu_11;
		} else if (url.indexOf("/chat") != -1) {
			navigateId = R.id.menu_12;
		} else if (url.indexOf("/maintask") != -1) {
			navigateId = R.id.menu_17;
		}

		if (super.findViewById(navigateId) != null) {
			// A zero left or width is treated as not yet laid out, including a button that really
			// sits at left 0. In that case the navigator waits for one layout pass behind the
			// progress dialog.
			if (super.findViewById(navigateId).getLeft() > 0 && super.findViewById(navigateId).getWidth() > 0) {
				showNavigetor(navigateId);
			} else {
				showProgressDialog();
				final ViewTreeObserver vto2 = super.findViewById(navigateId).getViewTreeObserver();
				vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Removed first, so the listener fires exactly once.
						vto2.removeGlobalOnLayoutListener(this);
						hideProgressDialog();
						showNavigetor(navigateId);
					}
				});
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean flag = false;
		// Only the menu scroll view is handled; touches on other views return false.
		if (v.getId() == R.id.menu) {
			if (isScrollable) {
				// Edge hints: rightside is hidden when scrolled fully left, and leftside is hidden
				// once the scroll passes the content width minus the display width.
				if (mHorizontalScrollView.getScrollX() == 0) {
					super.findViewById(R.id.rightside).setVisibility(View.GONE);
				} else {
					super.findViewById(R.id.rightside).setVisibility(View.VISIBLE);
				}

				if (mHorizontalScrollView.getScrollX() > (mHorizontalScrollView.getChildAt(0).getMeasuredWidth()
						- getWindowManager().getDefaultDisplay().getWidth())) {
					super.findViewById(R.id.leftside).setVisibility(View.GONE);
				} else {
					super.findViewById(R.id.leftside).setVisibility(View.VISIBLE);
				}

				// While scrolling is allowed, the result of the activity's own onTouchEvent is
				// returned. Returning true in the else branch consumes the touch, so the bar
				// cannot move.
				flag = (super.onTouchEvent(event));
			} else {
				flag = true;
			}
		}
		return flag;
	}

	public boolean isScrollable() {
		return isScrollable;
	}

	public void setScrollable(boolean isScrollable) {
		this.isScrollable = isScrollable;
	}

	public void changeButtonClickable(boolean flag) {
		// menu_14 (settings) is not in this list, so it stays clickable even while the navigator
		// locks the bar. Every listed id must exist in the layout.
		int btnsId[] = { R.id.menu_1, R.id.menu_2, R.id.menu_3, R.id.menu_4, R.id.menu_5, R.id.menu_6, R.id.menu_7,
				R.id.menu_8, R.id.menu_11, R.id.menu_12, R.id.menu_13, R.id.menu_15, R.id.menu_16, R.id.menu_17 };// 14
																													// buttons
		for (int i = 0; i < btnsId.length; i++) {
			super.findViewById(btnsId[i]).setClickable(flag);
		}
	}

	public void doEnableNavBar(boolean flag) {
		// Re-registers the touch listener so onTouch keeps gating the bar after it is unlocked.
		mHorizontalScrollView.setOnTouchListener(this);

		setScrollable(flag);// 点击时滚动条能滚动
		changeButtonClickable(flag);
	}

	public void onExit() {
		
		// Popup, music, dialogs and finish are handled only inside the SDK's completion callback.
		dev91Service.ndExit(new NdPageCallbackListener.OnExitCompleteListener(this) {
			@Override
			public void onComplete() {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
				if (mMusicService != null) {
					mMusicService.release();
				}
				if (updateDialog != null && updateDialog.isShowing()) {
					updateDialog.dismiss();
					updateDialog = null;
				}
				if (mShowProgressDialog != null && mShowProgressDialog.isShowing()) {
					mShowProgressDialog.dismiss();
					mShowProgressDialog = null;
				}
				finish();
			}
		});
	}

	public void configApp() {
		if (mainHandler == null) {
			mainHandler = new MainHandler(MainActivity.this);
		}
		final SettingDialog mSettingDialog = new SettingDialog(MainActivity.this);
		// The dialog stays hidden behind the progress dialog until SettingDialog reports its data
		// ready.
		showProgressDialog();
		mSettingDialog.setListener(new SettingDialog.SettingListener() {
			@Override
			public void onDataReady() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						hideProgressDialog();
						mSettingDialog.show();
					}
				});
			}

			@Override
			public void onClick(String url) {
				// The callback value is used as a host name, and that server's /main is loaded
				// directly, without buildUrl.
				foreWebView.loadUrl("http://" + url + "/main");
			}
		});
	}

	@JavascriptInterface
	public void showProgressDialog() {
		// Posted so script and native callers both reach the UI thread. It does nothing after
		// onExit or onDestroy has set the dialog to null.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mShowProgressDialog != null && !mShowProgressDialog.isShowing()) {
					mShowProgressDialog.show();
				}
			}
		});

	}

	@JavascriptInterface
	public void hideProgressDialog() {
		// Skipped once the activity is finishing, so no dismiss is posted during teardown.
		if (this != null && !this.isFinishing()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mShowProgressDialog != null) {
						mShowProgressDialog.dismiss();
					}
				}
			});
		}

	}

	/** 锁屏 */
	public static final boolean isScreenLocked(Context context) {
		KeyguardManager mKeyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard restricts input; onResumeWork polls it.
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * 获得焦点时重设缩放比例.
	 */
	public void fixForeWebView() {
		foreWebView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Re-applies the scale every time the WebView gains focus.
				if (hasFocus) {
					setScale(foreWebView);
				}
			}
		});
	}

	private void setScale(WebView webView) {
		Field mScale;
		try {
			// Writes the WebView's private mDefaultScale field as a fraction, for example 75 →
			// 0.75. On WebView builds without this field the exception is logged and the scale
			// stays as set by setInitialScale.
			mScale = WebView.class.getDeclaredField("mDefaultScale");
			mScale.setAccessible(true);
			mScale.setFloat(webView, getScale() / 100f);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public String getMobileParams() {
		return AppUtils.getInstance().getMobileParams(MainActivity.this);
	}

	@JavascriptInterface
	public void showSkillLCDAnimation(final String attackerSide, final String skill, final String speedRate) {
		mainHandler.post(new Runnable() {
			public void run() {
				// A new non-cancelable dialog is built for each call, replacing the previous
				// reference.
				skillDialog = new ShowSkillAnimationDialog(MainActivity.this, attackerSide, skill, speedRate);
				skillDialog.setCancelable(false);
				skillDialog.show();
			}
		});
	}

	/** 放大镜 */
	@JavascriptInterface
	public void showShipMagnifier(final String shipName, final String shipDesc, final String shipImg) {
		mainHandler.post(new Runnable() {
			public void run() {

				// A new dialog is built on each call; only the newest one stays in showShipDialog.
				showShipDialog = new ShowShipMagnifierDialog(MainActivity.this, shipName, shipDesc, shipImg);
				showShipDialog.show();
			}
		});
	}

	private String off_line;

	@JavascriptInterface
	public void disableNavBar() {
		// Posted so loadMainPage only changes on the UI thread, the same thread where menuClick
		// reads it.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loadMainPage = true;
			}
		});

	}

	@JavascriptInterface
	public void enableNavBar() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Unlocks the bar as well as leaving main-page mode.
				doEnableNavBar(true);
				loadMainPage = false;
			}
		});
	}

	@JavascriptInterface
	public void changeMenuBarStatus(final String status) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				menuBarStatus(status);
			}
		});

	}

	@JavascriptInterface
	public void changeStatus(final String status) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				proxyChangeStatus(status);
			}
		});

	}

	@JavascriptInterface
	public void playMusic(final String fileName, final int flag) {
		// Ignored while the screen is inactive. The service is created on the calling thread, but
		// playback is posted to the UI thread.
		if (screenOn) {
			if (mMusicService == null) {
				mMusicService = new MusicService(MainActivity.this);
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					mMusicService.playFromFilesDir(fileName, flag);
				}
			});
		}
	}

	@JavascriptInterface
	public void musicStops() {
		// Unlike playMusic, this runs straight on the calling thread and ignores screenOn.
		if (mMusicService == null) {
			mMusicService = new MusicService(MainActivity.this);
		}
		mMusicService.stopMusic();
	}

	@JavascriptInterface
	public void playSound(final String fileName) {
		if (screenOn) {
			if (mMusicService == null) {
				mMusicService = new MusicService(MainActivity.this);
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					mMusicService.playFromFilesDirSound(fileName);
				}
			});
		}
	}

	@JavascriptInterface
	public void setPointer(final String btnUrl) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showNavigatePage(btnUrl);
			}
		});
	}

	@JavascriptInterface
	public void reload() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {

				// On the local error page, a reload loads /main, and only when FileUtils reports a
				// connection. Any other page is simply reloaded.
				if (foreWebView.getUrl().indexOf("broken_network.html") >= 0) {
					if (FileUtils.isNetworkConnected(MainActivity.this)) {
						loadPage("/main");
					}
				} else {
					foreWebView.reload();
				}
			}
		});
	}

	@JavascriptInterface
	public void updateClientResource(final String curVersion) {
		// An empty version string is ignored.
		if (!TextUtils.isEmpty(curVersion)) {
			mUpdateClientSource.updateClientResource(curVersion);
		}
	}

	public void log(String msg) {
		Log.i(TAG, msg);
	}

	public void dismissUpdateDialog() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs only if an update dialog exists. The page reloads first, then the MD5 list
				// and local resources for mUpdateClientSource.curVersion are rewritten on a
				// background thread.
				if (updateDialog != null) {
					updateDialog.dismiss();
					updateDialog = null;
					foreWebView.reload();

					new Thread(new Runnable() {
						@Override
						public void run() {
							FileUtils.updateLocalMd5(getFilesDir(), mUpdateClientSource.curVersion);
							FileUtils.updateLocalResource(getFilesDir());
						}
					}).start();
				}
			}
		});
	}

	public void startToDownLoad(final Map<String, String> updateData) {
		if (!isFinishing()) {
			mainHandler.post(new Runnable() {
				public void run() {
					// The dialog is always built, so dismissUpdateDialog can find it, but it is
					// shown only when updateData has entries.
					updateDialog = new UpdateApplicationDialog(MainActivity.this, updateData,
							new UpdateListenerImpl(MainActivity.this), mainHandler);
					if (updateData.size() > 0) {
						updateDialog.show();
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void chargeForGoldWithUrl(final String url, String channelId) {
		Log.i("url", "chareg url=" + url);
		// A request already in flight makes further calls do nothing. A logged-out user gets the
		// login prompt instead of an order.
		if (!buyToken) {
			if (!dev91Service.isLogined()) {
				showLoginDialog();
			} else {
				if (mainHandler == null) {
					mainHandler = new MainHandler(MainActivity.this);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showProgressDialog();
					}
				});
				buyToken = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The order result goes to mainHandler as WHAT_CREATE_ORDER with arg1
							// 1 and the response body. On any exception it is sent with arg1 −1
							// and no body. buyToken is cleared after either message.
							String result = HttpUtils.doGet(url);
							Message msg = mainHandler.obtainMessage();
							msg.what = MainHandler.WHAT_CREATE_ORDER;
							msg.arg1 = 1;
							msg.obj = result;
							mainHandler.sendMessage(msg);
							buyToken = false;
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = mainHandler.obtainMessage();
							msg.arg1 = -1;
							msg.what = MainHandler.WHAT_CREATE_ORDER;
							mainHandler.sendMessage(msg);
							buyToken = false;
						}
					}
				}).start();
			}
		}

	}

	public void payOrder(String serial,String productId, String productName, Double productPrice) {
       
		mOnPayProcessListener = new NdMiscCallbackListener.OnPayProcessListener() {
			@Override
			public void finishPayProcess(int code) {
				// 0 reports success, −6004 and −4004 report a submitted order, −18004 a
				// cancellation, and −18003 or any other code a failure; each message is shown
				// through alertMessage.
				switch (code) {
				case 0:// 购买成功
					alertMessage("\u8d2d\u4e70\u6210\u529f,\u60a8\u7684\u91d1\u5757\u5c06\u57285\u5206\u949f\u5185\u5230\u8d26");
					break;
				case -6004:// 订单已提交，充值短信已发送
					alertMessage("\u8ba2\u5355\u5df2\u63d0\u4ea4\uff0c\u5145\u503c\u77ed\u4fe1\u5df2\u53d1\u9001");
					break;
				case -4004:// 订单已提交
					alertMessage("\u8ba2\u5355\u5df2\u63d0\u4ea4");
					break;
				case -18004:// 取消购买
					alertMessage("\u53d6\u6d88\u8d2d\u4e70");
					break;
				case -18003:// 购买失败
				default:
					alertMessage("\u8d2d\u4e70\u5931\u8d25");
					break;
				}
			}
		};
		// 设置需要的参数
		NdBuyInfo buyInfo = new NdBuyInfo();
		buyInfo.setSerial(serial);
		buyInfo.setProductId(productId);
		buyInfo.setProductName(productName);
		// The same price is used as current and original price, and the count is always one unit.
		buyInfo.setProductPrice(productPrice);
		buyInfo.setProductOrginalPrice(productPrice);
		buyInfo.setCount(1);
		buyInfo.setPayDescription("gamezoon1");
		// 调用支付接口
		int aError = NdCommplatform.getInstance().ndUniPayAsyn(buyInfo, this, mOnPayProcessListener);
		// A non-zero return means the SDK rejected the call at once, so the listener will not
		// report; the user gets a toast instead.
		if (aError != 0) {
			showText("\u60a8\u8f93\u5165\u53c2\u6570\u6709\u9519\uff0c\u65e0\u6cd5\u63d0\u4ea4\u8d2d\u4e70\u8bf7\u6c42");
		}

	}

	private void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.str_tips_for_login91));
		builder.setPositiveButton(getString(R.string.str_login91), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// The result of this login is reported only through LoginProcessListener.
				dev91Service.ndLogin(MainActivity.this, new LoginProcessListener());
			}
		});
		builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void alertMessage(final String message) {
		if (mainHandler == null) {
			mainHandler = new MainHandler(MainActivity.this);
		}
		// Posted so payment and login callbacks can call it from any thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.app_name).setMessage(message).setPositiveButton(android.R.string.ok, null)
						.create().show();
			}
		});
	}

	@JavascriptInterface
	public String getPayChannelId(){
		return "91";
	}
	@Override
	public void onDestroy() {
		if (toolBar != null) {
			toolBar.recycle();
			toolBar = null;
		}
		if (mShowProgressDialog != null) {
			mShowProgressDialog.dismiss();
		}

		mShowProgressDialog = null;
		// Clears the client, login and cookie-derived values but keeps __vuser, so hideMenuBar and
		// reloadPageAfterShare still see a user after a restart.
		mUpdateClientSource.setPromptShowing(true);

		if (!TextUtils.isEmpty(getString("91__vuser"))) {
			removeString("91__vuser");
		}
		if (!TextUtils.isEmpty(getString("__rgsid"))) {
			removeString("__rgsid");
		}
		if (!TextUtils.isEmpty(getString("__selsv"))) {
			removeString("__selsv");
		}
		if (!TextUtils.isEmpty(getString("__cookievuser"))) {
			removeString("__cookievuser");
		}
		super.onDestroy();

	}

	@JavascriptInterface
	public void setUserAuthToken(String __vuser) {
		// Stores the value only when it is non-empty and differs from what is stored, so repeated
		// calls with the same user write nothing.
		if (!TextUtils.isEmpty(__vuser)) {
			if (!TextUtils.isEmpty(getString("__vuser"))) {
				if (!__vuser.equals(getString("__vuser"))) {
					removeString("__vuser");
					putString("__vuser", __vuser);
				}
			} else {
				putString("__vuser", __vuser);
			}
		}
	}

	@JavascriptInterface
	public void clearUserAuthToken() {
		removeString("__vuser");
	}

	@JavascriptInterface
	public void switchMenu(final String url) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("url", "pageurl=" + url);
				// The order of checks decides the button. "/tavern/identify", "/shipyard",
				// "/friend/request" and "/dock" go to menu_5, and must be tested before "/ship"
				// and "/friend", which would also match. A URL with no match leaves the highlight
				// as it was.
				if (!TextUtils.isEmpty(url)) {
					if (url.indexOf("/tavern/identify") >= 0) {
						scrollScrollViewTo(R.id.menu_5);
						highLight(R.id.menu_5);
					} else if (url.indexOf("/maintask") >= 0 || url.indexOf("/dailytask") >= 0) {
						scrollScrollViewTo(R.id.menu_17);
						highLight(R.id.menu_17);
					} else if (url.indexOf("/shipyard") >= 0) {
						scrollScrollViewTo(R.id.menu_5);
						highLight(R.id.menu_5);
					} else if (url.indexOf("/ship") >= 0) {
						scrollScrollViewTo(R.id.menu_1);
						highLight(R.id.menu_1);
					} else if (url.indexOf("/map") >= 0) {
						scrollScrollViewTo(R.id.menu_2);
						highLight(R.id.menu_2);
					} else if (url.indexOf("/help") >= 0) {
						scrollScrollViewTo(R.id.menu_3);
						highLight(R.id.menu_3);
					} else if (url.indexOf("/main") >= 0) {
						if (findViewById(R.id.menu_5).getVisibility() == View.VISIBLE) {
							scrollScrollViewTo(R.id.menu_5);
							highLight(R.id.menu_5);
						} else if (findViewById(R.id.menu_4).getVisibility() == View.VISIBLE) {
							scrollScrollViewTo(R.id.menu_4);
							highLight(R.id.menu_4);
						}
					} else if (url.indexOf("/foundry") >= 0) {
						scrollScrollViewTo(R.id.menu_6);
						highLight(R.id.menu_6);
					} else if (url.indexOf("/user/settings") >= 0) {
						scrollScrollViewTo(R.id.menu_7);
						highLight(R.id.menu_7);
					} else if (url.indexOf("/blackmarket") >= 0) {
						scrollScrollViewTo(R.id.menu_8);
						highLight(R.id.menu_8);
					} else if (url.indexOf("/friend/request") >= 0) {
						scrollScrollViewTo(R.id.menu_5);
						highLight(R.id.menu_5);
					} else if (url.indexOf("/friend") >= 0) {
						scrollScrollViewTo(R.id.menu_11);
						highLight(R.id.menu_11);
					} else if (url.indexOf("/chat") >= 0) {
						scrollScrollViewTo(R.id.menu_12);
						highLight(R.id.menu_12);
					} else if (url.indexOf("/intelligence") >= 0) {
						scrollScrollViewTo(R.id.menu_13);
						highLight(R.id.menu_13);
					} else if (url.indexOf("/payment") >= 0) {
						scrollScrollViewTo(R.id.menu_15);
						highLight(R.id.menu_15);
					} else if (url.indexOf("/dock") >= 0) {
						scrollScrollViewTo(R.id.menu_5);
						highLight(R.id.menu_5);
					}
				}
			}
		});
	}

	public void scrollScrollViewTo(int currentId) {
		int width = getDeviceWidth() / 2;
		// Same centring formula as showNavigetor, without locking the bar.
		int x = super.findViewById(currentId).getLeft() - width + super.findViewById(currentId).getWidth() / 2;
		mHorizontalScrollView.smoothScrollTo(x, 0);// 移动到当前控件
	}

	private void getDeviceInfo() {
		if (collectionInfo != null) {
			// Posts the device information, plus __vuser when stored, on a background thread; the
			// response is not read.
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> params = collectionInfo.getInfo();
					if (getString("__vuser") != null) {
						params.add(new BasicNameValuePair("__vuser", getString("__vuser")));
					}
					String url = "http://ucenter.game-server.example/c/";
					Log.i("params", "params count=" + params.size());
					HttpUtils.doPost(params, url);
				}
			}).start();
		}
	}

	/**
	 * All session values go through AppUtils' keyed storage.
	 */
	private String getString(String key) {
		return AppUtils.getString(MainActivity.this, key);
	}

	private void removeString(String key) {
		AppUtils.removeString(MainActivity.this, key);
	}

	private void putString(String key, String value) {
		AppUtils.putString(MainActivity.this, key, value);
	}

	@JavascriptInterface
	public void switchAccount() {
		// Logs out of the SDK and drops 91__vuser, so the next loginSuccess cannot reuse the old
		// account.
		if (dev91Service.isLogined() ) {
			dev91Service.ndLogout(1, MainActivity.this);
		}
		if (!TextUtils.isEmpty((getString("91__vuser")))) {
			removeString("91__vuser");
		}
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);

		// Set before finish, so page callbacks that fire during teardown do not start a second
		// login screen.
		isSwitchAccount = true;

		finish();
	}

	public void loginSuccess() {
		String __vuser = getString("91__vuser");
		// With a stored SDK user, the login landing page is loaded with is_login=1. Without one,
		// the account flow restarts and this activity finishes.
		if (!TextUtils.isEmpty(__vuser)) {
			isSwitchAccount = false;
			foreWebView.loadUrl(
					buildUrl("http://ucenter.game-server.example/main/?__vuser=" + getString("91__vuser")
							+ "&is_login=1"));
		} else {
			switchAccount();
		}

	}

	@JavascriptInterface
	public void alert(final String message, final String url) {
		// Both arguments are required. The OK button passes url to loadPage, so it must be a path
		// on the app host, such as "/map".
		if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(url)) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(message);
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.str_sure), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							loadPage(url);
						}
					});
					builder.create().show();
				}
			});
		}

	}

	@JavascriptInterface
	public void redirectWebView(final String url) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// "/auth…" paths go to the second game host through buildUrl. Absolute "http…"
				// URLs load unchanged, and anything else is treated as an app-host path; for
				// example, "/map" becomes a loadPage call.
				if (url.startsWith("/auth")) {
					foreWebView.loadUrl(buildUrl("http://ucenter.game-server.example" + url));
				} else if (url.startsWith("http")) {
					foreWebView.loadUrl(url);
				} else {
					loadPage(url);
				}
			}
		});

	}

	@JavascriptInterface
	public void reloadWebView() {
		// Same behaviour as reload, for pages that call this name.
		reload();
	}

	public void sharePicture(Activity activity) {// 分享接口
		// Disabled to prevent a second screenshot; onResumeWork enables it again.
		findViewById(R.id.menu_16).setClickable(false);
		shareVoyage(activity);
		final String __vuser = getString("__vuser");
		if (!TextUtils.isEmpty(__vuser)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String url = "http://app.game-server.example/c/getsharetext/?__vuser=" + __vuser
								+ "&lang=zh_CN&source=91";
						// Only the part before "?" is logged, so the user value never reaches the
						// log.
						Log.i("url", "url=" + url.substring(0, url.indexOf("?")));
						String getResult = HttpUtils.doGet(url);
						Log.i("result", "result=" + getResult);
						if (!TextUtils.isEmpty(getResult)) {
							JSONObject json = new JSONObject(getResult);
							int status = json.getInt("status");
							// Stores the share text only when the reply has status 1 and a
							// non-empty message; otherwise the previously stored text stays.
							if (status == 1) {
								String share_message = json.getString("message");
								if (!TextUtils.isEmpty(share_message)) {
									putString("share_message", share_message);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private void shareVoyage(Activity activity) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String filePath = ImageService.getShareImagePath(MainActivity.this);
				// Deletes the previous image before taking the screenshot, so a failed capture
				// leaves no stale file behind.
				ImageService.clearShareImage(filePath);
				Bitmap mBitmap = ImageService.takeScreenShot(MainActivity.this);
				if (mBitmap != null) {
					ImageService.saveBitmapToFile(mBitmap, filePath);
					putString("filePath", filePath);
					// Reports the outcome through mainHandler as WHAT_SCREEN, with arg1 set to the
					// success or error code.
					Message message = mainHandler.obtainMessage();
					message.arg1 = MainHandler.WHAT_SHARE_SUCCESS;
					message.what = MainHandler.WHAT_SCREEN;
					mainHandler.sendMessage(message);
				} else {
					Message message = mainHandler.obtainMessage();
					message.what = MainHandler.WHAT_SCREEN;
					message.arg1 = MainHandler.WHAT_SHARE_ERROR;
					mainHandler.sendMessage(message);
				}
			}
		});
	}

	public void startShareChoose() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, ChannelActivity.class);
		startActivityForResult(intent, SHARE_SINA_CODE);
		// From here until the result returns, a login redirect reloads /main instead of switching
		// account.
		sharing = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == SHARE_SINA_CODE) {
			sharing = false;
			String return_id = getString("selectId");
			// Restores the button recorded by highLight when share was chosen, but only if it is
			// still visible. It then reloads that button's page with session parameters.
			if (!TextUtils.isEmpty(return_id) && super.findViewById(Integer.parseInt(return_id)).getVisibility()==View.VISIBLE) {
				scrollScrollViewTo(Integer.parseInt(return_id));
				afterShare(Integer.parseInt(return_id));
				highLight(Integer.parseInt(return_id));
			}
		}
	}

	private void afterShare(int id) {
		switch (id) {
		case R.id.menu_4:
		case R.id.menu_5:
			reloadPageAfterShare("/main");
			break;
		case R.id.menu_2:
			reloadPageAfterShare("/map");
			break;
		case R.id.menu_1:
			reloadPageAfterShare("/ship");
			break;
		case R.id.menu_17:
			reloadPageAfterShare("/maintask");
			break;
		case R.id.menu_6:
			reloadPageAfterShare("/foundry");
			break;
		case R.id.menu_13:
			reloadPageAfterShare("/intelligence");
			break;
		case R.id.menu_8:
			reloadPageAfterShare("/blackmarket");
			break;
		case R.id.menu_12:
			reloadPageAfterShare("/chat");
			break;
		case R.id.menu_11:
			reloadPageAfterShare("/friend");
			break;
		case R.id.menu_15:
			reloadPageAfterShare("/payment/?channel_id=91");
			break;
		case R.id.menu_7:
			reloadPageAfterShare("/user/settings");
			break;
		case R.id.menu_3:
			reloadPageAfterShare("/help");
			break;
		// Any id not listed, including the share button itself, falls back to /main.
		default:
			reloadPageAfterShare("/main");
		}
	}

	public void reloadPageAfterShare(String path) {
		// Appends the stored session to the path. For example, "/main" with __vuser u, __rgsid r
		// and __selsv s becomes "/main?__vuser=u&__rgsid=r&__selsv=s". For
		// "/payment/?channel_id=91" every separator is "&". __rgsid and __selsv are added only as
		// a pair.
		if (getString("__vuser") != null && path.indexOf("__vuser") == -1) {
			if (path.indexOf("?") >= 0) {
				path = path + "&__vuser=" + getString("__vuser");
			} else {
				path = path + "?__vuser=" + getString("__vuser");
			}
		}
		if (getString("__rgsid") != null && getString("__selsv") != null) {
			path = path + (path.indexOf("?") >= 0 ? "&" : "?") + "__rgsid=" + getString("__rgsid");
			path = path + "&__selsv=" + getString("__selsv");
		}
		foreWebView.loadUrl(buildUrl("http://app.game-server.example" + path));
	}

	public boolean isAppOnForeground() {
		boolean result = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// A null process list is treated as not in the foreground.
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result = true;
				break;
			}
		}
		return result;
	}

	@JavascriptInterface
	public String getVersionMsg() {
		// Fixed pipe-separated version string returned to the page.
		return "conquest|1.0.2|91";
	}

	public void desprateCookie(String cookie) {
		// Splits the cookie header on ";" and keeps the text after the first "=" of each matching
		// segment; for example, " __rgsid=abc" stores "abc". The __vuser cookie is saved under
		// __cookievuser so it stays apart from the value the page sets.
		String temp[] = cookie.split(";");
		for (int i = 0; i < temp.length; i++) {
			if (temp[i].contains("__vuser")) {
				int j = temp[i].indexOf("=");
				putString("__cookievuser", temp[i].substring(j + 1, temp[i].length()));
			} else if (temp[i].contains("__rgsid")) {
				int j = temp[i].indexOf("=");
				putString("__rgsid", temp[i].substring(j + 1, temp[i].length()));
			} else if (temp[i].contains("__selsv")) {
				int j = temp[i].indexOf("=");
				putString("__selsv", temp[i].substring(j + 1, temp[i].length()));
			}
		}
	}

	public final class LoginProcessListener implements NdMiscCallbackListener.OnLoginProcessListener {

        @Override
        public void finishLoginProcess(int code) {
            // Only success (code 0) shows a message; every other result is ignored.
            switch (code) {
            case 0://登录成功
                alertMessage("\u767b\u5f55\u6210\u529f!");
                break;
            default:
                break;
            }   
        }
	}
}
