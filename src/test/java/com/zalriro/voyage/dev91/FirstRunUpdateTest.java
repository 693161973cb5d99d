/*
 * Drives the splash flow end to end. Each test sets the network type and free storage, enters
 * SplashActivity through the video completion in AnimationActivity, and answers each AlertDialog
 * it finds by that dialog's message text. Results are checked in the app's files directory, where
 * the first-run copy writes assets and the updater writes downloaded files plus local_resource.md5
 * and local_resource.dat. Dialogs and activity starts come from background work, so every lookup
 * polls with AppHost.waitFor before asserting. What the update check sees depends on whether
 * host.server is stopped or AppHost points at a temporary folder.
 */
package com.zalriro.voyage.dev91;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.zalriro.view.UpdateApplicationDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** 2. 首次运行（拷贝资源） 3. 更新检查 4. 更新下载。30 秒超时太慢，不测。 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunUpdateTest extends AppTest {
	/**
	 * Relative path of the HTML client, used under both src/main/assets and the files directory so
	 * copied and downloaded files can be compared byte for byte.
	 */
	private static final String HTML = "zh_CN/html_client/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void noNetworkOrShortStorageCloses() {
		// Storage is ample here, so the missing network alone triggers the first prompt; the
		// second half then isolates the storage check.
		AppHost.freeStorage(200);
		ConnectivityManager cm = AppHost.context().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashActivity splash = splash();
		click(alert(R.string.str_disconnect_network), DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());

		AppHost.wifi();
		// Together with the next test this pins the boundary: 49 is refused, while 50 passes.
		AppHost.freeStorage(49); // 不足 50M
		splash = splash();
		click(alert(R.string.str_short_available_memory), DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
		// local_resource.md5 appears only after the first-run copy, so its absence shows that
		// neither refused start copied anything.
		assertFalse(file("local_resource.md5").exists()); // 两次都没有拷贝
	}

	@Test
	public void wifiFirstRunCopiesAndDownloadsTheNewFile() throws IOException {
		AppHost.wifi();
		AppHost.freeStorage(50); // 正好 50M：够用
		SplashActivity splash = splash();
		UpdateApplicationDialog dialog = updateDialog();
		assertStarted(StartActivity.class);
		// 资源已拷贝，新文件已下载（内容与服务器一致，即 MD5 相同）
		assertArrayEquals(bytes(new File("src/main/assets/" + HTML + "off-line.html")), bytes(file(HTML + "off-line.html")));
		// notice.html comes from AppHost.UPDATES, so matching bytes show that a download, not the
		// asset copy, produced it.
		assertArrayEquals(bytes(new File(AppHost.UPDATES, HTML + "notice.html")), bytes(file(HTML + "notice.html")));
		// The label keeps its last value after the dialog is dismissed, so the final 100% can
		// still be read here.
		assertEquals("正在更新中...100%", dialog.text.getText().toString());
		assertFalse(dialog.isShowing());
		assertTrue(splash.isFinishing());
		// 本地版本文件换成服务器的
		assertEquals(server("resource.md5"), new String(bytes(file("local_resource.md5"))));
		assertEquals(server("resource.dat"), new String(bytes(file("local_resource.dat"))));
	}

	@Test
	public void nothingNewEntersWithoutDownloadingAndCopiesOnce() throws IOException {
		// 服务器上只有随包的两个文件
		host.server.stop();
		File dir = new File(tmp.getRoot(), HTML);
		dir.mkdirs();
		for (String name : new String[] { "broken_network.html", "off-line.html" })
			Files.copy(new File("src/main/assets/" + HTML + name).toPath(), new File(dir, name).toPath());
		// A new AppHost over the temporary folder serves only the two bundled pages, so the
		// versions match and nothing needs downloading.
		host = new AppHost(tmp.getRoot());
		AppHost.wifi();
		AppHost.freeStorage(200);
		splash();
		assertStarted(StartActivity.class);
		assertFalse(file("resource.dat").exists()); // 版本号相同，不取 resource.dat
		// No download dialog is shown at all when nothing is new.
		assertNull(shownUpdateDialog());

		// 第二次启动（isCopyed 已设）：不再拷贝，直接检查更新
		File offLine = file(HTML + "off-line.html");
		// Deleting a copied file lets the second launch reveal whether the copy ran again; the
		// file stays missing because the first run already marked the copy as done.
		assertTrue(offLine.delete());
		splash();
		assertStarted(StartActivity.class);
		assertFalse(offLine.exists());
	}

	@Test
	public void mobileDataAsksFirst() {
		AppHost.freeStorage(200); // 默认是移动网络
		SplashActivity splash = splash();
		// Declining the mobile-data prompt finishes the splash without downloading anything.
		click(alert(R.string.str_wifimsg), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());

		splash = splash();
		// A fresh splash is needed because the previous one finished; accepting this time proceeds
		// to the download dialog.
		click(alert(R.string.str_wifimsg), DialogInterface.BUTTON_POSITIVE);
		UpdateApplicationDialog dialog = updateDialog();
		// Polls for up to 20 seconds until the label ends with 100%, meaning every file has been
		// fetched.
		assertTrue(AppHost.waitFor(() -> dialog.text.getText().toString().endsWith("100%"), 20000));
		// 下载框里按返回键：退出
		assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(dialog.isShowing());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void md5UnreachablePromptsAndExits() {
		// With the server down the MD5 fetch fails, which leads to the client-failure prompt
		// instead of any download.
		host.server.stop();
		AppHost.wifi();
		AppHost.freeStorage(200);
		SplashActivity splash = splash();
		click(alert(R.string.str_update_client_failure), DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
		// nextStarted(0) checks without waiting, so a null result confirms the game was not
		// entered.
		assertNull(AppHost.nextStarted(0));
	}

	@Test
	public void failingFilesAreRetriedThenPromptWithoutEntering() throws IOException {
		AppHost.freeStorage(200);
		SplashActivity splash = splash();
		AlertDialog ask = alert(R.string.str_wifimsg);
		// The mobile-data prompt is already up when the server stops, so every file fetched after
		// accepting fails.
		host.server.stop(); // 之后每个文件都下载失败
		click(ask, DialogInterface.BUTTON_POSITIVE);
		AlertDialog prompt = alert(R.string.str_update_client_failure);
		updateDialog(); // 继续后打开了下载框
		// The count is read only after the failure prompt appeared, so all retry rounds have
		// finished by then.
		assertEquals(10, ShadowLog.getLogsForTag("ii").size()); // 重试 10 轮
		// 全部成功时，下载框在最后一个文件 1 秒后报告；等过这段时间，游戏也不应进入
		assertNull(AppHost.nextStarted(2000));
		// local_resource.md5 still matches the bundled asset: a failed update leaves the local
		// version unchanged.
		assertArrayEquals(bytes(new File("src/main/assets/local_resource.md5")), bytes(file("local_resource.md5")));
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
	}

	/** 从启动动画进入 SplashActivity，像应用那样 */
	private static SplashActivity splash() {
		// setup() runs create, start and resume, so the video view exists before its completion
		// listener is taken.
		AnimationActivity animation = Robolectric.buildActivity(AnimationActivity.class).setup().get();
		// Calling the completion listener directly does what the end of the video does, moving the
		// app on to SplashActivity.
		shadowOf((VideoView) animation.findViewById(R.id.videoview)).getOnCompletionListener().onCompletion(null);
		// Waits up to 5 seconds for SplashActivity to be started and returns its instance.
		return AppHost.open(SplashActivity.class, 5000);
	}

	private static AlertDialog alert(int message) {
		String text = AppHost.context().getString(message);
		// The expected text is the assertion message, so a timeout names the prompt that never
		// appeared.
		assertTrue(text, AppHost.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Only the newest dialog is examined, and it must be showing with exactly this
			// message; otherwise polling continues.
			return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the work the button posted, such as finishing the activity or starting
		// downloads, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 打开过的下载框（下载全部失败时，提示框可能已在它之后弹出） */
	private static UpdateApplicationDialog updateDialog() {
		assertTrue(AppHost.waitFor(() -> shownUpdateDialog() != null, 20000));
		return shownUpdateDialog();
	}

	private static UpdateApplicationDialog shownUpdateDialog() {
		// Returns the first UpdateApplicationDialog in the shown list, or null, so later dialogs
		// do not hide it.
		return (UpdateApplicationDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof UpdateApplicationDialog).findFirst().orElse(null);
	}

	private static void assertStarted(Class<?> cls) {
		Intent intent = AppHost.nextStarted(20000);
		// Comparing class names, with null when nothing started, gives a readable failure instead
		// of a NullPointerException.
		assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
	}

	private static File file(String name) {
		return new File(AppHost.context().getFilesDir(), name);
	}

	private static byte[] bytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** 服务器上的版本文件（经代理设置取替身服务器） */
	private static String server(String name) throws IOException {
		// Reads the whole response as one string so it can be compared with the text of the local
		// version file.
		try (InputStream in = new URL("http://update.example/assets/android/" + name).openStream()) {
			return new String(in.readAllBytes());
		}
	}
}
