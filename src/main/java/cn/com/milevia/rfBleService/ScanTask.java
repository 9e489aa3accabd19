/*
 * Runnable that starts a scan through the key owner's Bluetooth handler.
 */
package cn.com.milevia.rfBleService;

public class ScanTask implements Runnable {
	private final BleService.RfBleKey key;

	public ScanTask(BleService.RfBleKey key) {
		this.key = key;
	}

	@Override
	public void run() {
		key.owner.bleHandler.startScan();
	}
}
