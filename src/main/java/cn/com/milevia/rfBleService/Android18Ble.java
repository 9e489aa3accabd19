/*
 * Carries out Bluetooth LE work for BleService with the pre-API-21 calls, handing every scan
 * result and GATT callback to the service. Work is split in two steps: the request methods only
 * queue a BleRequest, while connect, characteristicNotification and writeCharacteristic act on the
 * radio. Those three return whether the platform accepted the call, and the outcome arrives later
 * through gattCallback. gattMap is locked on itself and holds the open connection for each
 * address, which every per-address call reads. writeTarget carries the characteristic from
 * requestWriteCharacteristic to writeCharacteristic.
 */
package cn.com.milevia.rfBleService;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Android 4.3 (API 18) 起的蓝牙实现：BluetoothAdapter.startLeScan 扫描，BluetoothGatt 连接，
 * 每个事件交给 BleService，请求队列由此前进
 */
public class Android18Ble implements IBle, IBleRequestHandler {
	protected final BleService service;
	protected final BluetoothAdapter adapter;
	/**
	 * Open connection per address: connect puts an entry, disconnect removes it, and a
	 * disconnected callback removes only its own gatt.
	 */
	private final Map<String, BluetoothGatt> gattMap = new HashMap<String, BluetoothGatt>();
	/**
	 * Only one write target is kept. A second requestWriteCharacteristic before the first write
	 * runs sends both queued writes to the newer characteristic, each with its own queued bytes.
	 */
	private GattCharacteristic writeTarget;
	/**
	 * True only when startScan itself switched the adapter on and enable() accepted it; disable
	 * resets it.
	 */
	private boolean changedAdapterToEnable = false;

	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			service.bleDeviceFound(device, rssi, scanRecord, BleService.DEVICE_SOURCE_SCAN);
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			// Discovery is not started here but queued as a DISCOVER_SERVICE request, so it goes
			// through the same queue as the other requests.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				service.bleGattConnected(gatt.getDevice());
				service.addBleRequest(new BleRequest(BleRequest.RequestType.DISCOVER_SERVICE, address, null));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized (gattMap) {
					// The identity check closes only the gatt still on file, so one already
					// removed by disconnect or replaced by a newer connect is not closed again.
					// bleGattDisConnected is still reported in every disconnected case, and other
					// states such as connecting are ignored.
					if (gattMap.get(address) == gatt) {
						gattMap.remove(address);
						gatt.close();
					}
				}
				service.bleGattDisConnected(address);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			service.bleServiceDiscovered(gatt.getDevice().getAddress());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// A finished descriptor write is reported as the indication result for that
			// descriptor's characteristic, with the raw GATT status.
			service.bleCharacteristicIndication(gatt.getDevice().getAddress(),
					descriptor.getCharacteristic().getUuid().toString(), status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			service.bleCharacteristicWrite(gatt.getDevice().getAddress(), characteristic.getUuid().toString(), status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			service.bleCharacteristicChanged(gatt.getDevice().getAddress(), characteristic.getUuid().toString(),
					characteristic.getValue());
		}
	};

	public Android18Ble(BleService service) {
		this.service = service;
		// adapter is null when no BluetoothManager is available; adapterEnabled then returns false
		// and startScan returns at once.
		BluetoothManager manager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
		this.adapter = manager == null ? null : manager.getAdapter();
	}

	private BluetoothGatt getGatt(String address) {
		synchronized (gattMap) {
			return gattMap.get(address);
		}
	}

	@Override
	public void requestConnect(String address, boolean closeFirst) {
		// With closeFirst the old connection is removed and closed before the new CONNECT_GATT is
		// queued, so its later disconnect callback finds no entry to close.
		if (closeFirst) {
			disconnect(address);
		}
		service.addBleRequest(new BleRequest(BleRequest.RequestType.CONNECT_GATT, address, null));
	}

