package net.zalvovan.m.billing.raven.refer;

/**
 * <code>{@value}</code>
 * IAPResult class.
 * IAP API 수행 결과(코드와 메시지)를 전달하기위한 클래스
 */
public class IAPResult {
	/**
	 * <code>{@value}</code>
	 * Result codes of the IAP API. 0 is success; the other codes lie outside the HTTP status range
	 * and the small result codes of the billing server, so they are not mistaken for those.
	 */
	public enum IAPResponse {
		RESPONSE_OK(0, "Success"),
		PURCHASE_CANCELD(9001, "Purchase canceled by user"),
		PARAMETER_INVALIDATE(9002, "Invalid parameter"),
		INITIALIZE_FAIL(9003, "IAP initialize failed"),
		EXCEPTION_OCCURE(9004, "Exception occurred"),
		BILL_REGIST_ERROR(9101, "Billing server regist error"),
		BILL_SERVER_ERROR(9102, "Billing server error"),
		BILL_VERIFY_ERROR(9103, "Billing server verify error");

		private final int response;
		private final String message;

		IAPResponse(int response, String message) {
			this.response = response;
			this.message = message;
		}

		public int getResponse() {
			return response;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * <code>{@value}</code>
		 * 결과코드에 해당하는 메시지를 반환한다.
		 *
		 * @param response 결과코드
		 * @return 메시지, 해당하는 코드가 없으면 null
		 */
		public static String getMessage(int response) {
			// Linear scan over the constants. Codes are distinct, so at most one matches. Any code
			// not listed here, such as a billing server result code, gives null.
			for(IAPResponse value : values()) {
				if(value.response == response) {
					return value.message;
				}
			}
			return null;
		}
	}

	private int response;
	private String message;

	/**
	 * A null response throws NullPointerException here.
	 */
	public IAPResult(IAPResponse response) {
		this.response = response.getResponse();
		this.message = response.getMessage();
	}

	/**
	 * Any code may be given, for example a server result code, with the message to report for it.
	 */
	public IAPResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/**
	 * Only the code counts, so a result built as (0, any message) is also a success.
	 */
	public boolean isSuccess() {
		return response == IAPResponse.RESPONSE_OK.getResponse();
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}
}
