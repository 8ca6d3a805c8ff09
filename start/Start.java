/*
 * The start: plays the host's part as Android would, and no more. It registers the Downloads
 * stand-in, has Robolectric create and resume MainActivity, hands its SurfaceView a surface, waits
 * for the game thread and prints the startup report. It is not one of the tests; the README says
 * how to run it.
 */
package ru.fenrilia.port;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.MediaDownloads;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(MediaDownloads.class, "media");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		if (root.getChildAt(0) instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
			for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("sneaky-")) t.join();
			shadowOf(Looper.getMainLooper()).idle();
		}
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		System.out.print(new String(Files.readAllBytes(new File(downloads, MainActivity.REPORT_NAME).toPath()), "UTF-8"));
		System.out.println("kept logs: " + Arrays.toString(new File(downloads, "sneaky-logs").list()));
		// What the layer asked of the activity, which is not in the report.
		System.out.println("screen kept on: " + ((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
		System.out.println("keyboard shown: " + shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
	}
}
