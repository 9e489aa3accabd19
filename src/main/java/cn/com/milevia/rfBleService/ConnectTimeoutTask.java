/*
 * Timer task that finishes the key's operation with result 3 when it fires, unless cancelled
 * first.
 */
package cn.com.milevia.rfBleService;

import java.util.TimerTask;

/**
 * 操作超时，以 3 结束
 */
public class ConnectTimeoutTask extends TimerTask {
	private final BleService.RfBleKey key;

	public ConnectTimeoutTask(BleService.RfBleKey key) {
		this.key = key;
	}

	@Override
	public void run() {
		key.onConnectFinished(3);
	}
}
