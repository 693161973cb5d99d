/*
 * Covers sharing from the main screen. The share menu saves a screenshot and a message,
 * ChannelActivity offers Weibo login, logout and cancel, and ShareActivity posts the text and
 * image to the test server. WeiboAuth.setAccount and setNextOutcome choose the next authorization
 * result, and AccessTokenKeeper holds the saved token between screens. Activities started by
 * another one are fetched with AppHost.open, and results are handed back by hand with
 * receiveResult.
 */
package com.zalriro.voyage.dev91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.zalriro.utils.AppUtils;
import com.zalriro.weibo.android.sdk.AccessTokenKeeper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 14. 菜单分享  15. 微博频道  16. 发微博 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

	/**
	 * Set by openChannel so tests can hand the channel's result back to the main screen.
	 */
	private MainActivity main;

	@Before
	public void resetWeibo() {
		// Every test starts from the default account and no forced outcome, so authorization
		// succeeds unless a test says otherwise.
		WeiboAuth.setAccount("weibo_user");
		WeiboAuth.setNextOutcome(null);
	}

	private static Context ctx() {
		return AppHost.context();
	}

	/** 登录到主界面，先点“地图”，再点分享按钮，等分享文字取到，打开频道界面 */
	private ChannelActivity openChannel() {
		main = AppHost.loginToMain();
		// The token ends up in the share message, which the first test checks.
		main.setUserAuthToken("vuser_share");
		main.findViewById(R.id.menu_2).performClick();
		// Clicking the map button first records the tab the main screen returns to after sharing.
		main.findViewById(R.id.menu_16).performClick();
		ChannelActivity channel = AppHost.open(ChannelActivity.class, 5000);
		// The share text is produced in the background, so the channel is returned only once
		// share_message is stored.
		assertTrue(AppHost.waitFor(() -> AppUtils.getString(ctx(), "share_message") != null, 5000));
		return channel;
	}

	private static boolean toasted(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	private static boolean waitToast(int resId) {
		return AppHost.waitFor(() -> toasted(ctx().getString(resId)), 5000);
	}

	/** 频道界面点“分享”（必要时授权），打开发微博界面 */
	private static ShareActivity share(ChannelActivity channel) {
		channel.findViewById(R.id.sina).performClick();
		return openShare();
	}

	/** 打开频道界面启动的发微博界面，等昵称查询有结果 */
	private static ShareActivity openShare() {
		ShareActivity share = AppHost.open(ShareActivity.class, 5000);
		TextView nick = share.findViewById(R.id.nick_name);
		// The wait also ends when the screen finishes, as it does when the token is rejected; a
		// timeout is not asserted here.
		AppHost.waitFor(() -> nick.length() > 0 || share.isFinishing(), 5000);
		return share;
	}

	/** 发微博界面关闭后，像系统那样把结果交给频道界面 */
	private static void returnTo(ChannelActivity channel, ShareActivity share) {
		assertTrue(share.isFinishing());
		// The channel receives the compose screen's result code together with the compose intent
		// and no data.
		shadowOf(channel).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), null);
	}

	@Test
	public void shareMenuSavesScreenshotAndReloadsSavedTabOnReturn() {
		ChannelActivity channel = openChannel();
		String filePath = AppUtils.getString(ctx(), "filePath");
		// The screenshot path is kept in preferences, and the file it names is not empty.
		assertTrue(new File(filePath).length() > 0);
		assertTrue(AppUtils.getString(ctx(), "share_message").contains("vuser_share"));

		// 取消：频道界面以10返回，主界面重新加载分享前选中的“地图”
		channel.findViewById(R.id.cancelShare).performClick();
		assertTrue(channel.isFinishing());
		// Cancel finishes the channel with result 10, the same code the channel returns after a
		// successful post.
		assertEquals(10, shadowOf(channel).getResultCode());
		// Given 10, the main screen reloads the tab chosen before sharing, with the stored token.
		shadowOf(main).receiveResult(channel.getIntent(), 10, null);
		String url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://app.game-server.example/map?__vuser=vuser_share&"));
		assertTrue(main.findViewById(R.id.menu_2).isSelected());
	}

	@Test
	public void composeUploadsTextAndScreenshotThenBothScreensClose() {
		WeiboAuth.setAccount("captain_of_the_seas");
		ChannelActivity channel = openChannel();
		String filePath = AppUtils.getString(ctx(), "filePath");
		long imageLength = new File(filePath).length();

		// 没有token：先授权，保存token，再打开发微博界面
		ShareActivity share = share(channel);
		assertTrue(AccessTokenKeeper.isLogin(ctx()));
		// Nicknames longer than eight characters are cut to seven plus two dots, so
		// captain_of_the_seas becomes captain..
		assertEquals("captain..", ((TextView) share.findViewById(R.id.nick_name)).getText().toString());
		String text = AppUtils.getString(ctx(), "share_message");
		// The counter shows the characters left, 140 minus the text length.
		assertEquals(String.valueOf(140 - text.length()),
				((TextView) share.findViewById(R.id.share_amount)).getText().toString());

		// 空内容只提示
		EditText input = share.findViewById(R.id.content_text);
		// Whitespace alone counts as empty: a toast is shown and nothing is posted.
		input.setText(" ");
		share.findViewById(R.id.share_content).performClick();
		assertTrue(waitToast(R.string.str_content_message));
		assertFalse(share.isFinishing());
		assertTrue(host.server.statuses().isEmpty());

		input.setText(text);
		share.findViewById(R.id.share_content).performClick();
		// After a successful post the compose screen finishes, and the server holds the text with
		// the full screenshot, whose file and path preference are then removed.
		assertTrue(AppHost.waitFor(share::isFinishing, 5000));
		assertTrue(waitToast(R.string.str_content_message_success));
		assertEquals(1, host.server.statuses().size());
		assertEquals(text, host.server.statuses().get(0).text);
		assertEquals(imageLength, host.server.statuses().get(0).imageLength);
		assertFalse(new File(filePath).exists());
		assertNull(AppUtils.getString(ctx(), "filePath"));

		// Result 1 makes the channel finish with 10 as well.
		assertEquals(1, shadowOf(share).getResultCode());
		returnTo(channel, share);
		assertTrue(channel.isFinishing());
		assertEquals(10, shadowOf(channel).getResultCode());
	}

	@Test
	public void rejectedTokenAuthorizesAgainAndLogoutClearsIt() {
		WeiboAuth.setAccount("sailor_8");
		ChannelActivity channel = openChannel();
		ShareActivity share = share(channel);
		// 8个字符的昵称不缩短
		assertEquals("sailor_8", ((TextView) share.findViewById(R.id.nick_name)).getText().toString());
		share.findViewById(R.id.share_back).performClick();
		returnTo(channel, share);
		assertFalse(channel.isFinishing());

		// 服务器不认保存的token：用户查询失败 -> 4 -> 重新授权，再打开发微博界面
		String oldToken = AccessTokenKeeper.readAccessToken(ctx()).getToken();
		// With all tokens revoked the user lookup fails, and the compose screen reports this by
		// finishing with result 4.
		host.server.revokeAllTokens();
		share = share(channel);
		assertEquals(4, shadowOf(share).getResultCode());
		// On result 4 the channel authorizes again and opens a new compose screen, which openShare
		// picks up.
		returnTo(channel, share);
		share = openShare();
		assertEquals("sailor_8", ((TextView) share.findViewById(R.id.nick_name)).getText().toString());
		// Authorizing again saved a different token.
		assertFalse(oldToken.equals(AccessTokenKeeper.readAccessToken(ctx()).getToken()));

		// 注销：收回并清除token；没有token时提示先登录
		channel.findViewById(R.id.sinaDestory).performClick();
		assertTrue(waitToast(R.string.str_destory_sina_success));
		assertFalse(AccessTokenKeeper.isLogin(ctx()));
		channel.findViewById(R.id.sinaDestory).performClick();
		assertTrue(waitToast(R.string.str_login_first));
	}

	@Test
	public void authCancelFailAndInvalidOnlyToast() {
		ChannelActivity channel = openChannel();
		// Each outcome name makes the next authorization end that way; none of them saves a token
		// or opens the compose screen.
		WeiboAuth.setNextOutcome("cancel");
		channel.findViewById(R.id.sina).performClick();
		assertTrue(waitToast(R.string.str_weibosdk_toast_auth_canceled));

		WeiboAuth.setNextOutcome("fail");
		channel.findViewById(R.id.sina).performClick();
		assertTrue(AppHost.waitFor(() -> toasted("授权失败"), 5000));

		WeiboAuth.setNextOutcome("invalid");
		channel.findViewById(R.id.sina).performClick();
		// The invalid outcome shows the failure text followed by the returned code on a new line.
		String failed = ctx().getString(R.string.str_weibosdk_toast_auth_failed) + "\nObtained the code: 21330";
		assertTrue(AppHost.waitFor(() -> toasted(failed), 5000));

		assertFalse(AccessTokenKeeper.isLogin(ctx()));
		// After all three outcomes no activity has been started and the channel is still open.
		assertNull(shadowOf(channel).getNextStartedActivity());
		assertFalse(channel.isFinishing());
	}
}
