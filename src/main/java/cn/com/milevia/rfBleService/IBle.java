/*
 * Bluetooth operations offered to callers. The request methods only queue work and return nothing,
 * discoverServices and getServices act at once on the open connection, and startScan and disable
 * may switch the adapter itself.
 */
package cn.com.milevia.rfBleService;

import java.util.ArrayList;

/**
 * 蓝牙操作接口：请求进入 BleService 的请求队列，结果通过 BleService 的回调返回
 */
public interface IBle {
	public void requestConnect(String address, boolean closeFirst);

	public void disconnect(String address);

	public boolean adapterEnabled();

	public boolean discoverServices(String address);

	public ArrayList<GattService> getServices(String address);

	public void requestIndication(String address, GattCharacteristic characteristic);

	public void requestWriteCharacteristic(String address, GattCharacteristic characteristic, String remark);

	public boolean getIsChangeAdapterToEnable();

	public void disable();

	public void startScan();

	public void stopScan();
}
