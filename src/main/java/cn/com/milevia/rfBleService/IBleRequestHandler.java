/*
 * Steps that issue queued requests; each returns true only when the platform accepted the call,
 * with results arriving later.
 */
package cn.com.milevia.rfBleService;

/**
 * 执行请求队列中的请求，返回是否已发出
 */
public interface IBleRequestHandler {
	public boolean connect(String address);

	public boolean characteristicNotification(String address, GattCharacteristic characteristic);

	public boolean writeCharacteristic(String address, byte[] data);
}
