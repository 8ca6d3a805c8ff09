/*
 * Fills the kept-logs folder in Downloads past its size limit before the activity starts. It then
 * checks that the start removed the oldest log, left the other logs and the file that is not a
 * log, and began a new log of its own.
 */
package ru.fenrilia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeptLogTest {
	@Test
	public void aStartPrunesTheOldestLogsOverTheLimitAndKeepsANewOne() throws Exception {
		File dir = Host.download("sneaky-logs");
		dir.mkdirs();
		String[] old = {"sneaky-log_2026-01-01_00-00-00.txt", "sneaky-log_2026-02-01_00-00-00.txt",
				"sneaky-log_2026-03-01_00-00-00.txt", "notes.txt"};
		// Sparse files: 1.5 GB of kept logs, one third over LOGS_KEPT_BYTES.
		for (String name : old)
			try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) { f.setLength(MainActivity.LOGS_KEPT_BYTES / 2); }

		Host.start();
		assertFalse(new File(dir, old[0]).exists());
		for (int i = 1; i < old.length; i++) assertTrue(old[i], new File(dir, old[i]).exists());
		File[] made = null;
		// Polls up to 100 times at 100 ms, about ten seconds in all, until exactly the new log
		// exists and is no longer empty, since it may still be filling when the start returns.
		for (int wait = 0; wait < 100 && (made == null || made.length == 0 || made[0].length() == 0); wait++) {
			Thread.sleep(100);
			made = dir.listFiles((d, name) -> name.startsWith("sneaky-log_") && !Arrays.asList(old).contains(name));
		}
		assertEquals(1, made.length);
		assertTrue(new String(Files.readAllBytes(made[0].toPath())).startsWith("logcat stand-in"));
	}
}
