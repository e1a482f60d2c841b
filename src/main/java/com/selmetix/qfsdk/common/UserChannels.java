/*
 * User-system ids; DEFAULT aliases QIFAN, so the two compare equal.
 */
package com.selmetix.qfsdk.common;

public interface UserChannels {

	public static final int QIFAN = 20000; 				// 自有用户体系
	public static final int DEFAULT = QIFAN; 				// 默认为自有用户体系
}
