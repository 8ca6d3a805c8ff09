package ru.fenrilia.port;

import android.os.Environment;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.MediaDownloads;

/** The host's part, as Android plays it: the Downloads provider, the activity's start, the files it leaves. */
final class Host {
	/** Registers the Downloads stand-in, then creates, starts and resumes MainActivity. */
	static MainActivity start() {
		Robolectric.setupContentProvider(MediaDownloads.class, "media");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The layout that startGame sets: the SurfaceView, then the keyboard's field. */
	static ViewGroup root(MainActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static File download(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	/** The download's text, once the named threads of the app have ended. */
	static String read(String name, String... waitFor) throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (String w : waitFor) if (t.getName().equals(w)) t.join(20000);
		return new String(Files.readAllBytes(download(name).toPath()), StandardCharsets.UTF_8);
	}
}
