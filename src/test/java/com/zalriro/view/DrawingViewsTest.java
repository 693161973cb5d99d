/*
 * Robolectric tests for three custom-drawn views: LoadingView, GameView's progress bar, and
 * AnimationSurfaceView's frame loop. Positions and frames are checked by reading ShadowCanvas
 * descriptions through shipX and description. A StandInServer is started on a temporary folder
 * before each test and stopped after.
 */
package com.zalriro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.View;

import com.nd.commplatform.NdCommplatform;
import com.zalriro.download.GameView;
import com.zalriro.voyage.dev91.AppHost;
import com.zalriro.voyage.dev91.R;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import standin.StandInServer;

/** 19. 绘制的视图：加载条 LoadingView、更新进度条 GameView、帧动画 AnimationSurfaceView */
@RunWith(RobolectricTestRunner.class)
public class DrawingViewsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandInServer server;
	private Activity activity;

	@Before
	public void setUp() throws IOException {
		// Resets NdCommplatform's static state so no test inherits state from an earlier one.
		NdCommplatform.reset();
		server = new StandInServer(tmp.getRoot());
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadingViewDrawsFromAssetsAndItsShipMoves() {
		LoadingView view = new LoadingView(activity);
		// A missing asset image fails here, because drawBitmap throws on the first draw.
		int start = shipX(view); // 资源图片缺失时 drawBitmap 会抛出
		// Passes only if the ship's x grows while AppHost.waitFor runs main-looper messages,
		// within 5 s.
		assertTrue(AppHost.waitFor(() -> shipX(view) > start, 5000));
	}

	@Test
	public void gameViewStepsFollowLoadFile() {
		// A 480 px wide bar split into 10 steps of 40 px each.
		GameView bar = new GameView(activity, 480, 800, 10); // 每步 (480-74)/10 = 40，上限 406；小船在 loading+29
		bar.loadFile(1);
		// After one step the ship is drawn at x = 15 + 40 + 29 = 84.
		assertEquals(15 + 40 + 29, shipX(bar));
		for (int i = 2; i <= 9; i++)
			bar.loadFile(i);
		// After step 9 the ship is at 480 - 120 + 29 = 389.
		assertEquals(480 - 120 + 29, shipX(bar)); // 倒数第二步直接设为 宽-120
		bar.loadFile(10);
		// A step number past the total must leave the position where step 10 put it, x = 429.
		bar.loadFile(11); // 超过总数的忽略
		assertEquals(400 + 29, shipX(bar));

		GameView one = new GameView(activity, 480, 800, 1);
		one.loadFile(1);
		// With a single step the first call reaches the cap, giving 480 - 74 + 29 = 435.
		assertEquals(480 - 74 + 29, shipX(one)); // 15+406 封顶
	}

	@Test
	public void surfaceViewDrawsFramesOfTheDrawableAndWraps() throws InterruptedException {
		Canvas canvas = new Canvas(Bitmap.createBitmap(96, 32, Bitmap.Config.ARGB_8888));
		// 宿主的那一份：给出可画的 Surface
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (p, m, a) -> m.getName().equals("lockCanvas") ? canvas : null);
		List<Integer> frames = new CopyOnWriteArrayList<Integer>();
		// The drawable is 96x32, so each of the 3 frames is 32 px wide.
		AnimationSurfaceView view = new AnimationSurfaceView(activity, R.drawable.destory, 1, 3) { // 96x32，3 帧
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}

			@Override
			public void drawFrame(int frame, Canvas c, Paint paint) {
				// Records the frame index before the real drawing, so the order of calls can be
				// checked.
				frames.add(frame);
				super.drawFrame(frame, c, paint);
			}
		};
		view.surfaceCreated(holder);
		assertTrue(AppHost.waitFor(() -> frames.size() >= 4, 5000));
		view.surfaceDestroyed(holder);
		// The fourth recorded frame is 0 again, which shows the index wraps after frame 2.
		assertEquals(List.of(0, 1, 2, 0), frames.subList(0, 4));
		// Frame 2 draws the bitmap at x = -64, so its 64..96 slice lands in the canvas.
		assertTrue(description(canvas).contains("drawable/destory at (-64,0)")); // 第 3 帧取自图片 x=64 处

		// Surface 重建（应用回到前台）后接着画
		Thread.sleep(400); // 旧线程画完最后一帧后结束
		int drawn = frames.size();
		view.surfaceCreated(holder);
		// At least two new frames must follow the second surfaceCreated, which shows drawing
		// restarts after the surface is rebuilt.
		assertTrue(AppHost.waitFor(() -> frames.size() >= drawn + 2, 5000));
		view.surfaceDestroyed(holder);
	}

	/** 画一遍，返回小船（唯一画在 y=0 的图片）的 x */
	private static int shipX(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// Finds the first bitmap drawn at y=0; the regex matches only non-negative x values.
		Matcher m = Pattern.compile("Bitmap at \\((\\d+),0\\)").matcher(description(canvas));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	private static String description(Canvas canvas) {
		return ((ShadowCanvas) Shadow.extract(canvas)).getDescription();
	}
}
