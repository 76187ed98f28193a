/*
 * Holds the fixed strings of the billing classes: JSON key names, request parameter names and the
 * two zone values. IAP starts with ZONE_TYPE__REL as its zone, and IAP.setZone turns debugging on
 * when the given zone, lowercased, equals ZONE_TYPE__DEV.
 */
package net.zalvovan.m.billing.raven.refer;

public class IAPConsts {
	public static final String KEY_TRANACTIONID      	    = "transactionId";
	public static final String KEY_PRODUCTID         	    = "productId";
	public static final String KEY_PLATFORM_ID          	= "platformId";
	public static final String KEY_APPID             	    = "applicationId";
	public static final String KEY_IP_ADDR              	= "ipaddr";
	public static final String KEY_ADID               		= "adid";
	public static final String KEY_PURCHASEDATA            	= "purchaseData";
	public static final String KEY_SIGNATURE          		= "signature";
	public static final String KEY_ITEMID            	    = "itemId";
	public static final String KEY_PROMO_FLAG             	= "promoFlag";

	public static final String KEY_STORE_TYPE               = "storeType";
	
	public static final String KEY_NMDEVICE_KEY             = "nmDeviceKey";

	// each store
	public static final String KEY_TRANACTIONID_ONMARKET    = "marketTID";
	public static final String KEY_AMOUNT_MICROS_ONMARKET   = "amountMicrosOnMarket";
	public static final String KEY_CURRENCY_CODE_ONMARKET   = "currencyCodeOnMarket";
	public static final String KEY_RECEIPT                  = "receiptData";
	public static final String KEY_SDK_VER                  = "sdkVer";
	
	/**
	 * Parameter names for a request: the parameter list, the body and the game code.
	 */
	public static final String PARAM_REQ_LIST   = "param";
	public static final String PARAM_REQ_BODY   = "body";
	public static final String PARAM_REQ_GAME_CD= "gameCode";

	/**
	 * IAP.setZone stores the zone lowercased, so these values are kept in lowercase to match.
	 */
	public static final String ZONE_TYPE__REL   = "real";
	public static final String ZONE_TYPE__DEV   = "dev";
}
