/*
 * Wraps one GATT connection for a bound client and reports its events as broadcasts. A client
 * calls initialize to get the adapter and then connect with an address; connect closes any earlier
 * GATT before it opens a new one. On connect the callback starts service discovery, and discovery,
 * reads and notifications each send a broadcast, with any characteristic bytes attached as an
 * extra. The read, write and notification methods act on mBluetoothGatt and do nothing while it is
 * null, so they only take effect between a successful connect and close.
 */
package com.ixreno.leddisplay;

import android.app.Service;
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
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that wraps one BluetoothGatt. GATT events go to DeviceScanActivity as broadcasts
 * with the actions its receiver listens for.
 */
public class BluetoothLeService extends Service {
	// Serial-over-BLE layout: one characteristic in service 0000ffe0 both takes writes and notifies.
	public static final UUID UUID_WRITE_MEASUREMENT = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * Both constants name one UUID, so code that looks up the read side or the write side finds
	 * the same characteristic.
	 */
	public static final UUID UUID_READ_MEASUREMENT = UUID_WRITE_MEASUREMENT;
	/**
	 * The standard Client Characteristic Configuration descriptor; setCharacteristicNotification
	 * writes it so the peer starts or stops sending notifications.
	 */
	static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Filled by initialize and then reused; connect returns false while it is null.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The single open GATT: null before connect and after close, and checked by every method that
	 * uses it.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * getService returns this object itself, so only clients in the same process can use the
	 * binder.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Connection changes ignore the status argument, while discovery and read results are only
	 * forwarded on GATT_SUCCESS.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Connecting and disconnecting states fall through both branches and send nothing;
			// services-discovered comes later from onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED", null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends no broadcast at all, so the client simply never sees
			// services-discovered.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", null);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications share the read action and extra, so a receiver handles both in the
			// same way.
			broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic.getValue());
		}
	};

	/**
	 * With null data no extra is added; the connection and discovery events pass null.
	 */
	private void broadcastUpdate(String action, byte[] data) {
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
		}
		sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * False when the device has no Bluetooth adapter.
	 */
	public boolean initialize() {
		// Only the first successful call queries the system; later calls reuse the stored adapter
		// and return true.
		if (mBluetoothAdapter == null) {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null) {
				mBluetoothAdapter = manager.getAdapter();
			}
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Opens the GATT of the device; the result arrives as ACTION_GATT_CONNECTED.
	 */
	public boolean connect(String address) {
		// Fails without trying when initialize found no adapter or no address is given.
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address string.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Releasing any earlier GATT first keeps at most one client connection, even when the same
		// address is used again.
		close();
		// autoConnect false asks for a direct attempt; a non-null result only means the request
		// started, and the outcome arrives through onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	/**
	 * Keeps the GATT object so its callback can still report the disconnect; close must follow to
	 * release it.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * The value comes back asynchronously through onCharacteristicRead as a data broadcast.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	/**
	 * Also writes the client characteristic configuration, so that the device notifies.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			return;
		}
		// The local switch alone only routes notifications to the callback; the descriptor write
		// below tells the remote device.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		// A characteristic without the configuration descriptor gets the local setting only.
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (mBluetoothGatt != null) {
			// The bytes are stored on the characteristic object and then sent; the boolean result
			// of the write is not checked.
			characteristic.setValue(value);
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null rather than an empty list before connect, so callers must check; the list
		// is only filled once discovery has finished.
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}
}
