package com.ixreno.leddisplay;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the LED badge, a Bluetooth LE device that can't be had here, on Robolectric's
 * Bluetooth shadows. It advertises while the app scans, accepts the GATT connection the app opens to
 * its address, offers service 0000ffe0 with the app's write/notify characteristic, and speaks the
 * badge's side of the protocol that DeviceScanActivity.sendDataBlk and mGattUpdateReceiver implement:
 * handshake BB.. gets BB BB 00, the write head AA nLo nHi 00 00 sum gets AA 00 00, data blocks
 * 5A iLo iHi + 16 bytes + sum are stored at their place and every 4th and the last are acknowledged
 * with 5A iLo iHi, a bad checksum gets 20 00 00, the end head AA nLo nHi 02 00 sum closes the
 * transfer. It notifies only after the app enabled notifications (0x2902 descriptor).
 */
final class LedBadge {
	static final String NAME = "LED-Badge";
	static final String ADDRESS = "C0:FF:EE:00:12:34";
	static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

	/** The badge last powered on (AppHost.powerOn powers one). */
	static LedBadge inRange;

	/** Switches for the app's error paths: answer nothing, or answer every packet with an error. */
	boolean silent, failing;
	/** What the badge received: its memory image, the packets written and whether the transfer was closed. */
	byte[] memory = new byte[0];
	final ArrayList<byte[]> heard = new ArrayList<byte[]>();
	boolean closed, linked;

	private final BluetoothDevice device;
	private int blocks;
	private boolean notifying;

	private LedBadge(BluetoothDevice device) {
		this.device = device;
	}

	static LedBadge powerOn() {
		BluetoothDevice device = adapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		final LedBadge badge = new LedBadge(device);
		shadowOf(device).setGattConnectionInterceptor(gatt -> badge.accept(gatt));
		return inRange = badge;
	}

	private static BluetoothAdapter adapter() {
		Context app = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Sends one advertisement: every scan running now sees the badge (nothing when none runs). */
	void advertise() {
		byte[] name = NAME.getBytes();
		byte[] record = new byte[name.length + 2];
		record[0] = (byte) (name.length + 1);
		record[1] = 0x09; // complete local name
		System.arraycopy(name, 0, record, 2, name.length);
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
			cb.onLeScan(device, -60, record);
		}
	}

	private void accept(final BluetoothGatt gatt) {
		final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BluetoothLeService.UUID_WRITE_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ch);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(ch);
		notifying = false;
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				linked = state == BluetoothProfile.STATE_CONNECTED;
				app.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				byte[] answer = receive(c.getValue().clone());
				if (answer != null && notifying && !silent) {
					ch.setValue(answer);
					app.onCharacteristicChanged(g, ch, answer);
				}
			}
		});
		// The link comes up a moment later, as a real device's does (connectGatt has not returned yet).
		new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
	}

	/** Takes one packet the app wrote and gives the 3-byte answer, or null for none. */
	private byte[] receive(byte[] p) {
		heard.add(p);
		int n = p.length - 1, sum = 0;
		for (int i = 0; i < n; i++) {
			sum += p[i];
		}
		if (failing || n < 2 || (byte) sum != p[n]) {
			return new byte[] {0x20, 0, 0};
		}
		int k = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
		if (p[0] == (byte) 0xBB) {
			return new byte[] {(byte) 0xBB, (byte) 0xBB, 0};
		}
		if (p[0] == (byte) 0xAA && p[3] == 0) {
			blocks = k;
			memory = new byte[k * 16];
			closed = false;
			return new byte[] {(byte) 0xAA, 0, 0};
		}
		if (p[0] == (byte) 0xAA && p[3] == 2) {
			closed = k == blocks;
			return null;
		}
		if (p[0] == 0x5A && n == 19 && k >= 1 && k <= blocks) {
			System.arraycopy(p, 3, memory, (k - 1) * 16, 16);
			return k % 4 == 0 || k == blocks ? new byte[] {0x5A, p[1], p[2]} : null;
		}
		return new byte[] {0x20, 0, 0};
	}
}
