package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>{@value}</code>
 * PurchaseData class.
 * In-App purchase관련 데이터를 관리하기위한 클래스
 */
public class PurchaseData {
	/**
	 * <code>{@value}</code>
	 * applicationId
	 */
	private String applicationId = "";

	/**
	 * <code>{@value}</code>
	 * applicationKey
	 */
	private String applicationKey = "";

	/**
	 * <code>{@value}</code>
	 * productId
	 */
	private String productId = "";

	private String accessToken = "";

	/**
	 * <code>{@value}</code>
	 * Platform ID
	 */
	private String platformId = "";

	private String platformCode = "";
	private String accountSeq = "";
	private String countryCode = "KR";

	/**
	 * <code>{@value}</code>
	 * Url Info
	 */
	private String urlInfo = "";

	/**
	 * <code>{@value}</code>
	 * 결제할 아이템의 transactionId
	 */
	private long transactionId = 0;

	/**
	 * <code>{@value}</code>
	 * 결제할 아이템의 Amount
	 */
	private int amount = 0;

	/**
	 * <code>{@value}</code>
	 * InApp purchase를 위한 결제정보를 서버에서 받은 결과값에 따라 저장
	 */
	private int result = -1;

	/**
	 * <code>{@value}</code>
	 * IAPPurchaseData 구조체이다. 이 구조체는 다음의 멤버변수에 대하여 set, get 메소드를 제공한다.<br> 
	 * 멤버변수: 
	 * <ul>
	 *   <li>ApplicationId: Application를 구분하는 코드값 </li>
	 *   <li>productId: 아이템을 구분하는값 </li>
	 *   <li>platformId: 플랫폼계정을 구분하는 값 </li>
	 *   <li>transactionId: 결제주문을 구분하는 값 </li>
	 *   <li>Result: 전달한 값에 대한 검증 결과 </li>
	 * </ul>
	 */
	public PurchaseData(String accountSeq, String pltCode, String serverResponse) {
		// Known platform names become two-letter codes, and any other value is kept as given; a
		// null pltCode throws NullPointerException.
		if(pltCode.equalsIgnoreCase("kakao")) pltCode = "KK";
		else if(pltCode.equalsIgnoreCase("zalvovan")) pltCode = "NM";
		else if(pltCode.equalsIgnoreCase("facebook")) pltCode = "FB";
		else if(pltCode.equalsIgnoreCase("band")) pltCode = "BA";
		else if(pltCode.equalsIgnoreCase("afreeca")) pltCode = "AF";

		// platformId and accountSeq both start from the same value, and later setAccountSeq calls
		// change only accountSeq.
		this.platformId = accountSeq;
		this.accountSeq = accountSeq;
		this.platformCode = pltCode;

		parseResponse(serverResponse);
	}

	public static PurchaseData getObject(String metaData) throws JSONException {
		JSONObject jo = new JSONObject(metaData);

		// The platformId key is passed on as the account sequence.
		String platformId = jo.optString("platformId");
		String platformCode = jo.optString("platformCode");
		String serverResponse = jo.optString("serverResponse");

		return new PurchaseData(platformId, platformCode, serverResponse);
	}

