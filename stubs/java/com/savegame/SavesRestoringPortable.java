/*
 * A stand-in for the outside save-restoring library that the game ships with; it is not part of
 * this project. It restores the shipped saves: each asset under saves/ is copied into the app's
 * external files folder, saves/, where that file is not there yet, so a player's save is never
 * overwritten and later calls do nothing.
 */
package com.savegame;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SavesRestoringPortable {
	/** Copies the shipped saves that are missing; failures are only logged. */
	public static void DoSmth(Context context) {
		File external = context.getExternalFilesDir(null);
		if (external == null) return;
		File saves = new File(external, "saves");
		try {
			for (String name : context.getAssets().list("saves")) {
				File to = new File(saves, name);
				if (to.exists()) continue;
				saves.mkdirs();
				try (InputStream in = context.getAssets().open("saves/" + name);
						OutputStream out = new FileOutputStream(to)) {
					byte[] buf = new byte[64 * 1024];
					for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				}
			}
		} catch (Throwable e) {
			Log.e("saves", "the shipped saves were not restored", e);
		}
	}
}
