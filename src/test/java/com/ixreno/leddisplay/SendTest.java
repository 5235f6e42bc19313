/*
 * Drives DeviceScanActivity through AppHost the way a user would, with LedBadge answering on the
 * Bluetooth side, and checks the outcome through toasts, dialogs, view visibility and what the
 * badge recorded. Each test calls start first, which sets the main and badge fields that the
 * helpers share. type fills sections before send, and send presses Send and then picks the badge
 * in the device list. Waiting is done by until, which advances the main looper and also lets
 * wall-clock time pass.
 */
package com.ixreno.leddisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Send to the badge (its stand-in is stubs/.../LedBadge.java), scan, connect and disconnect, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
	private DeviceScanActivity main;
	/**
	 * The badge last powered on, read in start; it records packets, memory and link state, and
	 * holds the error switches the tests set.
	 */
	private LedBadge badge;

	@Test
	public void sendsTextToBadge() {
		start();
		type(0, "Hello badge");
		send();
		await(R.string.cstat_sendallok);
		EditLedSect.GEDParam p = DeviceScanActivity.mEditLedSect.mGEDParam;
		// The badge sizes its memory in whole 16-byte blocks from the write head, so only the
		// first len bytes of both buffers are compared.
		int len = p.nDatLen;
		System.out.println("Badge got " + badge.heard.size() + " packets, closed " + badge.closed + ", memory "
				+ len + " bytes: " + String.format("%0" + 2 * len + "x", new BigInteger(1, Arrays.copyOf(badge.memory, len))));
		assertTrue(len > 64);
		assertArrayEquals(Arrays.copyOf(p.byteE2promBuf, len), Arrays.copyOf(badge.memory, len));
		assertTrue(badge.closed);
		// The progress dialog counts 16-byte blocks, so a 96-byte memory means a maximum of 6.
		assertEquals(badge.memory.length / 16, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());
		assertFalse(badge.linked);
	}

	/** Each failed transfer ends with its message and drops the link; the next Send picks the badge again. */
	@Test
	public void endsOnErrorReplyUserCancelAndSilence() {
		start();
		type(0, "Hi");
		// Every packet now draws the 20 00 00 error reply, starting with the handshake.
		badge.failing = true;
		send();
		await(R.string.cstat_reterr);
		assertFalse(badge.linked);

		badge.failing = false;
		// No replies at all; this setting stays on for the timeout case below as well.
		badge.silent = true;
		send();
		// A disabled Send button marks the transfer as running, so the negative-button click
		// reaches the transfer's dialog.
		until(() -> !main.btnSend.isEnabled(), "transfer");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(R.string.cstat_userbreak);
		assertFalse(badge.linked);

		send();
		until(() -> !main.btnSend.isEnabled(), "transfer");
		long t0 = System.currentTimeMillis();
		await(R.string.cstat_outtime);
		assertTrue(System.currentTimeMillis() - t0 > 7000); // 32 ticks, 100 ms + 31 * 250 ms
		assertFalse(badge.linked);
	}

	@Test
	public void refusesNoDataAndTooMuchData() {
		// Written before start so that the activity reads LED type 2 when it is created.
		AppHost.app().getSharedPreferences("wwj", Context.MODE_PRIVATE).edit().putInt("LedType", 2).commit();
		start();
		// Cleared so that the check at the end covers only the two Send clicks: neither may open
		// the device list.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.btnSend).performClick();
		assertEquals(main.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 6; i++) {
			type(i, "W".repeat(500));
		}
		main.findViewById(R.id.btnSend).performClick();
		// The toast follows the message with the data size in digits, then '>' and the limit.
		assertTrue(ShadowToast.getTextOfLatestToast().matches(main.getString(R.string.toomuchdata) + "\\d+>92160"));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(badge.heard.isEmpty());
	}

	@Test
	public void connectsAndDisconnectsByButtonAndMenu() {
		start();
		main.findViewById(R.id.iBtnScan).performClick();
		DeviceListActivity list = AppHost.follow(main, DeviceListActivity.class).get();
		list.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		// Returns to main before the next scan is started.
		AppHost.back(main, list);

		main.findViewById(R.id.iBtnScan).performClick();
		pickBadge();
		View disconnect = main.findViewById(R.id.iBtnDisconnect);
		// The disconnect button turning visible is the sign of a live link.
		until(() -> disconnect.getVisibility() == View.VISIBLE, "connection");
		assertTrue(badge.linked);
		disconnect.performClick();
		until(() -> disconnect.getVisibility() == View.GONE, "disconnection");
		assertFalse(badge.linked);

		// menu() builds a fresh menu on each call, so it reflects the link state at that moment.
		assertTrue(menu().findItem(R.id.menu_connect).isVisible());
		shadowOf(main).clickMenuItem(R.id.menu_connect);
		until(() -> disconnect.getVisibility() == View.VISIBLE, "connection");
		assertTrue(menu().findItem(R.id.menu_disconnect).isVisible());
		shadowOf(main).clickMenuItem(R.id.menu_disconnect);
		until(() -> disconnect.getVisibility() == View.GONE, "disconnection");
		assertFalse(badge.linked);
	}

	private void start() {
		main = AppHost.startMain().get();
		badge = LedBadge.inRange;
	}

	/** Text for a section, as the section editor hands it back. */
	private void type(int sect, String text) {
		AppHost.editSection(main, sect, new Intent().putExtra("EditSect", text));
	}

	private void send() {
		main.findViewById(R.id.btnSend).performClick();
		pickBadge();
	}

	/** In the device list that Send or Scan opened: the badge shows up, the user taps it. */
	private void pickBadge() {
		DeviceListActivity list = AppHost.follow(main, DeviceListActivity.class).get();
		// Advertised only after the list is open, because an advertisement reaches only scans
		// already running; idleFor then lets the list show the entry.
		badge.advertise();
		AppHost.idleFor(100);
		ListView devices = (ListView) list.findViewById(R.id.new_devices);
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		// The chosen badge goes back to main as device_address in the result intent.
		assertEquals(LedBadge.ADDRESS, shadowOf(list).getResultIntent().getStringExtra("device_address"));
		AppHost.back(main, list);
	}

	private Menu menu() {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu;
	}

	private void await(int message) {
		String text = main.getString(message);
		// Succeeds once the latest toast reads exactly the given message.
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()), text);
	}

	/** Runs the app (main looper, its timer and tasks) until done, for at most 30 s. */
	private static void until(BooleanSupplier done, String what) {
		// The deadline is wall-clock time; on expiry the assertion names what was awaited and the
		// last toast.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("no " + what + ", last toast " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			AppHost.idleFor(50);
			try {
				// The real sleep lets wall-clock time pass, which the timeout case measures.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}
}
