/*
 * A stand-in for the device's media provider (authority "media"), of which only the Downloads
 * table is used: Robolectric has no media provider. Its rows are the files in the public Downloads
 * folder; a row's _id is the order in which this provider first saw its name.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaDownloads extends ContentProvider {
	/** The file names seen so far; the _id of a name is its place here plus one. */
	private final List<String> names = new ArrayList<>();

	private static File file(String name) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		return new File(dir, name);
	}

	private long id(String name) {
		if (!names.contains(name)) names.add(name);
		return names.indexOf(name) + 1;
	}

	@Override public boolean onCreate() { return true; }

	/** Looks a file up by display name, the one selection asked for: "_display_name=?". */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Downloads._ID});
		if (file(args[0]).isFile()) rows.addRow(new Object[] {id(args[0])});
		return rows;
	}

	/** Makes an empty file of the display name. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
		try {
			file(name).createNewFile();
		} catch (IOException e) {
			return null;
		}
		return ContentUris.withAppendedId(uri, id(name));
	}

	/** Opens the row's file: "wa" writes at the end, "wt" empties it first. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int at = (int) ContentUris.parseId(uri) - 1;
		if (at < 0 || at >= names.size()) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(file(names.get(at)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override public String getType(Uri uri) { return "text/plain"; }

	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }

	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
