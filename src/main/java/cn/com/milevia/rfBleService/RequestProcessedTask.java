/*
 * Captures the current request at construction and, when run, clears it only if it is still
 * current, so a request started meanwhile is not dropped. It then always asks for the next
 * request.
 */
package cn.com.milevia.rfBleService;

/**
 * 当前请求已处理：若它仍是当前请求则释放，再处理队列中的下一个
 */
public class RequestProcessedTask implements Runnable {
	private final BleService service;
	private final BleRequest request;

	public RequestProcessedTask(BleService service) {
		this.service = service;
		this.request = service.currentRequest;
	}

	@Override
	public void run() {
		synchronized (service.requestQueue) {
			if (request != null && service.currentRequest == request) {
				service.currentRequest = null;
			}
		}
		service.processNextRequest();
	}
}
