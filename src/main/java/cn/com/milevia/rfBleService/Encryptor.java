/*
 * AES in ECB mode without padding, so data must be a multiple of 16 bytes. Any cipher or key
 * failure is rethrown as IllegalStateException.
 */
package cn.com.milevia.rfBleService;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 加密一个 16 字节的块
 */
public class Encryptor {
	public byte[] encrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