	@Override
	public boolean connect(String address) {
		if (!adapterEnabled()) {
			return false;
		}
		// autoConnect is false, so this is a direct attempt. A true return only means the attempt
		// began; the new gatt replaces any entry for the address, and success or failure comes
		// through onConnectionStateChange.
		BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(service, false, gattCallback);
		if (gatt == null) {
			return false;
		}
		synchronized (gattMap) {
			gattMap.put(address, gatt);
		}
		return true;
	}

	@Override
	public void disconnect(String address) {
		BluetoothGatt gatt;
		synchronized (gattMap) {
			// The entry is removed under the lock before the platform calls, so a concurrent
			// lookup cannot obtain a gatt that is being closed.
			gatt = gattMap.remove(address);
		}
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	@Override
	public boolean adapterEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public boolean discoverServices(String address) {
		BluetoothGatt gatt = getGatt(address);
		// Returns false without an open connection; the result arrives in onServicesDiscovered.
		return gatt != null && gatt.discoverServices();
	}

	@Override
	public ArrayList<GattService> getServices(String address) {
		// Builds a new list on each call, empty when the address has no open connection.
		ArrayList<GattService> services = new ArrayList<GattService>();
		BluetoothGatt gatt = getGatt(address);
		if (gatt != null) {
			for (BluetoothGattService gattService : gatt.getServices()) {
				services.add(new GattService(gattService));
			}
		}
		return services;
	}

	@Override
	public void requestIndication(String address, GattCharacteristic characteristic) {
		service.addBleRequest(new BleRequest(BleRequest.RequestType.CHARACTERISTIC_INDICATION, address, null));
	}

	@Override
	public boolean characteristicNotification(String address, GattCharacteristic characteristic) {
		BluetoothGatt gatt = getGatt(address);
		// Three steps must all succeed: enable local delivery, find the BleService.DESC_CCC
		// descriptor, and write the indication value to it. Any failure returns false, and the
		// write's outcome comes back through onDescriptorWrite.
		if (gatt == null || !gatt.setCharacteristicNotification(characteristic.characteristic, true)) {
			return false;
		}
		BluetoothGattDescriptor descriptor = characteristic.characteristic.getDescriptor(BleService.DESC_CCC);
		if (descriptor == null) {
			return false;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		return gatt.writeDescriptor(descriptor);
	}

	@Override
	public void requestWriteCharacteristic(String address, GattCharacteristic characteristic, String remark) {
		// The queued data is the characteristic's value at request time, and writeCharacteristic
		// later sets those bytes back on writeTarget before writing.
		writeTarget = characteristic;
		service.addBleRequest(new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC, address,
				characteristic.characteristic.getValue()));
	}

	@Override
	public boolean writeCharacteristic(String address, byte[] data) {
		BluetoothGatt gatt = getGatt(address);
		if (gatt == null || writeTarget == null) {
			return false;
		}
		writeTarget.characteristic.setValue(data);
		return gatt.writeCharacteristic(writeTarget.characteristic);
	}

	@Override
	public boolean getIsChangeAdapterToEnable() {
		return changedAdapterToEnable;
	}

	@Override
	public void disable() {
		changedAdapterToEnable = false;
		stopScan();
		adapter.disable();
	}

	/**
	 * 蓝牙未打开时先打开它，并记下是本类打开的，resetBluetoothState 时再关闭
	 */
	@Override
	public void startScan() {
		if (adapter == null) {
			return;
		}
		if (!adapter.isEnabled()) {
			// A failed enable leaves the flag false, and the scan is attempted anyway.
			changedAdapterToEnable = adapter.enable();
		}
		scan(true);
	}

	@Override
	public void stopScan() {
		// Nothing is stopped while the adapter is off or missing.
		if (adapterEnabled()) {
			scan(false);
		}
	}

	/**
	 * Start and stop pass the same callback object, which is how the platform matches a stop to
	 * its scan. Android21Ble overrides this to use BluetoothLeScanner instead.
	 */
	protected void scan(boolean start) {
		if (start) {
			adapter.startLeScan(leScanCallback);
		} else {
			adapter.stopLeScan(leScanCallback);
		}
	}
}
