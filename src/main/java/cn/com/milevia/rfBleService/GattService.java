/*
 * Thin wrapper over a platform GATT service, built by Android18Ble.getServices. Each
 * characteristic lookup returns a new GattCharacteristic, or null when the UUID is absent.
 */
package cn.com.milevia.rfBleService;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class GattService {
	private final BluetoothGattService service;

	GattService(BluetoothGattService service) {
		this.service = service;
	}

	public UUID getUuid() {
		return service.getUuid();
	}

	public GattCharacteristic getCharacteristic(UUID uuid) {
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
		return characteristic == null ? null : new GattCharacteristic(characteristic);
	}
}
