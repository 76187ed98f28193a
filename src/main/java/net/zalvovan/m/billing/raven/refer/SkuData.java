package net.zalvovan.m.billing.raven.refer;

import net.zalvovan.m.billing.raven.helper.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>{@value}</code>
 * SkuData class.
 * SKU 조회 요청에 설정되는 정보를 저장하고 관리한다.
 */
public class SkuData {
	/**
	 * <code>{@value}</code>
	 * 스토어 타입 (ONESTORE,GOOGLE, ... )
	 */
	private String storeType     = "";

	/**
	 * <code>{@value}</code>
	 * 게임코드
	 */
	private String gameCode      = "";

	/**
	 * <code>{@value}</code>
	 * 플랫폼 계정 식별자
	 */
	private String platformId    = "";

	/**
	 * <code>{@value}</code>
	 * 국가코드(PriceTable)
	 */
	private String nationCode    = "";

	/**
	 * <code>{@value}</code>
	 * 언어코드(Item)
	 */
	private String languageCode  = "";

	/**
	 * <code>{@value}</code>
	 *  카테고리 구분
	 */
	private String kindType      = "D";

	/**
	 * <code>{@value}</code>
	 *  Source
	 */
	private String source        = "store";

	/**
	 * <code>{@value}</code>
	 * 생성자
	 *
	 * @param storeType   스토어 타입(ONESTORE,GOOGLE, ...)
	 * @param gameCode    게임코드
	 * @param platformId  플랫폼계정 식별자
	 */
	public SkuData(String storeType, String gameCode, String platformId) {
		this.storeType  = storeType;
		this.gameCode   = gameCode;
		this.platformId = platformId;
	}

	/**
	 * Missing kindType or source give empty strings that replace the defaults "D" and "store",
	 * while absent nation and language codes keep theirs.
	 */
	public static SkuData getObject(String metaData) throws JSONException {
		JSONObject jo = new JSONObject(metaData);
		String storeCode  = jo.optString("storeCd");
		String gameCode   = jo.optString("gameCode");
		String platformId = jo.optString("userKey");

		SkuData skuData = new SkuData(storeCode, gameCode, platformId);
		skuData.setKindType(jo.optString("kindType"));
		skuData.setSource(jo.optString("source"));

		if(jo.has("nationCd")) skuData.setNationCode(jo.optString("nationCd"));
		if(jo.has("languageCd")) skuData.setLanguageCode(jo.optString("languageCd"));

		return skuData;
	}

	/**
	 * <code>{@value}</code>
	 * 카테고리 구분값을 설정한다.<br>
	 * 
	 * @param kindType 카테고리 구분값
	 */
	public void setKindType(String kindType) {
		this.kindType = kindType;
	}

	/**
	 * <code>{@value}</code>
	 * 언어 설정 값을 설정한다.<br>
	 *  
	 * @param languageCode 언어코드
	 */
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	/**
	 * <code>{@value}</code>
	 * 지역코드 설정 값을 설정한다.<br>
	 * 
	 * @param nationCode 국가코드
	 */
	public void setNationCode(String nationCode) {
		this.nationCode = nationCode;
	}

	/**
	 * <code>{@value}</code>
	 * 플랫폼 식별자를 설정한다.<br>
	 *
	 * @param platformId 플랫폼계정 식별자
	 */
	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	/**
	 * <code>{@value}</code>
	 * Source
	 */
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * <code>{@value}</code>
	 * 스토어 타입(ONESTORE,GOOGLE, ...)을 설정한다.<br>
	 * 
	 * @param storeType 스토어 타입(ONESTORE,GOOGLE, ...)
	 */
	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public void setStoreType(StoreType storeType) {
		this.storeType = storeType.getType();
	}
	
	/**
	 * <code>{@value}</code>
	 * SkuData 클래스를 JSONString 형태로 반환한다.
	 *
	 * @return SkuData 정보
	 */
	public String toJSONString() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("gameCode",     gameCode);
			jobj.put("source",       source);
			jobj.put("kindType",     kindType);
			jobj.put("storeCd",      storeType);

			// Empty optional values are left out instead of being sent as empty strings; the four
			// fields above are always sent.
			if(!Utility.isEmpty(platformId))   jobj.put("userKey",      platformId);
			if(!Utility.isEmpty(nationCode))   jobj.put("nationCd",     nationCode);
			if(!Utility.isEmpty(languageCode)) jobj.put("languageCd",   languageCode);
		} catch(JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jobj.toString();
	}
}
