package com.ixreno.leddisplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as Android would do it on a phone with Bluetooth LE: the feature on, the
 * adapter on, the app's own BluetoothLeService bound when the app binds it, and the LED badge
 * stand-in (stubs/) powered in range.
 */
final class AppHost {
	private AppHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void powerOn() {
		Application app = app();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
		shadowOf(manager.getAdapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		Intent intent = new Intent(app, BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
		LedBadge.powerOn();
	}

	/**
	 * Starts the launcher screen as the user sees it: resumed, visible and focused. As in a new
	 * process, the app's static editors start fresh.
	 */
	static ActivityController<DeviceScanActivity> startMain() {
		DeviceScanActivity.mEditLedSect = new EditLedSect();
		DeviceScanActivity.mEditLedDot = new EditLedDot();
		powerOn();
		ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class)
				.setup().visible().windowFocusChanged(true);
		idle();
		return controller;
	}

	/** Builds, shows and focuses the activity that `from` started last, as Android would. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError(cls.getSimpleName() + " was not started, got " + intent);
		}
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().visible().windowFocusChanged(true);
		idle();
		return controller;
	}

	/** Presses the row's edit button and returns from the section editor with these extras. */
	static void editSection(DeviceScanActivity main, int row, Intent extras) {
		main.findViewById(ReflectionHelpers.<int[]>getStaticField(DeviceScanActivity.class, "nBtnEditID")[row]).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		if (!EditSectActivity.class.getName().equals(started.getComponent().getClassName())) {
			throw new AssertionError("the section editor was not started, got " + started);
		}
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent(started).putExtras(extras));
		idle();
	}

	/** The finished child's result goes to its caller, as Android does. */
	static void back(Activity caller, Activity child) {
		if (!child.isFinishing()) {
			throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
		}
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static File screenshot(View view, String name) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
