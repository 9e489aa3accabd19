/*
 * Plain mutable holder for one discovered device; callers may rewrite any public field, as the
 * tests do when aging time.
 */
package cn.com.milevia.rfBleService;

/**
 * 扫描到的门锁：名称、蓝牙地址、信号强度、9 字节门锁地址和发现时间
 */
public class BleDevContext {
	public String name;
	public String address;
	public int rssi;
	public byte[] mac;
	public long time;

	public BleDevContext(String name, String address, int rssi, byte[] mac, long time) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
		this.mac = mac;
		this.time = time;
	}
}
