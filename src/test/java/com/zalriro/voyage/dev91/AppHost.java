/*
 * Test-side host helpers shared by the tests and the start command. It starts a StandInServer,
 * fakes Wi-Fi and free storage through Robolectric shadows, and drives the main looper while
 * polling a condition. It also takes the intents the app starts, one by one, and launches the
 * matching activities. walkToMain chains these in the first-run order from the launch animation to
 * the main screen.
 */
package com.zalriro.voyage.dev91;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.StatFs;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/**
 * 宿主的那一份（测试与启动命令共用）：替身服务器、Wi-Fi、剩余空间、视频播完、逐个启动应用打开的界面、运行主线程消息。
 */
public class AppHost {
	/**
	 * Relative to the working directory, so the run must start from the project root.
	 */
	public static final File UPDATES = new File("src/test/resources/updates");

	public final StandInServer server;

	/**
	 * Starts the server at once; the caller must call server.stop, as AppStart does in its finally
	 * block.
	 */
	public AppHost(File updateDir) throws IOException {
		server = new StandInServer(updateDir);
		server.start();
		server.pointJvmHere();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** 当前网络为 Wi-Fi */
	public static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** files 目录剩余空间（MB） */
	public static void freeStorage(int mb) {
		// Counts 256 blocks per megabyte, so freeStorage(200) registers 51200 blocks as total,
		// free and available.
		ShadowStatFs.registerStats(context().getFilesDir(), mb * 256, mb * 256, mb * 256);
	}

	/** 运行主线程消息，直到条件成立（最多 timeoutMs） */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs pending main-thread messages first, so UI-thread posts from background work can
			// change the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Polls every 20 ms; an interrupt ends the wait with false.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** 等应用启动下一个界面，返回其 Intent */
	public static Intent nextStarted(long timeoutMs) {
		// A one-slot array lets the lambda store the intent it polled.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call sees the next launch
		// in order.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
				timeoutMs);
		return started[0];
	}

	/** 等应用启动 cls 界面，并像系统那样把它启动起来 */
	public static <T extends Activity> T open(Class<T> cls, long timeoutMs) {
		Intent intent = nextStarted(timeoutMs);
		// A timeout (null) or a different activity fails right away, and the message names what
		// was actually started.
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
		}
		// setup runs the activity through create, start and resume with the app's own intent.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** 从登录界面（91 替身登录、护照验证）走到主界面 */
	public static MainActivity loginToMain() {
		// Only LoginActivity is built; the wait then expects MainActivity to be the next activity
		// started.
		Robolectric.buildActivity(LoginActivity.class).setup();
		return open(MainActivity.class, 10000);
	}

	/** 首次运行（Wi-Fi、空间足够）从启动动画走到主界面，边走边报告每个界面 */
	public MainActivity walkToMain(java.io.PrintStream out) {
		// Wi-Fi and free space are set before the first activity, so the startup checks see them.
		wifi();
		freeStorage(200);
		AnimationActivity animation = Robolectric.buildActivity(AnimationActivity.class).setup().get();
		out.println("screen: AnimationActivity");
		VideoView video = animation.findViewById(R.id.videoview);
		// Calls the VideoView's completion listener directly, as if the video had finished
		// playing.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Each open consumes one started intent, so these calls must follow the app's real launch
		// order.
		open(SplashActivity.class, 5000);
		out.println("screen: SplashActivity (assets copied, update checked with " + server.port() + ")");
		// The longest wait, since this step runs after SplashActivity copies assets and checks for
		// updates.
		open(StartActivity.class, 60000);
		out.println("screen: StartActivity");
		open(LoginActivity.class, 10000);
		out.println("screen: LoginActivity");
		MainActivity main = open(MainActivity.class, 10000);
		out.println("screen: MainActivity");
		// Prints the last URL the main WebView loaded, as the shadow recorded it.
		out.println("url: " + shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		return main;
	}
}
