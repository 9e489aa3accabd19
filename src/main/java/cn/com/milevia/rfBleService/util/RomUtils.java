/*
 * Returns "sys_" plus the lower-cased Build.MANUFACTURER; a null maker gives "sys_null".
 */
package cn.com.milevia.rfBleService.util;

import android.os.Build;

import java.util.Locale;

public class RomUtils {
	/**
	 * 按手机厂商返回系统名称："sys_oppo"、"sys_vivo" 等
	 */
	public static String getSystem() {
		return "sys_" + String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
	}
}
