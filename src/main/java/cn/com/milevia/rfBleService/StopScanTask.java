/*
 * Runnable that stops the scan through the key owner's Bluetooth handler.
 */
package cn.com.milevia.rfBleService;

public class StopScanTask implements Runnable {
	private final BleService.RfBleKey key;

	public StopScanTask(BleService.RfBleKey key) {
		this.key = key;
	}

	@Override
	public void run() {
		key.owner.bleHandler.stopScan();
	}
}
