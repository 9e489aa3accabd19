/*
 * Callback carrying the lock's mac bytes and the password write result code.
 */
package cn.com.milevia.rfBleService;

/**
 * 写门锁密码结果：0 成功，1 失败
 */
public interface OnPasswordWriteListener {
	public void OnPasswordWrite(byte[] macAddress, int result);
}
