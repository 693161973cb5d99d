/*
 * Exercises MainActivity after login: the pages its WebView loads, the androidjs bridge methods
 * called directly as a page would call them, the bottom menu bar, music, dialogs, server choice,
 * gold purchase and in-game resource updates. Most tests start from AppHost.loginToMain, then read
 * the last URL the WebView was asked to load, the saved preferences, or the newest dialog, toast
 * or popup. Bridge calls post their UI work to the main looper, so tests idle or run one task
 * before asserting. Game URLs checked here carry source=91 and lang=zh_CN.
 */
package com.zalriro.voyage.dev91;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.zalriro.utils.AppUtils;
import com.zalriro.utils.FileUtils;
import com.zalriro.view.SettingDialog;
import com.zalriro.view.ShowProgressDialog;
import com.zalriro.view.ShowShipMagnifierDialog;
import com.zalriro.view.ShowSkillAnimationDialog;
import com.zalriro.view.UpdateApplicationDialog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** 7. 主界面，8. androidjs，9. 导航指针，10. 音乐音效，11. 技能动画与放大镜，12. 设置，13. 买金块，18. 游戏内更新 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
	/**
	 * Base address of game pages; menu and redirect URLs are checked as prefixes built on it.
	 */
	private static final String APP = "http://app.game-server.example";

	private static String url(MainActivity main) {
		// The last URL passed to the WebView is what these tests compare.
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static String pref(String key) {
		return AppUtils.getString(AppHost.context(), key);
	}

	private static CharSequence latestAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Returns the message of the newest AlertDialog, or null if none has been shown yet.
		return alert == null ? null : shadowOf(alert).getMessage();
	}

	@Test
	public void startWalksToMainPageWithVuserAndSendsDeviceInfo() {
		// walkToMain follows the whole start path and discards its output into a null stream.
		MainActivity main = host.walkToMain(new PrintStream(OutputStream.nullOutputStream()));
		assertTrue(url(main).startsWith("http://ucenter.game-server.example/main/?__vuser=" + pref("91__vuser")
				+ "&is_login=1&source=91&lang=zh_CN"));
		assertTrue(pref("91__vuser").startsWith("91_" + NdCommplatform.STAND_IN_UIN + "_"));

		// Device info is sent in the background, so the test polls until the server has received
		// channel 91.
		assertTrue(AppHost.waitFor(() -> "91".equals(host.server.deviceInfo().get("channel")), 10000));
		Map<String, String> info = host.server.deviceInfo();
		assertEquals(Build.MODEL, info.get("model"));
		assertEquals("wifi", info.get("network"));
	}

	@Test
	public void menuButtonsLoadTheirPagesWithHighlight() {
		MainActivity main = AppHost.loginToMain();
		// Each menu button loads its page and marks itself selected, which clears the previous
		// selection.
		main.findViewById(R.id.menu_2).performClick();
		assertTrue(url(main).startsWith(APP + "/map?source=91&lang=zh_CN"));
		assertTrue(main.findViewById(R.id.menu_2).isSelected());

		main.findViewById(R.id.menu_15).performClick();
		assertTrue(url(main).startsWith(APP + "/payment/?channel_id=91&source=91&lang=zh_CN"));
		assertTrue(main.findViewById(R.id.menu_15).isSelected());
		assertFalse(main.findViewById(R.id.menu_2).isSelected());
	}

	@Test
	public void loggedOutMenuShowsOfflinePageAndSwitchesAccount() {
		MainActivity main = AppHost.loginToMain();
		// After an SDK logout, the next menu click shows the local off-line page and sends the
		// user to login.
		NdCommplatform.getInstance().ndLogout(1, main);
		main.findViewById(R.id.menu_1).performClick();
		assertEquals("file:///" + main.getFilesDir() + "/zh_CN/html_client/off-line.html", url(main));
		// The menu bar is hidden while a local page is shown.
		assertEquals(View.GONE, main.findViewById(R.id.outline).getVisibility());
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void pageErrorShowsBrokenPageAndReloadReturnsToMain() {
		MainActivity main = AppHost.loginToMain();
		WebView web = main.findViewById(R.id.webView);
		// A host-lookup error replaces the page with broken_network.html from the files directory.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
				APP + "/map");
		assertEquals("file:///" + main.getFilesDir() + "/zh_CN/html_client/broken_network.html", url(main));
		assertEquals(View.GONE, main.findViewById(R.id.outline).getVisibility());

		// 断网页上的“重新加载”：有网时回到主页；其他页面上是 WebView 的 reload
		main.reload();
		// On the broken page, with the network present, reload returns to the main page instead of
		// calling WebView.reload.
		idle();
		assertTrue(url(main).startsWith(APP + "/main?source=91"));
		main.reload();
		idle();
		// The second reload happens on a normal page, so it uses the WebView's own reload, counted
		// once.
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void gameLinksStayInTheWebViewForeignLinksOpenTheBrowser() {
		MainActivity main = AppHost.loginToMain();
		WebView web = main.findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link under the game host returns true and is loaded by the app itself into the
		// WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, APP + "/dock"));
		assertEquals(APP + "/dock", url(main));

		// 外站页面不能拿到 androidjs：不在 WebView 里打开
		assertTrue(client.shouldOverrideUrlLoading(web, "http://evil.example/steal"));
		// The WebView stays on the dock page; the foreign link goes to the system as an
		// ACTION_VIEW intent instead.
		assertEquals(APP + "/dock", url(main));
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://evil.example/steal", browser.getDataString());
	}

	@Test
	public void loginPageOrMissingVuserSwitchesAccount() {
		MainActivity main = AppHost.loginToMain();
		WebView web = main.findViewById(R.id.webView);
		// Starting the ucenter login page logs out of the SDK, clears 91__vuser and restarts the
		// login screen.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://ucenter.game-server.example/auth/login?next=/main", null);
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(NdCommplatform.getInstance().isLogined());
		assertNull(pref("91__vuser"));

		// 没有 91__vuser 时主界面直接去登录
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void sessionCookiesAndUserTokenAreKeptForReload() {
		MainActivity main = AppHost.loginToMain();
		WebView web = main.findViewById(R.id.webView);
		String page = APP + "/main";
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie(page, "__vuser=cv1");
		cookies.setCookie(page, "__rgsid=r1");
		cookies.setCookie(page, "__selsv=s1");
		// onPageFinished copies the __vuser, __rgsid and __selsv cookies into preferences, storing
		// __vuser under the key __cookievuser.
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		assertEquals("cv1", pref("__cookievuser"));
		assertEquals("r1", pref("__rgsid"));
		assertEquals("s1", pref("__selsv"));

		main.setUserAuthToken("u1");
		// The second token replaces the first, so the rebuilt URL carries u2.
		main.setUserAuthToken("u2");
		main.reloadPageAfterShare("/map");
		// reloadPageAfterShare puts the stored token and session cookies before the usual
		// parameters.
		assertTrue(url(main).startsWith(APP + "/map?__vuser=u2&__rgsid=r1&__selsv=s1&source=91"));
		main.clearUserAuthToken();
		// Clearing removes the stored __vuser preference rather than blanking it.
		assertNull(pref("__vuser"));
	}

	@Test
	public void bridgeTextAlertAndRedirect() {
		MainActivity main = AppHost.loginToMain();
		main.showText("你好，船长");
		idle();
		assertEquals("你好，船长", ShadowToast.getTextOfLatestToast());

		main.alert("船已到港", "/dock");
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("船已到港", shadowOf(alert).getMessage());
		// The alert is not cancelable, so the user has to press its button to continue.
		assertFalse(shadowOf(alert).isCancelable());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Pressing the button loads the given path under APP with the standard parameters.
		assertTrue(url(main).startsWith(APP + "/dock?source=91"));

		main.redirectWebView("/auth/logout");
		idle();
		// Paths under /auth go to the ucenter host instead of APP.
		assertTrue(url(main).startsWith("http://ucenter.game-server.example/auth/logout?source=91"));
		main.redirectWebView("http://bbs.example/topic?id=1");
		idle();
		// Absolute URLs are loaded unchanged, with no parameters added.
		assertEquals("http://bbs.example/topic?id=1", url(main));
		main.redirectWebView("/ship");
		idle();
		assertTrue(url(main).startsWith(APP + "/ship?source=91"));
	}

	@Test
	public void bridgeValuesProgressAndVibrate() {
		MainActivity main = AppHost.loginToMain();
		// The bridge reports the display width in pixels.
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, main.getDeviceWidth());
		assertTrue(main.getMobileParams().startsWith("source=91&lang=zh_CN&version="));
		// The version message joins three fields with vertical bars, the last being the channel.
		assertEquals("conquest|1.0.2|91", main.getVersionMsg());
		assertEquals("91", main.getPayChannelId());

		main.showProgressDialog();
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		// showProgressDialog shows a ShowProgressDialog on the main thread, and hideProgressDialog
		// dismisses that same instance.
		assertTrue(progress instanceof ShowProgressDialog && progress.isShowing());
		main.hideProgressDialog();
		idle();
		assertFalse(progress.isShowing());

		main.vibrate();
		Vibrator vibrator = main.getSystemService(Vibrator.class);
		assertTrue(shadowOf(vibrator).isVibrating());
		// vibrate runs for 1000 ms.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void bridgeDrivesMenuBar() {
		MainActivity main = AppHost.loginToMain();
		// The status is stored first and used by the next switchMenu to choose which buttons are
		// visible: sailing shows menu_4 and hides menu_5 and menu_6.
		main.changeStatus("sailing");
		// The query is ignored when matching the button, so /main?from=page while sailing selects
		// menu_4.
		main.switchMenu(APP + "/main?from=page");
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_4).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.menu_5).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.menu_6).getVisibility());
		assertTrue(main.findViewById(R.id.menu_4).isSelected());
		main.changeStatus("inPort");
		// In port menu_4 is hidden, and /maintask selects menu_17.
		main.switchMenu(APP + "/maintask");
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.menu_4).getVisibility());
		assertTrue(main.findViewById(R.id.menu_17).isSelected());
		assertFalse(main.findViewById(R.id.menu_4).isSelected());

		// hide and show toggle the whole bar through the outline view.
		main.changeMenuBarStatus("hide");
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.outline).getVisibility());
		main.changeMenuBarStatus("show");
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.outline).getVisibility());

		// 锁住导航条时任何按钮都回主页
		main.disableNavBar();
		idle();
		main.findViewById(R.id.menu_2).performClick();
		assertTrue(url(main).startsWith(APP + "/main?"));
		// While the bar is locked, the main page's button menu_5 ends up selected whichever button
		// was clicked.
		assertTrue(main.findViewById(R.id.menu_5).isSelected());
		main.enableNavBar();
		idle();
		main.findViewById(R.id.menu_2).performClick();
		assertTrue(url(main).startsWith(APP + "/map?"));
	}

	@Test
	public void pointerArrowOpensItsPage() {
		MainActivity main = AppHost.loginToMain();
		main.changeMenuBarStatus("show"); // 页面登录后显示导航条
		idle();
		main.setPointer("/ship/list");
		shadowOf(Looper.getMainLooper()).runOneTask(); // 只运行 setPointer：箭头动画来回不停，idle 不会结束
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// setPointer opens a popup arrow, selects the target's button and makes other buttons such
		// as menu_2 unclickable.
		assertTrue(popup.isShowing());
		assertTrue(main.findViewById(R.id.menu_1).isSelected());
		assertTrue(main.findViewById(R.id.menu_1).isClickable());
		assertFalse(main.findViewById(R.id.menu_2).isClickable());

		// Tapping the arrow closes the popup, loads the target and makes the other buttons
		// clickable again.
		popup.getContentView().findViewById(R.id.arrows).performClick();
		assertFalse(popup.isShowing());
		// The page loaded is /ship, not the /ship/list that was given, with from=nav_pointer
		// added.
		assertTrue(url(main).startsWith(APP + "/ship?from=nav_pointer&source=91"));
		assertTrue(main.findViewById(R.id.menu_2).isClickable());
	}

	@Test
	public void musicAndSoundPlayFromFilesAndFollowTheScreen() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer in creation order so the test can reach players the app holds
		// privately.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Every source reports a 60-second length, so playback is still running across the idle
		// periods below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity main = AppHost.loginToMain();
		File sound = new File(main.getFilesDir(), "sound");
		sound.mkdirs();
		// playMusic and playSound open files by name from the sound folder in the files directory.
		Files.write(new File(sound, "sea.mp3").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(sound, "cannon.mp3").toPath(), new byte[] { 4, 5, 6 });

		// Called with 1, playMusic is expected to loop the track.
		main.playMusic("sea.mp3", 1);
		main.playSound("cannon.mp3");
		idle();
		MediaPlayer music = players.get(0), effect = players.get(1); // MusicService：先音乐，后音效
		assertTrue(music.isPlaying() && music.isLooping());
		assertTrue(effect.isPlaying());

		// 离开屏幕时暂停，回来时接着放；锁屏时回来，解锁后才接着放，主线程不空转
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(main);
		assertFalse(music.isPlaying());
		KeyguardManager keyguard = main.getSystemService(KeyguardManager.class);
		// Restricted input mode marks the screen as locked.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		Thread unlockLater = new Thread(() -> { // 主线程空转时也能结束：这时下面的断言失败
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			shadowOf(keyguard).setinRestrictedInputMode(false);
		});
		unlockLater.start();
		// Resuming while locked must not restart the music; it stays paused until the unlock is
		// seen.
		instrumentation.callActivityOnResume(main);
		assertFalse(music.isPlaying());
		unlockLater.join();
		// Idling after the unlock lets the app's next check see the unlocked screen and resume the
		// music.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(music.isPlaying());

		// 停掉后，离开再回来也不再放（停止的播放器不能 seekTo）
		main.musicStops();
		assertFalse(music.isPlaying());
		// With ASSERT set, any call the stopped player's state forbids, such as seekTo, fails the
		// test.
		shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		assertFalse(music.isPlaying());
	}

	@Test
	public void skillAnimationClosesItselfAndMagnifierClosesOnTap() {
		MainActivity main = AppHost.loginToMain();
		idle();
		main.showSkillLCDAnimation("left", "火炮齐射", "2");
		shadowOf(Looper.getMainLooper()).runOneTask(); // 只显示，动画还没走
		Dialog skill = ShadowDialog.getLatestDialog();
		assertTrue(skill instanceof ShowSkillAnimationDialog && skill.isShowing());
		// Back is ignored while the skill animation runs; the dialog closes only when the
		// animation ends.
		skill.onBackPressed();
		assertTrue(skill.isShowing());
		idle(); // 动画走完
		assertFalse(skill.isShowing());

		main.showShipMagnifier("黄金号", "速度 +10", "/ship/none.png");
		idle();
		Dialog ship = ShadowDialog.getLatestDialog();
		assertTrue(ship instanceof ShowShipMagnifierDialog && ship.isShowing());
		// The first content child holds the ship name as its first TextView and the description as
		// its last.
		ViewGroup layout = (ViewGroup) ((ViewGroup) ship.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("黄金号", ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals("速度 +10", ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString());
		// A tap anywhere on the layout closes the magnifier.
		layout.performClick();
		assertFalse(ship.isShowing());
	}

	@Test
	public void settingsPickAServerAndLoadItsMainPage() {
		// Adding a second server gives the list two entries, the default and 2区.
		host.server.addGameServer("2区", "s2.game-server.example");
		MainActivity main = AppHost.loginToMain();
		main.findViewById(R.id.menu_14).performClick();
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SettingDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		Dialog settings = ShadowDialog.getLatestDialog();
		ListView list = settings.findViewById(R.id.server_list);
		assertEquals(2, list.getCount());
		// Choosing item 1 and confirming loads that server's /main directly, with no extra
		// parameters.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		settings.findViewById(R.id.confirm).performClick();
		assertEquals("http://s2.game-server.example/main", url(main));
		assertFalse(settings.isShowing());
	}

	@Test
	public void buyGoldAsksForLoginThenPaysTheServersOrder() {
		MainActivity main = AppHost.loginToMain();
		String order = APP + "/payment/order/?productId=gold_60&subject=gold&totalPrice=6";
		// After logout, buying asks the user to log in first; confirming logs into the SDK and
		// reports success.
		NdCommplatform.getInstance().ndLogout(1, main);
		main.chargeForGoldWithUrl(order, "91");
		idle();
		assertEquals("您尚未登录91帐号，请先登录", latestAlert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(NdCommplatform.getInstance().isLogined());
		assertEquals("登录成功!", latestAlert());

		// 替身支付默认未支付；再开一个主界面付成功的（同一界面的下单标记由下单线程清除）
		main.chargeForGoldWithUrl(order, "91");
		// The order request and payment finish off the main thread, so the result alert is polled
		// for.
		assertTrue(AppHost.waitFor(() -> "购买失败".equals(String.valueOf(latestAlert())), 10000));
		// 0 makes the next payment succeed.
		NdCommplatform.getInstance().setPayResult(0);
		AppHost.loginToMain().chargeForGoldWithUrl(order, "91");
		assertTrue(AppHost.waitFor(() -> "购买成功,您的金块将在5分钟内到账".equals(String.valueOf(latestAlert())), 10000));
	}

	@Test
	public void pageUpdateDownloadsNewFileAndReloads() throws Exception {
		MainActivity main = AppHost.loginToMain();
		AppHost.wifi();
		FileUtils.copy(main, main.getAssets().list(""), null); // SplashActivity 首次运行的复制
		File dir = main.getFilesDir();
		File notice = new File(AppHost.UPDATES, "zh_CN/html_client/notice.html"); // 服务器上的新文件

		// Given the new version v2, the app downloads the changed files behind the update dialog
		// and then stores v2 as local_resource.md5.
		main.updateClientResource("v2");
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateApplicationDialog, 10000));
		// The update counts as complete once local_resource.md5 reads v2 and local_resource.dat
		// lists notice.html followed by a colon and its value.
		assertTrue(AppHost.waitFor(() -> "v2".equals(FileUtils.readFromFileDir(dir, "local_resource.md5"))
				&& String.valueOf(FileUtils.readFromFileDir(dir, "local_resource.dat")).startsWith("/zh_CN/html_client/notice.html:"), 20000));
		assertArrayEquals(Files.readAllBytes(notice.toPath()),
				Files.readAllBytes(new File(dir, "zh_CN/html_client/notice.html").toPath()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After the update the page is reloaded exactly once.
		assertEquals(1, shadowOf((WebView) main.findViewById(R.id.webView)).getReloadInvocations());
	}
}
