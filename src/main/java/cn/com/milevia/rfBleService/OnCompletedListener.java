package cn.com.milevia.rfBleService;

/**
 * 开锁/控制结果：0 成功，1 密码错误，2 蓝牙异常断开，3 超时，其他为门锁返回的状态
 */
public interface OnCompletedListener {
	public void OnCompleted(byte[] macAddress, int result);
}
