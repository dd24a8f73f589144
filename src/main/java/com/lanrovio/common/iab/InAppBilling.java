/*
 * Declares result codes and two callback contracts for purchase back ends: one starts a purchase
 * of an item under an order id, the other hears success or failure with a code.
 */
package com.lanrovio.common.iab;

public class InAppBilling {
	public final static int Result_OK = 0;
	public final static int ERROR_INVALID_ORDER = 1;
	public final static int ERROR_WEB_SERVER_ERR = 2;
	public final static int ERROT_CODE_CANCEL = 3;
	public final static int ERROT_CODE_FAILED = 99;
	public static interface IPurchase{
		public abstract void purchase(String strItemID,String strOrderID);
	}
	public static interface IPurchaseListener{
		public abstract void purchaseSuccessed(String strItemID);
		public abstract void purchaseFailed(String strItemID,int nReslutCode);
	}

}
