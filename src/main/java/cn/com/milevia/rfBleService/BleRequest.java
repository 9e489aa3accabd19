/*
 * Immutable entry for the request queue holding the kind and the device address. Only write
 * requests fill data; every other request built in this code passes null.
 */
package cn.com.milevia.rfBleService;

/**
 * 请求队列中的一项：类型、设备地址，写请求时带要写的数据
 */
public class BleRequest {
	public enum RequestType {
		CONNECT_GATT, DISCOVER_SERVICE, CHARACTERISTIC_NOTIFICATION, CHARACTERISTIC_INDICATION,
		CHARACTERISTIC_STOP_NOTIFICATION, WRITE_CHARACTERISTIC
	}

	public final RequestType type;
	public final String address;
	public final byte[] data;

	public BleRequest(RequestType type, String address, byte[] data) {
		this.type = type;
		this.address = address;
		this.data = data;
	}
}
