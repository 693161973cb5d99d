/*
 * Runs the app's first-run path under Robolectric as a single JUnit method. It starts AppHost on
 * the folder given by the "updates" system property, or on AppHost.UPDATES by default, walks to
 * MainActivity printing each screen, and always stops the server.
 */
package com.zalriro.voyage.dev91;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README 的启动命令（不是测试，测试命令不运行它）：替身服务器在 -Dupdates 给的文件夹（默认 src/test/resources/updates）上启动，
 * 应用从清单的启动界面开始，在 Robolectric 下走到主界面，打印每个打开的界面和主界面加载的地址。
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost(new File(System.getProperty("updates", AppHost.UPDATES.getPath())));
		try {
			host.walkToMain(System.out);
		} finally {
			// In finally, so the server is stopped even if a screen fails to open.
			host.server.stop();
		}
	}
}
