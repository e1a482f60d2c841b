/*
 * Distinct int codes from 0 to 4, one for each transaction kind its constant names.
 */
package com.selmetix.qfsdk;

public interface QFTransactionType {
	public static final int PAY = 0;
	public static final int EXCHANGE = 1;
	public static final int GET_COIN_COUNT = 2;
	public static final int GET_USER_ID = 3;
	public static final int QUICK_PAY = 4;
}
