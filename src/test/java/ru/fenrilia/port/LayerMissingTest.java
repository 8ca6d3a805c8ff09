/*
 * Checks a start in which the native layer cannot load: the screen shows a white error text in
 * place of the game layout, and the startup report names the UnsatisfiedLinkError.
 */
package ru.fenrilia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs with no layer library on java.library.path (its own surefire execution). */
@RunWith(RobolectricTestRunner.class)
public class LayerMissingTest {
	@Test
	public void withoutTheLayerTheScreenAndTheReportSaySo() throws Exception {
		MainActivity activity = Host.start();
		// Here the content's first child is that text itself, not the layout that Host.root
		// expects.
		TextView shown = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shown.getText().toString().startsWith("The game did not start.\n\nThe port library did not load:"));
		assertEquals(0xffffffff, shown.getCurrentTextColor());
		String report = Host.read(MainActivity.REPORT_NAME);
		assertTrue(report, report.contains("\nTHE LAYER DID NOT LOAD: java.lang.UnsatisfiedLinkError"));
	}
}
