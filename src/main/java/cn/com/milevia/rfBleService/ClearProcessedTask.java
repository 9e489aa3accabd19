/*
 * Behaves exactly as RequestProcessedTask, capturing the current request when constructed.
 */
package cn.com.milevia.rfBleService;

/**
 * 连接断开：清除断开时的当前请求，处理队列中的下一个
 */
public class ClearProcessedTask extends RequestProcessedTask {
	public ClearProcessedTask(BleService service) {
		super(service);
	}
}
