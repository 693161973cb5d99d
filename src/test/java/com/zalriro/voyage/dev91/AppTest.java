/*
 * Base class for the Robolectric tests. Before each test it resets NdCommplatform and builds an
 * AppHost that serves AppHost.UPDATES, and after each test it stops that server. Its helpers run
 * every queued main-looper task and take the next activity the application started.
 */
package com.zalriro.voyage.dev91;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nd.commplatform.NdCommplatform;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** 各测试类共用：每个测试重置 91 SDK 替身，在 AppHost.UPDATES 上启动替身服务器，结束时停掉 */
public abstract class AppTest {
	protected AppHost host;

	@Before
	public void startHost() throws IOException {
		NdCommplatform.reset();
		host = new AppHost(AppHost.UPDATES);
	}

	@After
	public void stopHost() {
		host.server.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 应用刚启动的界面（没有时为 null） */
	protected static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
