/*
 * Drives a started MainActivity through pause and resume, audio mode and focus, touches, keyboard
 * edits, insets, the keep-screen-on call and Back. For the layer-facing calls, it checks what each
 * one passed to the layer by reading the lines appended to the startup report. The news helper
 * keeps the report length seen so far, so each assertion sees only the lines written since the
 * previous call. Each test using it calls it once after the start to drop what the start wrote.
 */
package ru.fenrilia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MediaDownloads;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/**
	 * Characters of the report already returned by news; the report only grows, so the rest is
	 * new.
	 */
	private int seen;

	/** What the report got since the last call. */
	private String news() throws Exception {
		// Runs the main looper's queue first, so work waiting there has written its lines before
		// the report is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Also waits for the sneaky-exits thread, if it is still alive, so its lines cannot land
		// after this read.
		String report = Host.read(MainActivity.REPORT_NAME, "sneaky-exits");
		String news = report.substring(seen);
		seen = report.length();
		return news;
	}

	@Test
	public void pauseResumeCallsAndFocusPauseTheGameAndItsSound() throws Exception {
		Robolectric.setupContentProvider(MediaDownloads.class, "media");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		news();
		controller.pause();
		assertEquals("appPause()\nsoundPause(true)\n", news());
		// A second pause in a row writes nothing, so the game and its sound are paused only once.
		controller.pause();
		assertEquals("", news());
		controller.resume();
		// Resume undoes the pause in reverse order: the sound first, then the game, then
		// soundSolo.
		assertEquals("soundPause(false)\nappResume()\nsoundSolo()\n", news());

		AudioManager am = controller.get().getSystemService(AudioManager.class);
		// A call pauses only the sound; the game is not paused.
		am.setMode(AudioManager.MODE_IN_CALL);
		assertEquals("soundPause(true)\n", news());
		am.setMode(AudioManager.MODE_NORMAL);
		assertEquals("soundPause(false)\n", news());
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		// A loss that allows ducking is ignored; only a full loss pauses the sound and a gain
		// resumes it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals("", news());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals("soundPause(true)\n", news());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("soundPause(false)\n", news());
	}

	/**
	 * Builds an event whose pointers come from x,y pairs in xy, pointer i getting id i; four
	 * floats give two pointers.
	 */
	private static MotionEvent event(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesGoToTheLayerPointerByPointer() throws Exception {
		MainActivity activity = Host.start();
		news();
		// Pointer index 1 placed in the action's index bits, so the POINTER_DOWN and POINTER_UP
		// below name the second pointer.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
		activity.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 300, 400));
		activity.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 210, 310, 410));
		activity.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 110, 210, 310, 410));
		activity.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 120, 220));
		// Each line is touch(pointer id, action code, x, y) in the layer's own codes: each down
		// gives 0 for its pointer only, the move gives 1 for every pointer, the pointer-up gives 3
		// for pointer 1 alone, and the cancel gives 4.
		assertEquals("touch(0, 0, 100.0, 200.0)\ntouch(1, 0, 300.0, 400.0)\n"
				+ "touch(0, 1, 110.0, 210.0)\ntouch(1, 1, 310.0, 410.0)\ntouch(1, 3, 310.0, 410.0)\n"
				+ "touch(0, 4, 120.0, 220.0)\n", news());
	}

	@Test
	public void keyboardEditsEnterDeleteAndInsetsGoToTheLayer() throws Exception {
		MainActivity activity = Host.start();
		// The keyboard's field is the root's second child, after the SurfaceView.
		EditText field = (EditText) Host.root(activity).getChildAt(1);
		activity.showKeyboard(true, "cat");
		news();
		field.setText("cart");
		// From "cat" to "cart" the shared start is "ca", so one backspace removes "t" and then "r"
		// and "t" follow as one imeText each.
		assertEquals("imeBackspace()\nimeText(r)\nimeText(t)\n", news());
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Both the Enter key and the Done action send a newline, written escaped in the report.
		assertEquals("imeText(\\n)\nimeText(\\n)\n", news());
		field.setText("");
		// Drops what clearing the field wrote, so the next check sees only the Delete key.
		news();
		// With the field already empty, Delete still reaches the layer as a backspace.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("imeBackspace()\n", news());

		Host.root(activity).dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true)
				.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700)).build());
		// Visible keyboard insets pass their bottom height, here 700.
		assertEquals("imeFrame(true, 700)\n", news());
		Host.root(activity).dispatchApplyWindowInsets(new WindowInsets.Builder().build());
		// Insets with no keyboard give a hidden frame of 0 and then a dismissal.
		assertEquals("imeFrame(false, 0)\nimeDismissed()\n", news());
	}

	@Test
	public void theScreenStaysOnWhenAskedAndBackIsIgnored() throws Exception {
		MainActivity activity = Host.start();
		activity.keepScreenOn(true);
		// The window flag is checked only after the main looper has run its queue.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.keepScreenOn(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back, pressed and released, leaves the activity open.
		assertFalse(activity.isFinishing());
	}
}
