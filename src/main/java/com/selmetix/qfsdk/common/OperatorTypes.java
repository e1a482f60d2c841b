/*
 * Integer codes for mobile operators, with -1 meaning unknown.
 */
package com.selmetix.qfsdk.common;

public interface OperatorTypes {

	public static final int UNKNOWN = -1;
	public static final int CMCC = 0;
	public static final int CUCC = 1;
	public static final int CTCC = 2;
}
