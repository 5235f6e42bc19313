package com.ixreno.leddisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen opens, from the screen that opens it, with all the views and resources it uses. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyScreenOpensFromItsCaller() {
		DeviceScanActivity main = AppHost.startMain().get();

		main.findViewById(R.id.iBtnScan).performClick();
		assertOpen(AppHost.follow(main, DeviceListActivity.class).get());

		main.findViewById(R.id.btnEdit3).performClick();
		EditSectActivity sect = AppHost.follow(main, EditSectActivity.class).get();
		assertOpen(sect);

		sect.findViewById(R.id.btnEditDot).performClick();
		EditDotActivity dot = AppHost.follow(sect, EditDotActivity.class).get();
		assertOpen(dot);

		int[] buttons = {R.id.btnImportUserBmp, R.id.btnOpenUserBmp, R.id.btnRemove};
		for (int i = 0; i < buttons.length; i++) {
			dot.findViewById(buttons[i]).performClick();
			ImportPicActivity pic = AppHost.follow(dot, ImportPicActivity.class).get();
			assertEquals(3 + i, pic.getIntent().getIntExtra("ImportMode", 0));
			assertOpen(pic);
		}
	}

	private static void assertOpen(Activity activity) {
		assertFalse(activity.getClass().getSimpleName(), activity.isFinishing());
	}
}
