/*
 * Starts a native game layer inside an Android activity and feeds it everything the platform
 * supplies. onCreate writes device details and earlier exits to a startup report and installs a
 * process-wide crash handler. startGame then loads the library and builds a full-screen
 * SurfaceView with a hidden one-pixel text field. The surface callbacks hand each surface to the
 * native side, and the first surfaceChanged starts the single game thread, which reads the image
 * asset and stays in probe until the game ends. Pause and resume, calls, audio focus, touches and
 * keyboard edits become native calls, all of them gated on the static loaded and playing flags.
 */
package ru.fenrilia.port;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.savegame.SavesRestoringPortable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the native port: loads the layer, hands it a surface, touch, keyboard and sound events, and writes a
 * startup report while it gets going.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * Tag for every logcat line this class writes.
	 */
	static final String TAG = "sneaky";
	/**
	 * Asset name that read() loads in full and passes to probe.
	 */
	static final String IMAGE = "sneaky.arm64";
	/**
	 * Folder name under the app's files dir; its absolute path goes to both setAssets and probe.
	 */
	static final String BUNDLE = "Sneaky.app";

	/**
	 * Set only after System.loadLibrary succeeds; every path that reaches a native method checks
	 * it first. Being static, it survives a re-created activity, so the library is loaded once per
	 * process.
	 */
	private static boolean layerLoaded;
	/**
	 * Starts true so the first onResume's startPlaying does nothing; only stopPlaying turns it
	 * false, and only startPlaying turns it back.
	 */
	private static boolean playing = true;
	/**
	 * The single game thread; once non-null, later surfaceChanged calls only hand over the new
	 * surface.
	 */
	private static Thread worker;
	/**
	 * True between showKeyboard(true) and showKeyboard(false); the inset listener uses it to
	 * report a keyboard the user closed while the game still wanted it.
	 */
	private boolean keyboardWanted;
	private EditText field;
	/**
	 * The field text as last passed on; handDown compares new text against it.
	 */
	private String lastText = "";
	/**
	 * Kept so the same listener can be unregistered with LISTEN_NONE and registered again on the
	 * next resume.
	 */
	private PhoneStateListener callListener;
	/**
	 * Holds the AudioFocusRequest and is cast back to it where abandoned; null means no focus is
	 * currently requested.
	 */
	private Object focusRequest;
	/**
	 * Holds the OnModeChangedListener and is cast back where removed; null means none is
	 * registered.
	 */
	private Object modeListener;
	/**
	 * The two reasons for pausing sound while playing; interrupted() pauses while either is true.
	 */
	private boolean inCall, focusLost;
	/**
	 * Last keyboard visibility passed to imeFrame.
	 */
	private boolean imeVisible;
	/**
	 * Starts at -1, so the first inset pass, even with a hidden keyboard and height 0, differs and
	 * is reported.
	 */
	private int imeHeight = -1;
	private static Process logKeeper;
	private static final boolean REPORT = false;
	/** Where the startup report is written. */
	private Uri reportUri;
	/**
	 * Its descriptor goes to setReport in startGame, or -1 when this is null.
	 */
	private ParcelFileDescriptor reportFile;
	/** A plain file the report goes to when there is no {@link #reportUri}. */
	private File reportBackingFile;
	static final String REPORT_NAME = "sneaky-start.txt";
	static final String REPORT_PREVIOUS = "sneaky-previous.txt";
	/** Written beside {@link #REPORT_PREVIOUS} when the previous report records a crash. */
	static final String REPORT_CRASH = "sneaky-crash.txt";
	/**
	 * 1024L makes the product a long: 1,073,741,824 bytes.
	 */
	static final long LOGS_KEPT_BYTES = 1024L * 1024 * 1024;

	/**
	 * Copies the last report into Downloads as {@link #REPORT_PREVIOUS}, and also as {@link #REPORT_CRASH} when it
	 * says "CRASH:".
	 */
	private void keepPrevious(ContentResolver r, Uri downloads, Uri docs) {
		// The whole report is read into memory first, so both copies get the same bytes; any
		// failure is only logged.
		try {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			try (InputStream in = r.openInputStream(docs)) {
				if (in == null) return;
				byte[] buf = new byte[64 * 1024];
				// Reads in 64 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
			}
			byte[] report = all.toByteArray();
			writeDownload(r, downloads, REPORT_PREVIOUS, report);
			// Only a report of a run that crashed gets the second copy.
			if (new String(report, "UTF-8").contains("CRASH:"))
				writeDownload(r, downloads, REPORT_CRASH, report);
		} catch (Throwable e) {
			Log.e(TAG, "the previous report was not kept", e);
		}
	}

	/** Writes the bytes to the download of that name, replacing its content, or makes it if there is none. */
	private static void writeDownload(ContentResolver r, Uri downloads, String name, byte[] bytes) throws java.io.IOException {
		Uri prev = findDownload(r, downloads, name);
		// No row of that name yet, so a new text/plain download is inserted; if the insert returns
		// null nothing is written.
		if (prev == null) prev = newDownload(r, downloads, name);
		if (prev != null) {
			// Mode "wt" truncates, so a shorter report does not leave the tail of an older, longer
			// one behind.
			try (OutputStream out = r.openOutputStream(prev, "wt")) { if (out != null) out.write(bytes); }
		}
	}

	/** The download of that name, or null when there is none. */
	private static Uri findDownload(ContentResolver r, Uri downloads, String name) {
		// Looks the download up by display name; when several match, the first row the cursor
		// returns is reused.
		try (Cursor c = r.query(downloads, new String[] {MediaStore.Downloads._ID},
				MediaStore.Downloads.DISPLAY_NAME + "=?", new String[] {name}, null)) {
			if (c != null && c.moveToFirst()) return ContentUris.withAppendedId(downloads, c.getLong(0));
		}
		return null;
	}

	/** Inserts a new, empty text/plain download of that name; null when the insert gives none. */
	private static Uri newDownload(ContentResolver r, Uri downloads, String name) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Downloads.DISPLAY_NAME, name);
		v.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
		return r.insert(downloads, v);
	}

	/** Appends a line to the startup report, if there is one; failures are ignored. */
	private void say(String line) {
		// Each line opens and closes its own stream, so it is on storage before the next step
		// runs, even if the process dies right after.
		try {
			byte[] b = (line + "\n").getBytes("UTF-8");
			// The content URI wins over the plain file; with neither set the line is dropped.
			if (reportUri != null) {
				try (OutputStream out = getContentResolver().openOutputStream(reportUri, "wa")) {
					if (out != null) out.write(b);
				}
			} else if (reportBackingFile != null) {
				try (OutputStream out = new java.io.FileOutputStream(reportBackingFile, true)) {
					out.write(b);
				}
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * The last "stage:" line in a report shows how far startup got.
	 */
	private void stage(String what) { say("stage: " + what); }

	/**
	 * Writes the throwable, each of its stack frames indented four spaces, and then only the
	 * one-line text of its direct cause.
	 */
	private void writeFailure(String what, Throwable e) {
		say(what + ": " + e);
		for (StackTraceElement s : e.getStackTrace()) say("    " + s);
		Throwable c = e.getCause();
		if (c != null) say("  cause: " + c);
	}

	/** Shows the failure as white text on black in place of the game. */
	private void showFailure(String message) {
		// Replacing the content view means no SurfaceView exists, so no surface callbacks reach
		// the native side.
		TextView t = new TextView(this);
		t.setText("The game did not start.\n\n" + message + "\n\nThe details are in Downloads/" + REPORT_NAME);
		t.setTextColor(Color.WHITE);
		t.setBackgroundColor(Color.BLACK);
		t.setPadding(40, 80, 40, 40);
		t.setTextSize(14);
		setContentView(t);
	}

	/**
	 * The folder for the text logs: Downloads/sneaky-logs on Android 11 and up, otherwise the app's external
	 * "logs" folder — the first of these that exists or can be made and takes a file. Null if none does.
	 */
	private File diagDir() {
		// Candidates are tried in order, so on Android 11 and up the public Downloads folder comes
		// before the app folder.
		List<File> where = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= 30)
			where.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sneaky-logs"));
		File app = getExternalFilesDir(null);
		if (app != null) where.add(new File(app, "logs"));
		for (File d : where) {
			// A missing folder that cannot be created is skipped.
			if (!d.isDirectory() && !d.mkdirs()) continue;
			// A folder that will not take a file is skipped.
			File probe = new File(d, ".probe");
			// Opening in append mode leaves any existing .probe untouched until it is deleted; an
			// exception on open moves on to the next folder.
			try { try (OutputStream check = new java.io.FileOutputStream(probe, true)) { probe.delete(); } return d; }
			catch (Throwable ignored) {}
		}
		return null;
	}

	/**
	 * Uses the default time zone; Locale.US keeps the digits ASCII whatever the device language.
	 */
	private static String stamp(long ms) {
		// Dashes instead of colons, so the stamp can go into a file name.
		return new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new java.util.Date(ms));
	}

	/** Whether a file name is one of the kept logs, "sneaky-log_*.txt". */
	private static boolean isKeptLog(File dir, String name) { return name.startsWith("sneaky-log_") && name.endsWith(".txt"); }

	/**
	 * Names built with stamp are zero-padded and year-first, so for kept logs this name order is
	 * also time order.
	 */
	private static int compareByName(File a, File b) { return a.getName().compareTo(b.getName()); }

	/**
	 * Not calling super keeps back from finishing the activity on older releases; onCreate covers
	 * Android 13 and up with a callback that does the same.
	 */
	@Override
	public void onBackPressed() {
		// No back navigation in the iOS app, so back does nothing.
		Log.i(TAG, "Back: ignored (iOS has none)");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These calls come before super.onCreate, so before any report line or window exists.
		SavesRestoringPortable.DoSmth(this);
		SavesRestoringPortable.DoSmth(this);
		SavesRestoringPortable.DoSmth(this);

		super.onCreate(savedInstanceState);

		// The report target is set up before any say call; until then say writes nothing.
		openReport();
		keepLog();
		say("Sneaky Sneaky port startup report");
		say("device: " + Build.MANUFACTURER + " " + Build.MODEL
				+ ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
		say("build: " + Build.HARDWARE + ", " + Build.DEVICE + ", abis " + Arrays.toString(Build.SUPPORTED_ABIS)
				+ ", fingerprint " + Build.FINGERPRINT);
		// The phone's memory, the app's heap limit and the free storage, for the report.
		try {
			// The shifts turn bytes into MB, e.g. 8,589,934,592 >> 20 = 8192; getMemoryClass is
			// already in MB.
			android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
			if (am != null) {
				android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
				am.getMemoryInfo(mi);
				say("memory: total " + (mi.totalMem >> 20) + " MB, free " + (mi.availMem >> 20)
						+ " MB, threshold " + (mi.threshold >> 20) + " MB, low=" + mi.lowMemory
						+ ", heap limit " + am.getMemoryClass() + " MB");
			}
			// Free space of the internal files folder, in MB by the same shift.
			say("room in phone storage: free " + (getFilesDir().getUsableSpace() >> 20) + " MB");
		} catch (Throwable ignored) {
			Log.e(TAG, "the phone details did not reach the report", ignored);
		}
		// Anything uncaught, on any thread of this process, goes to the report before the process is killed.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			// This replaces the default handler, so whatever the previous handler did no longer
			// runs; the process is killed right after the report lines are written.
			writeFailure("BROKE OFF on thread " + t.getName(), e);
			android.os.Process.killProcess(android.os.Process.myPid());
		});
		// Called after the handler is installed, so a throw on the exits thread is reported too.
		lastExits();
		// On Android 13 and up back is routed through this dispatcher, so it also gets a callback
		// that only logs.
		if (Build.VERSION.SDK_INT >= 33) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
					() -> Log.i(TAG, "Back: ignored (iOS has none)"));
		}

		// Runs last, after the report has its device details.
		startGame();
	}

	/**
	 * Logs and reports the system's record of how the last three runs ended.
	 *
	 * Read on a thread of its own, off the UI thread.
	 */
	private void lastExits() {
		// The record exists on Android 11 and up.
		if (Build.VERSION.SDK_INT < 30) return;
		// A separate named thread, so the query does not run on the UI thread; its report lines
		// may land among the UI thread's.
		new Thread(() -> {
			try {
				android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
				if (am == null) return;
				// Pid 0 asks for any process of this package; at most three records come back.
				List<android.app.ApplicationExitInfo> all = am.getHistoricalProcessExitReasons(getPackageName(), 0, 3);
				// Indexed by the ApplicationExitInfo REASON_ constant values 0 to 16; a reason
				// outside that range prints as "reason N".
				String[] why = {"UNKNOWN", "EXIT_SELF", "SIGNALED", "LOW_MEMORY", "CRASH", "CRASH_NATIVE", "ANR",
						"INITIALIZATION_FAILURE", "PERMISSION_CHANGE", "EXCESSIVE_RESOURCE_USAGE", "USER_REQUESTED",
						"USER_STOPPED", "DEPENDENCY_DIED", "OTHER", "FREEZER", "PACKAGE_STATE_CHANGE", "PACKAGE_UPDATED"};
				java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
				for (android.app.ApplicationExitInfo e : all) {
					int r = e.getReason();
					// E.g. reason 4 prints CRASH and reason 99 prints "reason 99".
					String how = (r >= 0 && r < why.length) ? why[r] : ("reason " + r);
					// PSS and RSS come in kilobytes, so >> 10 gives MB.
					String line = "exit: " + day.format(new java.util.Date(e.getTimestamp())) + " "
							+ e.getProcessName() + " pid " + e.getPid() + ": " + how
							+ ", status " + e.getStatus() + ", pss " + (e.getPss() >> 10)
							+ " MB, rss " + (e.getRss() >> 10) + " MB"
							+ (e.getDescription() != null ? ", \"" + e.getDescription() + "\"" : "");
					Log.i(TAG, line);
					say(line);
				}
			} catch (Throwable ignored) {
				Log.i(TAG, "exit: the system's record was not read - " + ignored);
			}
		}, "sneaky-exits").start();
	}

	/**
	 * The library is loaded at most once per process; on failure the report and the screen both
	 * get the error, and nothing below runs.
	 */
	private void startGame() {
		if (!layerLoaded) {
			try {
				System.loadLibrary("sneakyport");
				layerLoaded = true;
			} catch (Throwable e) {
				writeFailure("THE LAYER DID NOT LOAD", e);
				showFailure("The port library did not load:\n" + e);
				return;
			}
		}
		// The native side gets the report's descriptor, or -1 when there is no report file.
		setReport(reportFile != null ? reportFile.getFd() : -1);
		stage("layer loaded");

		// Draw into the display cutout area too, where Android has one.
		if (Build.VERSION.SDK_INT >= 28)
			getWindow().getAttributes().layoutInDisplayCutoutMode =
					android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

		// The callback is added before the view is attached, so surfaceCreated and surfaceChanged
		// reach this activity.
		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		root.addView(surface, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// An invisible one-pixel field that takes the text and keys from the keyboard.
		field = makeField();
		// One pixel and fully transparent, so it can hold focus for the keyboard without being
		// seen.
		root.addView(field, new FrameLayout.LayoutParams(1, 1));
		watchKeyboard(root);
		setContentView(root);
		// Called after setContentView, once the field and inset listener are in place.
		imeInit();

		hideBars();
		stage("window created");
	}

	/** Pauses the game and its sound, and stops watching calls and audio focus. */
	private void stopPlaying() {
		// The playing check means a second pause repeats no native calls; the call and focus
		// watchers are also dropped, so a paused game holds no audio focus.
		if (layerLoaded && playing) { playing = false; appPause(); soundPause(true); watchCalls(false); watchFocus(false); }
	}

	private void startPlaying() {
		// Sound is unpaused before the app resumes; onResume registers the watchers separately, so
		// this happens even on the first resume, when playing is already true.
		if (layerLoaded && !playing) { playing = true; soundPause(false); appResume(); }
	}

	@Override protected void onPause()  { super.onPause(); stopPlaying(); }
	@Override protected void onResume() {
		// startPlaying runs before the watchers are set, so a call already in progress or a
		// refused focus request pauses the sound again straight away.
		super.onResume(); hideBars(); startPlaying();
		watchCalls(true);
		watchFocus(true);
	}

	private void interrupted() {
		if (!layerLoaded || !playing) return;
		// Does nothing while paused, since stopPlaying has already paused the sound. Otherwise
		// sound stays paused until both reasons are cleared.
		soundPause(inCall || focusLost);
	}

	/** Tracks whether another app has taken the audio focus; ducking is ignored. */
	private void focusChanged(int change) {
		// E.g. LOSS_TRANSIENT with focusLost false sets it true and pauses sound; a later GAIN
		// clears it and resumes, unless a call is on.
		boolean away = change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
		// Ducking is ignored entirely, so the sound keeps playing at full volume; a repeated state
		// is skipped too.
		if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || away == focusLost) return;
		focusLost = away;
		interrupted();
	}

	private void watchFocus(boolean watch) {
		if (!layerLoaded) return;
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (am == null) return;
		// Focus is requested only once per watch and only when the native soundSolo() says so.
		if (watch && focusRequest == null && soundSolo()) {
			AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_GAME)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
					.setAcceptsDelayedFocusGain(true)
					.setOnAudioFocusChangeListener(this::focusChanged)
					.build();
			focusRequest = req;
			// Anything short of an immediate grant counts as a transient loss until the callback says otherwise.
			int r = am.requestAudioFocus(req);
			// With delayed gain accepted the request may return DELAYED or FAILED; both start as a
			// transient loss, and the GAIN callback clears it later.
			focusChanged(r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
					? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		} else if (!watch && focusRequest != null) {
			// Only reached from stopPlaying, after the sound is already paused, so focusLost is
			// reset without calling interrupted.
			am.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
			focusRequest = null;
			focusLost = false;
		}
	}

	private static boolean busyMode(int m) {
		// Ringing, a phone call and VoIP communication all count as being in a call.
		return m == AudioManager.MODE_RINGTONE || m == AudioManager.MODE_IN_CALL
				|| m == AudioManager.MODE_IN_COMMUNICATION;
	}

	private void callState(boolean busy) {
		// Only a real change in call state reaches interrupted.
		if (busy == inCall) return;
		inCall = busy;
		interrupted();
	}

	/**
	 * Watches for calls, so the sound can pause during one.
	 *
	 * On Android 12 and up through the audio mode listener; below that through the call state listener, whose
	 * SecurityException is ignored.
	 */
	private void watchCalls(boolean watch) {
		if (!layerLoaded) return;
		// Android 12 and up uses the audio mode; older releases use the telephony call state.
		if (Build.VERSION.SDK_INT >= 31) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (am == null) return;
			if (watch) {
				if (modeListener == null) {
					// The listener runs on the main executor and is added only once.
					AudioManager.OnModeChangedListener l = m -> callState(busyMode(m));
					am.addOnModeChangedListener(getMainExecutor(), l);
					modeListener = l;
				}
				// The listener fires only on changes, so the current mode is read here as well.
				callState(busyMode(am.getMode()));
			} else if (modeListener != null) {
				am.removeOnModeChangedListener((AudioManager.OnModeChangedListener) modeListener);
				modeListener = null;
				inCall = false;
			}
			return;
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) return;
		try {
			if (watch) {
				// The same listener object is made once and reused across resumes.
				if (callListener == null) callListener = new PhoneStateListener() {
					@Override public void onCallStateChanged(int state, String number) {
						callState(state != TelephonyManager.CALL_STATE_IDLE);
					}
				};
				tm.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
			} else if (callListener != null) {
				// Unregistering clears inCall without calling interrupted; the sound is already
				// paused by stopPlaying.
				tm.listen(callListener, PhoneStateListener.LISTEN_NONE);
				inCall = false;
			}
		} catch (SecurityException ignored) {}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Bars that came back, for example while another window had focus, are hidden again.
		if (hasFocus) hideBars();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the library loads, touches go to the default handling.
		if (!layerLoaded) return super.onTouchEvent(event);
		// Phases sent to the game: 0 down, 1 move, 3 up, 4 cancel.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				// A down or up concerns only the pointer at the action index; the other pointers
				// stay as they are.
				int i = event.getActionIndex();
				touch(event.getPointerId(i), 0, event.getX(i), event.getY(i));
				return true;
			}
			// One move event carries every pointer, so each gets a move.
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getPointerCount(); i++)
					touch(event.getPointerId(i), 1, event.getX(i), event.getY(i));
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				int i = event.getActionIndex();
				touch(event.getPointerId(i), 3, event.getX(i), event.getY(i));
				return true;
			}
			// A cancel ends every pointer still down.
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < event.getPointerCount(); i++)
					touch(event.getPointerId(i), 4, event.getX(i), event.getY(i));
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!layerLoaded) return;
		// The frame rate is set on the surface before the native side receives it.
		fixRefreshRate(holder.getSurface());
		setSurface(holder.getSurface());
	}

	/**
	 * Asks for a 60 Hz display mode at the current resolution and fixes the surface's frame rate at 60; if there is
	 * no such mode the rate is left to Android. What happened goes to the report.
	 */
	private void fixRefreshRate(Surface surface) {
		// E.g. with modes of 1080x2400 at 60 and 120 Hz and 120 Hz in use, the 60 Hz mode is
		// chosen; 59.94 Hz also passes the one-hertz test.
		try {
			Display d = getWindowManager().getDefaultDisplay();
			Display.Mode keep = d.getMode(), take = null;
			// The first mode at the same resolution within a hertz of 60.
			for (Display.Mode m : d.getSupportedModes()) {
				// Only modes at the current physical resolution are considered, so the resolution
				// does not change.
				if (m.getPhysicalWidth() == keep.getPhysicalWidth() && m.getPhysicalHeight() == keep.getPhysicalHeight()
						&& Math.abs(m.getRefreshRate() - 60f) < 1f) { take = m; break; }
			}
			if (take != null) {
				// Only set when it differs from what is already asked for.
				android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
				// Setting the window attributes only on a change avoids a pointless relayout on
				// each new surface.
				if (lp.preferredDisplayModeId != take.getModeId()) {
					lp.preferredDisplayModeId = take.getModeId();
					getWindow().setAttributes(lp);
				}
			}
			// Surface.setFrameRate exists from Android 11, and only on a valid surface.
			if (take != null && Build.VERSION.SDK_INT >= 30 && surface != null && surface.isValid())
				surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
			say("display: " + keep.getRefreshRate() + " Hz now; asked for " + (take != null
					? "mode " + take.getModeId() + " at " + take.getRefreshRate() + " Hz, frame rate 60 fixed"
					: "no 60 Hz mode - the frame rate left to Android"));
		} catch (Throwable e) { Log.e(TAG, "the refresh rate was not fixed", e); }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (!layerLoaded) return;
		// Each change hands the surface over again, since its size or format may have changed.
		setSurface(holder.getSurface());
		// Only the first change starts the game; a re-created activity reuses the static thread.
		if (worker == null) {
			// The real size of the display, taken once when the game starts.
			DisplayMetrics dm = new DisplayMetrics();
			// getRealMetrics gives the full display size, bars and cutout included, matching the
			// window that draws under them.
			getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			int fw = dm.widthPixels, fh = dm.heightPixels;
			// Read on the UI thread before the thread starts; the thread captures these values.
			float density = getResources().getDisplayMetrics().density;
			// The game thread is started only once, with a 16 MB stack.
			worker = new Thread(null, () -> {
				// 16 << 20 is a 16,777,216-byte stack for this thread.
				try {
					// The mkdirs results are ignored; an existing folder is fine.
					File home = new File(getFilesDir(), "home"); home.mkdirs();
					File bundle = new File(getFilesDir(), BUNDLE); bundle.mkdirs();
					File extra = getExternalFilesDir(null);
					// Without external storage setSavesDir is never called.
					if (extra != null) {
						File saves = new File(extra, "saves"); saves.mkdirs(); setSavesDir(saves.getAbsolutePath());
					}
					// A BCP 47 tag such as "en-US".
					setLocale(Locale.getDefault().toLanguageTag());
					setScreenClass(getResources().getConfiguration().smallestScreenWidthDp,
							dm.xdpi, dm.ydpi, dm.densityDpi);
					stage("surface is there, the thread has started");

					// The asset manager and bundle path go over before the image is read.
					setAssets(getAssets(), bundle.getAbsolutePath());
					stage("resources taken from the APK");

					// The whole image is held in memory; the stage line gives its size in MB.
					byte[] image = read(IMAGE);
					stage("image read, " + (image.length >> 20) + " MB");

					// Runs for the whole life of the game and returns when it ends.
					probe(image, home.getAbsolutePath(), fw, fh, density, bundle.getAbsolutePath());
					// probe's returned string is not used.
					stage("the game finished by itself");
				} catch (Throwable e) {
					// Caught here, so a failure on the game thread is reported without the default
					// handler killing the process.
					writeFailure("BROKE OFF", e);
					Log.e(TAG, "broke off", e);
				}
			}, "sneaky-game", 16 << 20);
			// Started once; worker stays set even after probe returns.
			worker.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (!layerLoaded) return;
		// The native side is told before this callback returns, after which the surface is no
		// longer valid.
		setSurface(null);
	}

	private byte[] read(String name) throws Exception {
		try (InputStream in = getAssets().open(name)) {
			// Starts with an 8 MB buffer, which grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(8 << 20);
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/* ---- the on-screen keyboard: opened on demand, closed when the text is done ---- */

	/**
	 * The invisible field the keyboard types into.
	 *
	 * Each change of its text is passed on as backspaces and new characters; Enter and the editor action send a
	 * line feed, and a backspace key on the empty field sends a backspace.
	 */
	private EditText makeField() {
		// Not focusable until showKeyboard asks for text, so it takes no focus or keys otherwise.
		EditText f = new EditText(this);
		f.setAlpha(0f);
		f.setFocusable(false);
		// No suggestions, so each keystroke shows up as a text change.
		f.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Keeps the keyboard from taking over the whole screen.
		f.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN
				| android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		f.addTextChangedListener(new android.text.TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			@Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
			@Override public void afterTextChanged(android.text.Editable s) {
				handDown(lastText, s.toString());
			}
		});
		// Any editor action sends a line feed, and returning true keeps the keyboard open.
		f.setOnEditorActionListener((v, action, event) -> { imeText("\n"); return true; });
		f.setOnKeyListener((v, code, event) -> {
			// Only key-down events are handled; the rest pass on.
			if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
			if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
				imeText("\n");
				return true;
			}
			// On an empty field there is no text change to report the erasing, so it is sent from here.
			if ((code == KeyEvent.KEYCODE_DEL || code == KeyEvent.KEYCODE_FORWARD_DEL)
					&& f.getText().length() == 0) {
				imeBackspace();
				return true;
			}
			return false;
		});
		return f;
	}

	/** Sends what changed between the field's previous text and its new one, and remembers the new one. */
	private void handDown(String before, String now) {
		// Finds p, the length of the common prefix, then backspaces over the old tail and types
		// the new one. E.g. "cat" to "cart": p = 2, one backspace for "t", then "r" and "t" are
		// sent.
		int p = 0, max = Math.min(before.length(), now.length());
		while (p < max && before.charAt(p) == now.charAt(p)) p++;
		// Never split a surrogate pair: step back to the start of the code point.
		if (p > 0 && Character.isHighSurrogate(before.charAt(p - 1))) p--;
		// Backspaces count code points, so an emoji made of two chars is erased by one backspace.
		for (int i = before.codePointCount(p, before.length()); i > 0; i--) imeBackspace();
		// The new tail is sent one code point at a time, never as half a surrogate pair.
		for (int i = p; i < now.length(); ) {
			int cp = now.codePointAt(i);
			imeText(new String(Character.toChars(cp)));
			i += Character.charCount(cp);
		}
		// The next change is compared against this text.
		lastText = now;
	}

	/**
	 * Reports the keyboard's visibility and height to the game, and tells it when the keyboard was closed while it
	 * was still wanted. The inset listener is only set on Android 11 and up.
	 */
	private void watchKeyboard(View root) {
		// With ADJUST_NOTHING the window is neither resized nor panned; the game gets the keyboard
		// height instead.
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		// Below Android 11 no listener is set, so imeFrame and imeDismissed are never called.
		if (Build.VERSION.SDK_INT < 30) return;
		root.setOnApplyWindowInsetsListener((v, insets) -> {
			boolean on = insets.isVisible(WindowInsets.Type.ime());
			int h = on ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
			// Worked out before imeVisible is updated, so it means shown last time and hidden now.
			boolean closed = imeVisible && !on;
			// Only a change in visibility or height is passed on.
			if (on != imeVisible || h != imeHeight) {
				imeVisible = on;
				imeHeight = h;
				if (layerLoaded) {
					imeFrame(on, h);
					if (closed && keyboardWanted) imeDismissed();
				}
			}
			return insets;
		});
	}

	/**
	 * Shows the keyboard with the field holding the given text (empty for null), or hides it again.
	 */
	public void showKeyboard(boolean on, final String holding) {
		// May be called from any thread; the view work runs on the UI thread.
		runOnUiThread(() -> {
			android.view.inputmethod.InputMethodManager m =
					(android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (m == null || field == null) return;
			// Set before the keyboard opens, so the inset listener already sees it as wanted.
			keyboardWanted = on;
			if (on) {
				// lastText is set before setText, so the change that setText causes compares equal
				// and sends nothing.
				lastText = holding != null ? holding : "";
				field.setText(lastText);
				// The cursor goes to the end, so a backspace erases the last character.
				field.setSelection(field.getText().length());
				field.setFocusable(true);
				field.setFocusableInTouchMode(true);
				field.requestFocus();
				m.showSoftInput(field, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
			} else {
				// The field is made unfocusable again, and the bars the keyboard may have shown
				// are hidden.
				m.hideSoftInputFromWindow(field.getWindowToken(), 0);
				field.clearFocus();
				field.setFocusable(false);
				hideBars();
			}
		});
	}

	/** Keeps the display on, or lets it turn off again. */
	public void keepScreenOn(final boolean on) {
		runOnUiThread(() -> {
			// Window flags change on the UI thread, whichever thread calls this.
			if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		});
	}

	private void hideBars() {
		// Android 11 and up uses the insets controller; older releases use the system UI
		// visibility flags.
		if (Build.VERSION.SDK_INT >= 30) {
			getWindow().setDecorFitsSystemWindows(false);
			WindowInsetsController c = getWindow().getInsetsController();
			if (c != null) {
				c.hide(WindowInsets.Type.systemBars());
				// A swipe shows the bars for a while, and they hide again by themselves.
				c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} else {
			// IMMERSIVE_STICKY keeps the bars hidden after a swipe brings them back briefly.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	/**
	 * Once per process, prunes the kept logs oldest first while they pass {@link #LOGS_KEPT_BYTES}, then has the
	 * device's logcat write a new one into {@link #diagDir()}.
	 */
	private void keepLog() {
		// A logcat started by an earlier activity of this process is still writing.
		if (logKeeper != null) return;
		File dir = diagDir();
		if (dir == null) return;
		try {
			File[] kept = dir.listFiles(MainActivity::isKeptLog);
			if (kept != null) {
				Arrays.sort(kept, MainActivity::compareByName);
				long total = 0;
				for (File f : kept) total += f.length();
				// Name order is time order, so the oldest goes first.
				for (int i = 0; i < kept.length && total > LOGS_KEPT_BYTES; i++) {
					total -= kept[i].length();
					kept[i].delete();
				}
			}
			File log = new File(dir, "sneaky-log_" + stamp(System.currentTimeMillis()) + ".txt");
			logKeeper = Runtime.getRuntime().exec(new String[] {"logcat", "-f", log.getAbsolutePath()});
		} catch (Throwable e) {
			Log.e(TAG, "the log is not kept", e);
		}
	}

	/**
	 * Opens this run's startup report: Downloads/{@link #REPORT_NAME} through MediaStore on Android 10 and up, the
	 * last run's report kept first; below that, or when that fails, a fresh file of that name in {@link #diagDir()}.
	 */
	private void openReport() {
		if (Build.VERSION.SDK_INT >= 29) {
			try {
				ContentResolver r = getContentResolver();
				Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
				Uri uri = findDownload(r, downloads, REPORT_NAME);
				if (uri != null) {
					keepPrevious(r, downloads, uri);
					// Mode "wt" empties the last run's report for this one.
					try (OutputStream out = r.openOutputStream(uri, "wt")) {}
				} else uri = newDownload(r, downloads, REPORT_NAME);
				if (uri != null) {
					reportFile = r.openFileDescriptor(uri, "wa");
					reportUri = uri;
					return;
				}
			} catch (Throwable e) {
				Log.e(TAG, "the report did not open in Downloads", e);
			}
		}
		try {
			File dir = diagDir();
			if (dir == null) return;
			reportBackingFile = new File(dir, REPORT_NAME);
			reportFile = ParcelFileDescriptor.open(reportBackingFile, ParcelFileDescriptor.MODE_WRITE_ONLY
					| ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_APPEND);
		} catch (Throwable e) {
			Log.e(TAG, "the report file did not open", e);
		}
	}

	/* ---- native layer ---- */
	private native void appPause();
	/**
	 * Called from startPlaying after the sound is unpaused.
	 */
	private native void appResume();
	/**
	 * Gets each new surface from surfaceCreated and surfaceChanged, and null from
	 * surfaceDestroyed.
	 */
	private native void setSurface(Surface s);
	/**
	 * phase is 0, 1, 3 or 4 as chosen in onTouchEvent; x and y are in view pixels.
	 */
	private native void touch(int id, int phase, float x, float y);
	/**
	 * true pauses the sound and false resumes it; called from stopPlaying, startPlaying and
	 * interrupted.
	 */
	private native void soundPause(boolean on);
	/**
	 * Decides whether watchFocus asks for audio focus at all.
	 */
	private native boolean soundSolo();
	/**
	 * Called only when external files storage exists.
	 */
	private native void setSavesDir(String dir);
	/**
	 * Takes the smallest screen width in dp, the physical dpi on each axis and the density bucket.
	 */
	private native void setScreenClass(int minDp, float xdpi, float ydpi, int densityDpi);
	private native void setLocale(String bcp47);
	private native void setAssets(AssetManager mgr, String bundlePath);
	/**
	 * Gets the image bytes, the home and bundle paths and the real display size in pixels; on the
	 * game thread it returns only when the game ends.
	 */
	private native String probe(byte[] image, String home, int screenW, int screenH, float density, String bundle);
	/* ---- the text keyboard ---- */
	/** Sends one backspace to the game. */
	private native void imeBackspace();
	/** Sends typed text to the game. */
	private native void imeText(String text);
	/** Tells the game the keyboard was closed while it was still wanted. */
	private native void imeDismissed();
	/**
	 * Called once the field and the inset listener exist.
	 */
	private native void imeInit();
	/** Tells the game whether the keyboard is showing and how many pixels it covers. */
	private native void imeFrame(boolean open, int coveredPx);

	/**
	 * Called on each startGame with the report's descriptor, or -1 when there is none.
	 */
	private native void setReport(int fd);
}
