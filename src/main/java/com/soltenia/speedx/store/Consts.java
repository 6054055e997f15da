package com.soltenia.speedx.store;

/**
 * The store's purchase states and response codes, in the order of their numbers on the wire.
 */
public class Consts {

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			return PurchaseState.values()[index];
		}
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			return ResponseCode.values()[index];
		}
	}
}
