/*
 * Wraps one platform characteristic, which package code reaches directly, and holds static 16-byte
 * computations for the session blocks.
 */
package cn.com.milevia.rfBleService;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 门锁的特征值，以及会话块所用的密钥计算（每个结果 16 字节）
 */
public class GattCharacteristic {
	final BluetoothGattCharacteristic characteristic;

	GattCharacteristic(BluetoothGattCharacteristic characteristic) {
		this.characteristic = characteristic;
	}

	public void setValue(byte[] value) {
		characteristic.setValue(value);
	}

	/**
	 * 门锁密钥：用 16 字节密码加密补零后的 9 字节门锁地址
	 */
	public static byte[] deriveKey(byte[] password, byte[] mac) {
		byte[] block = new byte[16];
		// The mac is copied to the start of a zeroed block, so a 9-byte mac fills bytes 0 to 8 and
		// bytes 9 to 15 stay 0.
		System.arraycopy(mac, 0, block, 0, mac.length);
		return new Encryptor().encrypt(block, password);
	}

	/**
	 * 会话密钥：门锁密钥的每个字节与 4 字节随机序列依次异或
	 */
	public static byte[] mixRandom(byte[] key, byte[] random) {
		byte[] mixed = new byte[16];
		for (int i = 0; i < mixed.length; i++) {
			// The random bytes repeat cyclically: with 4 of them, key byte 5 is XORed with
			// random[1].
			mixed[i] = (byte) (key[i] ^ random[i % random.length]);
		}
		return mixed;
	}

	/**
	 * 控制命令的认证块：随机序列A、6 字节目标地址、时限，其余补零
	 */
	public static byte[] buildAuthBlock(byte[] keyId, byte[] randomA, byte limit) {
		byte[] block = new byte[16];
		// Layout: randomA in bytes 0 to 3, keyId in 4 to 9, limit in 10, and 11 to 15 zero.
		System.arraycopy(randomA, 0, block, 0, 4);
		System.arraycopy(keyId, 0, block, 4, 6);
		block[10] = limit;
		return block;
	}
}
