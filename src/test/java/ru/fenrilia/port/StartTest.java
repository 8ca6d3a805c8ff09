/*
 * Checks the startup report kept in Downloads: its device details, how a new start keeps the
 * previous report and copies a crashed one aside, and the lines it gets from the layer, past
 * process exits and an uncaught exception.
 */
package ru.fenrilia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void theReportHasTheDeviceDetails() throws Exception {
		Host.start();
		String report = Host.read(MainActivity.REPORT_NAME);
		assertTrue(report, report.startsWith("Sneaky Sneaky port startup report\ndevice: "));
		for (String line : new String[] {"\nbuild: ", "\nmemory: total ", "\nroom in phone storage: free "})
			assertTrue(report, report.contains(line));
	}

	@Test
	public void aSecondStartKeepsTheFirstReportAndACrashedOneTwice() throws Exception {
		Host.start();
		// Waits for sneaky-exits so the first report is complete before the next start replaces
		// it.
		String first = Host.read(MainActivity.REPORT_NAME, "sneaky-exits");
		Host.start();
		// The second start moves the first report to REPORT_PREVIOUS; with no CRASH line in it, no
		// crash copy is made.
		assertEquals(first, Host.read(MainActivity.REPORT_PREVIOUS));
		assertFalse(Host.download(MainActivity.REPORT_CRASH).exists());
		assertFalse(Host.read(MainActivity.REPORT_NAME, "sneaky-exits").contains(first));

		// Appending a CRASH line makes the current report look like one that ended in a crash, so
		// the next start keeps it both as the previous report and as the crash report.
		Files.write(Host.download(MainActivity.REPORT_NAME).toPath(), "CRASH: in the game\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		String crashed = Host.read(MainActivity.REPORT_NAME);
		Host.start();
		assertEquals(crashed, Host.read(MainActivity.REPORT_PREVIOUS));
		assertEquals(crashed, Host.read(MainActivity.REPORT_CRASH));
	}

	@Test
	public void theReportHasTheLayerTheLastExitsAndAnUncaughtThrow() throws Exception {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// An exit record stamped 1000 ms after the epoch, so its report line carries the epoch's
		// day along with the given process, pid and reason.
		shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH)
				.setProcessName("com.sneakysneaky.port").setPid(4321).setTimestamp(1000).build());
		Host.start();
		// An exception that nothing catches on this thread is expected in the report as BROKE OFF,
		// with the thread's name and an indented stack.
		Thread broken = new Thread(() -> { throw new IllegalStateException("out of moves"); }, "sneaky-test");
		broken.start();
		broken.join();

		String report = Host.read(MainActivity.REPORT_NAME, "sneaky-exits");
		// The layer is handed the report through setReport with a number, and imeInit follows
		// somewhere after the layer-loaded stage.
		assertTrue(report, report.matches("(?s).*\nsetReport\\(\\d+\\)\nstage: layer loaded\n.*\nimeInit\\(\\)\n.*"));
		assertTrue(report, report.contains("\nexit: 1970-01-01 "));
		assertTrue(report, report.contains(" com.sneakysneaky.port pid 4321: CRASH, status 0"));
		assertTrue(report, report.contains("\nBROKE OFF on thread sneaky-test: java.lang.IllegalStateException: out of moves\n    "));
	}
}
