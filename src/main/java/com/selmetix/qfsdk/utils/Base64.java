/*
 * Delegates to java.util.Base64: encoding uses the standard alphabet without line breaks, decoding
 * the MIME decoder, which skips line separators.
 */
package com.selmetix.qfsdk.utils;

/**
 * 标准Base64编解码（用于RSA签名）
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
