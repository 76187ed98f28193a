package net.zalvovan.m.billing.raven.refer;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>{@value}</code>
 * Consume관련 데이터를 관리하기위한 class.
 */
public class ConsumeData {
	/**
	 * <code>{@value}</code>
	 * Result Object List
	 */
	private List<Result>      mResults = new ArrayList<Result>();

	/**
	 * <code>{@value}</code>
	 * Purchase List
	 */
	private List<Purchase>    mPurchases = new ArrayList<Purchase>();

	/**
	 * <code>{@value}</code>
	 * 결제 완료된 아이템이 있는지 유무
	 */
	private boolean           isPurchase = true;

	/**
	 * <code>{@value}</code>
	 * getConsumeItem실패했을 시 Consume 결과
	 */
	private int               result = -1;

	/**
	 * <code>{@value}</code>
	 * ConsumeData 생성자
	 * 
	 * @param isPurchase 상품을 구매한 상태로 처리할 것이면 true, 구매해제 상태로 할 것이면 false
	 * @param svrData     서버로부터 받은 응답 데이터
	 */
	public ConsumeData(boolean isPurchase, String svrData) {
		this.isPurchase = isPurchase;
		parseResponse(svrData);
	}

	/**
	 * <code>{@value}</code>
	 * Api result Parser
	 *
	 * @throws JSONException JSON 구문 에러
	 */
	private int getResultCode(String svrData) throws JSONException {
		// Stays -1 when the response is null, empty or has no resCode; a malformed body throws
		// instead, and the caller turns that into -999.
		int result = -1;

		if(svrData != null && svrData.length() > 0) {
			JSONObject jo = new JSONObject(svrData);
			if(jo.has("resCode")) result = jo.optInt("resCode", -1);
		}

		return result;
	}

	/**
	 * <code>{@value}</code>
	 * Api Parser
	 */
	private List<Result> getResultData(String svrData) {
		List<Result> list = new ArrayList<Result>();

		try {
			JSONObject jo = new JSONObject(svrData);
			JSONArray ja = jo.getJSONArray("results");
			for(int i = 0 ; i < ja.length() ; i++) {
				JSONObject joData = ja.getJSONObject(i);
				long tId = 0;
				// transactionId is read as a string and parsed, so a non-numeric value throws
				// NumberFormatException, which the JSONException catch does not stop.
				if(joData.has("transactionId")) tId = Long.parseLong(joData.optString("transactionId", "0"));

				int result = -1;
				if(joData.has("result")) result = joData.optInt("result", -1);

				list.add(new Result(tId, result));
			}
		} catch(JSONException e) {
			e.printStackTrace();
			// Sets the field, not the local, so a broken results array marks the whole object as
			// -999 while still returning the items parsed before the error.
			this.result = -999;
		}

		return list;
	}

	/**
	 * <code>{@value}</code>
	 * Parse the resCode and the results from Response Data.
	 * If the resCode is not 0, the results are kept only when isPurchase is false.
	 */
	private void parseResponse(String serverResponse) {
		try {
			result = getResultCode(serverResponse);
			// With resCode 0, every Result is recorded, but only results 0 or 2 become Purchases
			// unless isPurchase is false, in which case all of them do.
			if(result == 0) {
				List<Result> results = getResultData(serverResponse);
				if(results.size() > 0) {
					for(Result r : results) {
						// The order matters: the Purchase is added before its Result, so both
						// lists hold the same transactions in the same order.
						if(r.result == 0 || r.result == 2 || !isPurchase) {
							PurchaseImpl purchase = new PurchaseImpl();
							purchase.setTransactionId(r.transactionId);
							mPurchases.add(purchase);
						}

						mResults.add(r);
					}
				}
			} else if(result != 0 && !isPurchase) {
				List<Result> results = getResultData(serverResponse);
				if(results.size() > 0) {
					for(Result r : results) {
						PurchaseImpl purchase = new PurchaseImpl();
						purchase.setTransactionId(r.transactionId);

						mPurchases.add(purchase);
						mResults.add(r);
					}
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
			// Only getResultCode throws here; it overrides the resCode with -999.
			result = -999;
		}
	}

	/**
	 * <code>{@value}</code>
	 * Consume관련 결과 데이터를 관리하는 Class.<br> 
	 * 멤버변수: 
	 * <ul>
	 *   <li>TransactionId: TransactionId </li>
	 *   <li>Result: 주문 상태 </li>
	 * </ul>
	 */
	public class Result {
		public long transactionId = 0;
		public int result = -1;

		public Result(long transactionId, int result) {
			this.transactionId = transactionId;
			this.result = result;
		}
	}

	/**
	 * Missing keys fall back to isPurchased false and an empty response, which leaves result at -1
	 * and both lists empty.
	 */
	public static ConsumeData getObject(String metaData) throws JSONException {
		JSONObject jo = new JSONObject(metaData);

		boolean isPurchased = jo.optBoolean("isPurchased");
		String serverResponse = jo.optString("serverResponse");

		return new ConsumeData(isPurchased, serverResponse);
	}

	/**
	 * <code>{@value}</code>
	 * ConsumeData를 리턴한다.<br>
	 * 
	 * @return ConsumeData
	 */
	public List<Purchase> getConsumeData() {
		// Returns the live list, so callers that change it change this object's state.
		return mPurchases;
	}

	/**
	 * <code>{@value}</code>
	 * getConsumeItem실패했을 시 Consume 결과를 리턴한다.<br>
	 * 
	 * @return getConsumeItem실패했을 시 Consume 결과 
	 */
	public int getResult() {
		return result;
	}

	/**
	 * <code>{@value}</code>
	 * Result List를 리턴한다.<br>
	 * 
	 * @return Result List
	 */
	public List<Result> getResults() {
		return mResults;
	}

	/**
	 * <code>{@value}</code>
	 * Consume관련 데이타를 설정한다. 
	 * 
	 * @param list Consume관련 데이타의 데이타
	 */
	public void setConsumeData(List<Purchase> list) {
		// The list is cleared before copying, so passing this object's own list from
		// getConsumeData would leave it empty.
		mPurchases.clear();
		mPurchases.addAll(list);
	}
}
