/*
 * Lists the Bluetooth LE devices found by a timed scan and returns the one the user picks.
 * onCreate sets a cancelled result, builds the list, takes the adapter from DeviceScanActivity's
 * static field and starts a scan. scanLeDevice starts or stops scanning, arms or cancels the stop
 * timer, sets the title and rebuilds the menu from mScanning. The scan callback posts to the UI
 * thread and appends to mAddresses and the list adapter together, so a row's position is also its
 * index in mAddresses.
 */
package com.ixreno.leddisplay;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Scans for Bluetooth LE devices and returns the address of the one the user taps under
 * DeviceScanActivity.EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	/**
	 * Scan length in milliseconds: mStopScan ends the scan 10 s after it starts.
	 */
	private static final long SCAN_PERIOD = 10000;

	private BluetoothAdapter mBluetoothAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	/**
	 * Holds the address of each list row at the same index, and also serves to drop devices that
	 * are already listed.
	 */
	private final ArrayList<String> mAddresses = new ArrayList<String>();
	private final Handler mHandler = new Handler();
	/**
	 * Chooses the title and which of scan or stop the menu shows; a stop request is ignored while
	 * it is false.
	 */
	private boolean mScanning = false;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results arrive off the main thread; posting keeps both lists changed on the UI
			// thread only.
			runOnUiThread(new Runnable() {
				public void run() {
					// Each device is listed once
					if (!mAddresses.contains(device.getAddress())) {
						mAddresses.add(device.getAddress());
						// A device that gives no name is listed by its address alone
						String name = device.getName();
						mNewDevicesArrayAdapter.add(name == null ? device.getAddress() : name + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	private final Runnable mStopScan = new Runnable() {
		public void run() {
			scanLeDevice(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Back or finish without a choice therefore returns RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);

		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The scan is stopped before the result goes back.
				scanLeDevice(false);
				Intent intent = new Intent();
				// The position is a valid index because rows and addresses are always appended and
				// cleared together.
				intent.putExtra(DeviceScanActivity.EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// When this static is null, scanLeDevice returns at once: no scan runs and the title stays
		// as it was.
		mBluetoothAdapter = DeviceScanActivity.mBluetoothAdapter;
		scanLeDevice(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		scanLeDevice(false);
	}

	private void scanLeDevice(boolean enable) {
		if (mBluetoothAdapter == null) {
			return;
		}
		// Dropping a pending stop first gives a restarted scan its full 10 s and keeps an old
		// timer from firing after a manual stop.
		mHandler.removeCallbacks(mStopScan);
		if (enable) {
			mHandler.postDelayed(mStopScan, SCAN_PERIOD);
			mScanning = true;
			setTitle(R.string.scanning);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else if (mScanning) {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			// With no address found, for example, the title becomes none_found instead of
			// select_device.
			setTitle(mAddresses.isEmpty() ? R.string.none_found : R.string.select_device);
		}
		// Rebuilds the menu so onCreateOptionsMenu can show scan or stop to match mScanning.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scanmenu, menu);
		menu.findItem(R.id.menu_scan).setVisible(!mScanning);
		menu.findItem(R.id.menu_stop).setVisible(mScanning);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_scan) {
			// Both lists are cleared together to keep rows and addresses aligned; left filled,
			// mAddresses would also make the new scan skip every device found before.
			mNewDevicesArrayAdapter.clear();
			mAddresses.clear();
			scanLeDevice(true);
		} else if (id == R.id.menu_stop) {
			scanLeDevice(false);
		}
		return true;
	}
}