	/**
	 * <code>{@value}</code>
	 * Parse the resCode and the purchase information from Response Data.
	 * The purchase information is read only if the resCode is 0.
	 */
	private void parseResponse(String serverResponse) {
		// An empty response leaves result -1, so toJSONString returns null.
		if(serverResponse == null || serverResponse.length() == 0) {
			result = -1;
		} else {
			try {
				JSONObject jobj = new JSONObject(serverResponse);
				result = jobj.optInt("resCode", -1);

				if(result==0) {
					// A non-numeric transactionId throws NumberFormatException, which the
					// JSONException catch does not stop.
					if(jobj.has("transactionId")) transactionId = Long.parseLong(jobj.optString("transactionId", "0"));
					if(jobj.has("applicationId")) applicationId = jobj.optString("applicationId");
					if(jobj.has("productId")) productId = jobj.optString("productId");
					if(jobj.has("amount")) amount = jobj.optInt("amount");
					if(jobj.has("applicationKey")) applicationKey = jobj.optString("applicationKey");
					if(jobj.has("urlInfo")) urlInfo = jobj.optString("urlInfo");

					// Etc01 values win over the top-level fields: strMac is used before token, and
					// its amount replaces the top-level amount, using integer parsing that throws
					// on non-numeric text.
					if(jobj.has("Etc01")) {
						JSONObject etcObject = jobj.getJSONObject("Etc01");

						if(etcObject.has("strMac")) {
							accessToken = etcObject.optString("strMac");
						} else if(etcObject.has("token")) {
							accessToken = etcObject.optString("token");
						}

						if(etcObject.has("amount")) {
							amount = Integer.parseInt(etcObject.optString("amount"));
						}
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
				// Fields set before the error keep their values, but result -999 keeps
				// toJSONString from sending them.
				result = -999;
			}
		}
	}

	/**
	 * <code>{@value}</code>
	 * 결제할 아이템의 ApplicationId를 반환한다.
	 *
	 * @return ApplicationId
	 */
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * <code>{@value}</code>
	 * 결제할 아이템의 PlatformCode를 반환한다.
	 *
	 * @return PlatformCode
	 */
	public String getPlatformCode() {
		return platformCode;
	}

	/**
	 * <code>{@value}</code>
	 * 결제할 아이템의 PlatformId를 반환한다.
	 *
	 * @return PlatformId
	 */
	public String getPlatformId() {
		return platformId;
	}

	/**
	 * <code>{@value}</code>
	 *  InApp purchase를 위한 결제정보를 서버에서 받은 결과값 정보
	 *
	 * @return Result
	 */
	public int getResult() {
		return result;
	}

	/**
	 * <code>{@value}</code>
	 * 결제할 아이템의 transactionId를 반환한다.
	 *
	 * @return transactionId
	 */
	public long getTransactionId() {
		return transactionId;
	}

	/**
	 * <code>{@value}</code>
	 * 결제 인증 및 체크를 위한 accessToken을 설정한다.
	 *
	 * @param token 결제 인증 및 체크를 위한 accessToken
	 */
	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * <code>{@value}</code>
	 * 결제할 사용자의 account sequence 설정한다.
	 *
	 * @param seq 결제할 사용자의 account sequence
	 */
	public void setAccountSeq(String seq) {
		accountSeq = seq;
	}

	/**
	 * <code>{@value}</code>
	 * 결제할 아이템의 ApplicationId를 설정한다.
	 *
	 * @param id 결제할 아이템의 ApplicationId
	 */
	public void setApplicationId(String id) {
		applicationId = id;
	}
	
	/**
	 * <code>{@value}</code>
	 * 결제할 사용자의 국가코드를 설정한다.
	 *
	 * @param code 국가코드
	 */
	public void setCountryCode(String code) {
		countryCode = code;
	}

	/**
	 * <code>{@value}</code>
	 * 결제할 아이템의 transactionId를 설정한다.
	 *
	 * @param tId 결제할 아이템의 transactionId
	 */
	public void setTransactionId(long tId) {
		transactionId = tId;
	}

	/**
	 * <code>{@value}</code>
	 * InApp purchase를 위한 결제 성공시 받은 정보를 JSONString 형태로 반환한다.
	 *
	 * @return 응답 정보, 결과값이 0이 아니거나 오류 시 null
	 */
	public String toJSONString() {
		// Only a server result of 0 produces a request body, and IAP.purchase passes it on as is.
		if(result == 0) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("applicationId", applicationId);
				jobj.put("productId", productId);
				jobj.put("accountSeq", accountSeq);
				// userId and platformId carry the same value.
				jobj.put("userId", platformId);
				jobj.put("amount", amount);
				jobj.put("applicationKey", applicationKey);
				jobj.put("accessToken", accessToken);
				jobj.put("platformCode", platformCode);
				jobj.put("platformId", platformId);
				jobj.put("CountryCD", countryCode);
				jobj.put("urlInfo", urlInfo);
			} catch(JSONException e) {
				e.printStackTrace();
				return null;
			}
			return jobj.toString();
		}
		return null;
	}
}
