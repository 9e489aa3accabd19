/*
 * Watchdog working on the service's shared fields: it resets retryCount, then counts one tick
 * every 100 ms while running stays true. Once the ticks exceed maxRetries it clears running and
 * starts ProcessNextRequestTask on a new thread; with maxRetries 30, the 31st tick, about 3.1 s
 * in, gives up. An interrupt ends the loop silently.
 */
package cn.com.milevia.rfBleService;

/**
 * 当前请求的看门狗：每 100ms 计一次，maxRetries 次后仍无回调则放弃该请求
 */
public class WorkerRunnable implements Runnable {
	private final BleService service;

	public WorkerRunnable(BleService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.retryCount = 0;
		while (service.running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			if (service.running && ++service.retryCount > service.maxRetries) {
				service.running = false;
				new Thread(new ProcessNextRequestTask(service), "th-ble").start();
			}
		}
	}
}
