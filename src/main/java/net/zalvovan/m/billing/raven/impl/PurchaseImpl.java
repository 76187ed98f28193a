/*
 * Holds one purchase as plain fields and moves it to and from JSON. The seven-argument constructor
 * fills in the store data and also takes the advertising ID, platform ID and SDK version from the
 * helpers at that moment; the five-argument one goes through it with empty store strings.
 * getJSONObject writes any Purchase, and the JSON constructor reads the same keys back, so a
 * purchase written by toJSONString and read again keeps its non-null values. setTransactionId is
 * the only setter.
 */
package net.zalvovan.m.billing.raven.impl;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase held in memory. getJSONObject and the JSONObject constructor use the same keys, so a
 * purchase written by one is read back whole by the other.
 */
public class PurchaseImpl implements Purchase
{
	/**
	 * Both getJSONObject and the JSON constructor use this key; renaming it makes JSON written
	 * with the old key read back with an empty package name.
	 */
	private static final String KEY_PACKAGE_NAME = "packageName";

	/**
	 * Strings start as "" and numbers as 0, so the empty constructor and a JSON read with absent
	 * keys give "" rather than null.
	 */
	private String storeType = "";
	private String applicationId = "";
	private long transactionId = 0;
	private String productId = "";
	private String packageName = "";
	private String signature = "";
	private String receiptData = "";
	private String transactionIdOnMarket = "";
	private long amountMicrosOnMarket = 0;
	private String currencyCodeOnMarket = "";
	private String adid = "";
	private String platformId = "";
	private String sdkVersion = "";

	/**
	 * An empty purchase; callers set the transactionId to name the transaction it stands for.
	 */
	public PurchaseImpl()
	{
	}

	/**
	 * Leaves signature and receiptData empty; the ADID, platform ID and SDK version are still
	 * filled in through the seven-argument constructor.
	 */
	public PurchaseImpl( String storeType, String applicationId, long transactionId, String productId, String packageName )
	{
		this( storeType, applicationId, transactionId, productId, packageName, "", "" );
	}

	/**
	 * The ADID, platform ID and SDK version are taken from IAP at the time of the purchase. The two
	 * store strings are kept exactly as given.
	 */
	public PurchaseImpl( String storeType, String applicationId, long transactionId, String productId, String packageName, String signature, String receiptData )
	{
		this.storeType = storeType;
		this.applicationId = applicationId;
		this.transactionId = transactionId;
		this.productId = productId;
		this.packageName = packageName;
		this.signature = signature;
		this.receiptData = receiptData;
		// getADID gives "" until the background lookup started by Utility.initADID has finished,
		// so a purchase made earlier keeps an empty ADID, as no setter changes it.
		this.adid = Utility.getADID();
		this.platformId = IAP.getPlatformId();
		this.sdkVersion = IAP.getVersion();
	}

	/**
	 * Reads a purchase written by getJSONObject. The transactionId must be present; other missing
	 * keys leave the empty defaults.
	 */
	public PurchaseImpl( JSONObject json ) throws JSONException
	{
		// getLong throws JSONException when the transaction ID is absent or not a number, so such
		// a record is rejected; every other key uses opt and falls back to "" or 0.
		transactionId = json.getLong( IAPConsts.KEY_TRANACTIONID );
		storeType = json.optString( IAPConsts.KEY_STORE_TYPE );
		applicationId = json.optString( IAPConsts.KEY_APPID );
		productId = json.optString( IAPConsts.KEY_PRODUCTID );
		packageName = json.optString( KEY_PACKAGE_NAME );
		signature = json.optString( IAPConsts.KEY_SIGNATURE );
		receiptData = json.optString( IAPConsts.KEY_RECEIPT );
		transactionIdOnMarket = json.optString( IAPConsts.KEY_TRANACTIONID_ONMARKET );
		amountMicrosOnMarket = json.optLong( IAPConsts.KEY_AMOUNT_MICROS_ONMARKET );
		currencyCodeOnMarket = json.optString( IAPConsts.KEY_CURRENCY_CODE_ONMARKET );
		adid = json.optString( IAPConsts.KEY_ADID );
		platformId = json.optString( IAPConsts.KEY_PLATFORM_ID );
		sdkVersion = json.optString( IAPConsts.KEY_SDK_VER );
	}

	/**
	 * Takes any Purchase, so other Purchase classes are written with the same keys. JSONObject.put
	 * with a null value removes the key, so a null getter result reads back as "" in the JSON
	 * constructor.
	 */
	public static JSONObject getJSONObject( Purchase purchase ) throws JSONException
	{
		JSONObject json = new JSONObject();

		json.put( IAPConsts.KEY_STORE_TYPE, purchase.getStoreType() );
		json.put( IAPConsts.KEY_APPID, purchase.getApplicationId() );
		// Written as a number so the getLong in the JSON constructor can read it.
		json.put( IAPConsts.KEY_TRANACTIONID, purchase.getTransactionId() );
		json.put( IAPConsts.KEY_PRODUCTID, purchase.getProductId() );
		json.put( KEY_PACKAGE_NAME, purchase.getPackageName() );
		json.put( IAPConsts.KEY_SIGNATURE, purchase.getSignature() );
		json.put( IAPConsts.KEY_RECEIPT, purchase.getReceiptData() );
		json.put( IAPConsts.KEY_TRANACTIONID_ONMARKET, purchase.getTransactionIdOnMarket() );
		json.put( IAPConsts.KEY_AMOUNT_MICROS_ONMARKET, purchase.getAmountMicrosOnMarket() );
		json.put( IAPConsts.KEY_CURRENCY_CODE_ONMARKET, purchase.getCurrencyCodeOnMarket() );
		json.put( IAPConsts.KEY_ADID, purchase.getAdid() );
		json.put( IAPConsts.KEY_PLATFORM_ID, purchase.getPlatformId() );
		json.put( IAPConsts.KEY_SDK_VER, purchase.getSdkVersion() );

		return json;
	}

	public void setTransactionId( long transactionId )
	{
		this.transactionId = transactionId;
	}

	@Override
	public String getStoreType()
	{
		return storeType;
	}

	@Override
	public String getApplicationId()
	{
		return applicationId;
	}

	@Override
	public long getTransactionId()
	{
		return transactionId;
	}

	@Override
	public String getProductId()
	{
		return productId;
	}

	@Override
	public String getPackageName()
	{
		return packageName;
	}

	@Override
	public String getSignature()
	{
		return signature;
	}

	@Override
	public String getReceiptData()
	{
		return receiptData;
	}

	@Override
	public String getTransactionIdOnMarket()
	{
		return transactionIdOnMarket;
	}

	@Override
	public long getAmountMicrosOnMarket()
	{
		return amountMicrosOnMarket;
	}

	@Override
	public String getCurrencyCodeOnMarket()
	{
		return currencyCodeOnMarket;
	}

	@Override
	public String getAdid()
	{
		return adid;
	}

	@Override
	public String getPlatformId()
	{
		return platformId;
	}

	@Override
	public String getSdkVersion()
	{
		return sdkVersion;
	}

	@Override
	public String toJSONString() throws JSONException
	{
		// Builds a new JSONObject on each call, so a later setTransactionId shows up in the next
		// text.
		return getJSONObject( this ).toString();
	}
}
