/*
 * Behaves exactly as RequestProcessedTask; WorkerRunnable starts it when a request stalls.
 */
package cn.com.milevia.rfBleService;

/**
 * 当前请求未能发出或超时：放弃它，处理队列中的下一个
 */
public class ProcessNextRequestTask extends RequestProcessedTask {
	public ProcessNextRequestTask(BleService service) {
		super(service);
	}
}
