/*
 * Hands the activity's SurfaceView a surface through Robolectric's fake holder and follows the
 * report as the surface reaches the layer, the game thread runs to its end and the surface is
 * taken away again.
 */
package ru.fenrilia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/** A process of its own: the game thread is started once per process. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {
	@Test
	public void theSurfaceGoesToTheLayerAndTheGameThreadRunsThrough() throws Exception {
		MainActivity activity = Host.start();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) Host.root(activity).getChildAt(0)).getFakeSurfaceHolder();
		// The report length before the surface calls, so each check below reads only the lines
		// written after it.
		int before = Host.read(MainActivity.REPORT_NAME, "sneaky-exits").length();

		// Creating the surface writes the display line and one setSurface(null).
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		String created = Host.read(MainActivity.REPORT_NAME).substring(before);
		assertTrue(created, created.matches("display: .*\nsetSurface\\(null\\)\n"));

		// The size change starts the game thread; the read below waits for sneaky-game to end.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
		String game = Host.read(MainActivity.REPORT_NAME, "sneaky-game").substring(before + created.length());
		assertTrue(game, game.startsWith("setSurface(null)\nsetSavesDir("));
		assertTrue(game, game.matches("(?s).*\nstage: surface is there, the thread has started\nsetAssets\\(assets, .*Sneaky.app\\)\n"
				+ "stage: resources taken from the APK\nstage: image read, 0 MB\nprobe\\(image 58 bytes, home .*\\)\n"
				+ "stage: the game finished by itself\n"));
		// After the game's run the screen is expected to be kept on; the flag shows once the main
		// looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		int after = Host.read(MainActivity.REPORT_NAME).length();
		// Destroying the surface takes it back from the layer with one more setSurface(null).
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
		assertEquals("setSurface(null)\n", Host.read(MainActivity.REPORT_NAME).substring(after));
	}
}
