/*
 * Replaces only scanning. scan asks the adapter for its BluetoothLeScanner and starts or stops it
 * with one shared ScanCallback, whose results reach the service with the raw advertising bytes, or
 * null when a result has no record.
 */
package cn.com.milevia.rfBleService;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * Android 5.0 (API 21) 起的蓝牙实现：以 BluetoothLeScanner 扫描，连接与读写同 Android18Ble
 */
public class Android21Ble extends Android18Ble {
	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			ScanRecord record = result.getScanRecord();
			service.bleDeviceFound(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes(),
					BleService.DEVICE_SOURCE_SCAN);
		}
	};

	public Android21Ble(BleService service) {
		super(service);
	}

	@Override
	protected void scan(boolean start) {
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// With no scanner available, both start and stop do nothing.
		if (scanner == null) {
			return;
		}
		if (start) {
			scanner.startScan(scanCallback);
		} else {
			scanner.stopScan(scanCallback);
		}
	}
}
