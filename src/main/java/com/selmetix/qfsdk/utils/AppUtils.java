/*
 * Static helpers that read device, SIM and package details through TelephonyManager, Build and
 * PackageManager, plus whole-stream reading. Lookups that can fail fall back instead of throwing:
 * empty strings for version, IMEI and IMSI, UNKNOWN for the operator.
 */
package com.selmetix.qfsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.common.OperatorTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 设备、应用信息与流读取工具
 */
public final class AppUtils {

	private AppUtils() {
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** SIM卡是否可用 */
	public static boolean getIsSIMReady(Context context) {
		TelephonyManager tm = getTelephonyManager(context);
		// False also when no telephony service exists, so callers see no SIM rather than an
		// exception.
		return tm != null && TelephonyManager.SIM_STATE_READY == tm.getSimState();
	}

	/** 应用版本名 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e("Get version name failed!", e);
			return "";
		}
	}

	/** 设备IMEI，无权限或无法读取时为空串 */
	public static String getIMEI(Context context) {
		try {
			// A missing READ_PHONE_STATE permission raises SecurityException, a RuntimeException,
			// which the catch below turns into an empty string.
			String imei = getTelephonyManager(context).getDeviceId();
			return imei == null ? "" : imei;
		} catch (RuntimeException e) {
			Logger.e("Get IMEI failed!", e);
			return "";
		}
	}

	/** SIM卡IMSI，无权限或无法读取时为空串 */
	public static String getIMSI(Context context) {
		try {
			String imsi = getTelephonyManager(context).getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (RuntimeException e) {
			Logger.e("Get IMSI failed!", e);
			return "";
		}
	}

	/** 设备机型 */
	public static String getDevice(Context context) {
		return Build.MODEL;
	}

	/** 操作系统版本 */
	public static String getOsVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	/** 根据SIM卡运营商（MCC+MNC）判断运营商类型 */
	public static int getOperatorType(Context context) {
		TelephonyManager tm = getTelephonyManager(context);
		String operator = tm == null ? null : tm.getSimOperator();
		if (operator == null) {
			return OperatorTypes.UNKNOWN;
		}
		// Matches the MCC+MNC string exactly: "46001" gives CUCC, "46000" gives CMCC, and an empty
		// or unlisted code such as "31026" falls to UNKNOWN.
		switch (operator) {
			case "46000":
			case "46002":
			case "46004":
			case "46007":
			case "46008":
				return OperatorTypes.CMCC;
			case "46001":
			case "46006":
			case "46009":
				return OperatorTypes.CUCC;
			case "46003":
			case "46005":
			case "46011":
				return OperatorTypes.CTCC;
			default:
				return OperatorTypes.UNKNOWN;
		}
	}

	/** 读取流的全部内容 */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// read returns -1 only at end of stream; just count bytes are copied, so a short read
		// isn't padded. The stream is left open.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/** 以UTF-8读取流的全部文本并关闭流 */
	public static String readString(InputStream in) throws IOException {
		try {
			return new String(readBytes(in), StandardCharsets.UTF_8);
		} finally {
			// Closes in finally, so the stream is closed even when reading throws.
			in.close();
		}
	}
}
