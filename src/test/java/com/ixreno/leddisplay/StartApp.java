/*
 * Launches the main activity through AppHost, saves a screenshot of its window and checks that the
 * layout came up. It requires all eight section rows to be visible and measured, and every id in
 * nBtnID to be found. Along the way it prints the LED type, the row texts and the data length.
 */
package com.ixreno.leddisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way Android would, with Robolectric as the host: `mvn -B test -Dtest=StartApp`.
 * It writes target/screens/main.png and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		DeviceScanActivity main = AppHost.startMain().get();
		assertFalse(main.isFinishing());
		View root = main.getWindow().getDecorView();
		File shot = AppHost.screenshot(root, "main");

		TextView type = (TextView) main.findViewById(R.id.labelLedType);
		System.out.println("LED type: " + type.getText());
		for (int i = 0; i < 8; i++) {
			// nlinearEditID is private, so it is read by reflection; a height above zero shows
			// that the row was laid out, not just inflated.
			View row = main.findViewById(ReflectionHelpers.<int[]>getStaticField(DeviceScanActivity.class, "nlinearEditID")[i]);
			assertEquals(View.VISIBLE, row.getVisibility());
			assertTrue(row.getHeight() > 0);
			System.out.println("Row " + (i + 1) + ": \"" + main.mStrSectItem[i] + "\"");
		}
		System.out.println("Data length: " + ((MyProgressBar) main.findViewById(R.id.MyProgressDatalen)).getProgress());
		for (int id : DeviceScanActivity.nBtnID) {
			assertTrue(main.findViewById(id) != null);
		}
		System.out.println("Screenshot: " + shot);
	}
}
