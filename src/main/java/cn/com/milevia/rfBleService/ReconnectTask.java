/*
 * Does nothing when connectState is 0. While attemptCount is below 3 it counts another attempt and
 * queues a connect that closes the old connection first; after that it finishes with 2.
 */
package cn.com.milevia.rfBleService;

/**
 * 操作中连接断开：尚有次数则重连，否则以 2（蓝牙异常断开）结束
 */
public class ReconnectTask implements Runnable {
	private static final int MAX_ATTEMPTS = 3;
	private final BleService.RfBleKey key;

	public ReconnectTask(BleService.RfBleKey key) {
		this.key = key;
	}

	@Override
	public void run() {
		if (key.connectState == 0) {
			return;
		}
		if (key.attemptCount < MAX_ATTEMPTS) {
			++key.attemptCount;
			key.owner.bleHandler.requestConnect(key.deviceAddress, true);
		} else {
			key.onConnectFinished(2);
		}
	}
}
