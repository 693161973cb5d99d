/*
 * Checks the login path from StartActivity through the NdCommplatform SDK to the passport check
 * and MainActivity. setNextLoginCode decides what the next SDK login reports.
 * doDev91Login.ifLoginSuccess drives the passport check directly with a chosen uin and session id.
 * The saved 91__vuser preference is the visible outcome: after a passport success it holds the
 * derived value, and after a failure or a restart notice it is null.
 */
package com.zalriro.voyage.dev91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.zalriro.utils.AppUtils;
import com.zalriro.utils.doDev91Login;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 5. 91 SDK 初始化，6. 91 登录，17. 切换帐号与退出 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends AppTest {
	private static String vuser() {
		// Reads the 91__vuser value the app saved; null means no user is stored.
		return AppUtils.getString(AppHost.context(), "91__vuser");
	}

	@Test
	public void sdkInitOpensLogin() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(5000).getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	/** 替身通行证按 uin 和 session_id 算出的 __vuser */
	private static String passportVuser(String uin, String sessionId) throws Exception {
		// Formats the MD5 of uin:sessionId as 32 zero-padded hex digits. For example, a digest
		// starting with byte 0x0a keeps its leading 0, which BigInteger.toString(16) alone would
		// drop.
		String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest((uin + ":" + sessionId).getBytes(StandardCharsets.UTF_8))));
		// Only the first 16 hex digits are kept, giving 91_, the uin, an underscore and 16
		// characters.
		return "91_" + uin + "_" + hash.substring(0, 16);
	}

	@Test
	public void loginIsCheckedByPassportThenOpensMain() throws Exception {
		MainActivity main = AppHost.loginToMain();
		NdCommplatform sdk = NdCommplatform.getInstance();
		// The saved value must equal what the passport derives from the SDK's current session,
		// which shows that the app forwarded both fields.
		assertEquals(passportVuser(sdk.getLoginUin(), sdk.getSessionId()), vuser());
		assertFalse(main.isFinishing());

		// session_id 原样送到通行证，& + 空格不会切断或改变它
		NdCommplatform.getInstance().setNextLoginCode(-102);
		// With -102 set, the SDK delivers no login result of its own, so only the explicit
		// ifLoginSuccess call below reaches the passport.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		new doDev91Login(login).ifLoginSuccess(NdCommplatform.STAND_IN_UIN, "a+b&c d");
		// The activity finishes once the passport replies, so waiting on isFinishing orders the
		// read of vuser after it is stored.
		assertTrue(AppHost.waitFor(login::isFinishing, 10000));
		assertEquals(passportVuser(NdCommplatform.STAND_IN_UIN, "a+b&c d"), vuser());
	}

	@Test
	public void loginWhileStoppedWaitsForResume() {
		NdCommplatform.getInstance().setNextLoginCode(-102); // 登录结果不自己到来
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		controller.pause().stop();
		controller.get().enterGame(); // 和 doDev91Login 通过护照验证后一样
		// While stopped, enterGame launches nothing and keeps the activity alive; the request
		// waits for the next resume.
		assertNull(started());
		assertFalse(controller.get().isFinishing());

		// Going back through restart, start and resume makes the waiting enterGame start
		// MainActivity and finish the login screen.
		controller.restart().start().resume();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void passportErrorShowsItsMessageAndFinishes() {
		NdCommplatform.getInstance().setNextLoginCode(-102);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty session id makes the passport reject the login, and the app shows the
		// passport's message as a toast.
		new doDev91Login(login).ifLoginSuccess(NdCommplatform.STAND_IN_UIN, "");
		assertTrue(AppHost.waitFor(login::isFinishing, 10000));
		assertEquals("登录验证失败，缺少uin或session_id", ShadowToast.getTextOfLatestToast());
		assertNull(vuser());
		assertNull(started());

		// 通行证连不上：提示后结束，不会一直停在登录界面
		host.server.stop();
		// With the server stopped the passport is unreachable, and the login activity must still
		// end, this time with a generic error toast.
		LoginActivity unreachable = Robolectric.buildActivity(LoginActivity.class).setup().get();
		new doDev91Login(unreachable).ifLoginSuccess(NdCommplatform.STAND_IN_UIN, "s1");
		assertTrue(AppHost.waitFor(unreachable::isFinishing, 20000));
		assertEquals("服务器出错，请重试", ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void cancelExitsAndOtherCodesShowToast() {
		// -12 is handled as a user cancel and finishes the login screen.
		NdCommplatform.getInstance().setNextLoginCode(-12);
		LoginActivity cancelled = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Idling lets the login result that was queued during setup be handled before asserting.
		idle();
		assertTrue(cancelled.isFinishing());

		// Any other failing code, here -1, only shows a toast and leaves the login screen open.
		NdCommplatform.getInstance().setNextLoginCode(-1);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idle();
		assertEquals("91登录失败", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(started());
	}

	@Test
	public void switchAccountListenerChecksPassportAgainOrForgetsUser() {
		MainActivity main = AppHost.loginToMain();
		WebView web = main.findViewById(R.id.webView);
		String first = vuser();
		// The listener the app registered with the SDK is called directly to produce each
		// switch-account result.
		NdMiscCallbackListener.OnSwitchAccountListener listener = NdCommplatform.getInstance().getSwitchAccountListener();

		// SDK 里换了帐号（新会话），0：重新验证，主页按新的 __vuser 重新加载
		NdCommplatform.getInstance().ndLogin(main, code -> {
		});
		// A fresh ndLogin gives the SDK a new session, so checking again yields a different
		// __vuser than first.
		idle();
		listener.onSwitchAccount(0);
		// Waits until the preference has changed and the page has been reloaded with the new value
		// and is_login=1.
		assertTrue(AppHost.waitFor(() -> vuser() != null && !vuser().equals(first) && shadowOf(web).getLastLoadedUrl()
				.startsWith("http://ucenter.game-server.example/main/?__vuser=" + vuser() + "&is_login=1"), 10000));

		// -51：游戏将重新启动，__vuser 删除
		listener.onSwitchAccount(-51);
		// Idling runs the restart handling before the toast and the preference are checked.
		idle();
		assertEquals("游戏将重新启动", ShadowToast.getTextOfLatestToast());
		assertNull(vuser());
	}

	@Test
	public void backKeyExitsThroughSdk() {
		MainActivity main = AppHost.loginToMain();
		// onKeyDown returns true to show that Back was consumed, and exiting through the SDK
		// finishes MainActivity.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(main.isFinishing());
	}
}
