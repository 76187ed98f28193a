/*
 * Sends usage logs to a log server for SKU lists, purchases, remaining and consumed transactions,
 * and store data, but only after setUsed(true). Each send method does its work in an AsyncTask's
 * doInBackground. There it builds a master object from setBaseInData with log id 500 and a
 * per-kind detail id, then adds an "I_LogDes" array of device-info objects filled with result and
 * purchase fields. The text is posted with Network.sendNmsLog to the host from getUrl. Any
 * exception in that work is caught and printed, so a failed log never reaches the caller. The host
 * and the enabled flag are static and shared by every call.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.DeviceInfo;
import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.helper.NmsUtility;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager
{
	private static final String TAG = "LogManager";

	/**
	 * All kinds share this log id, and the detail ids below tell them apart: 20 SKU list, 21
	 * consume, 22 remain, 23 purchase, 24 store data.
	 */
	private static final int NMS_LOG_ID = 500;
	private static final int NMS_DETAIL_ID__SKULIST = 20;
	private static final int NMS_DETAIL_ID__CONSUME = 21;
	private static final int NMS_DETAIL_ID__REMAIN = 22;
	private static final int NMS_DETAIL_ID__PURCHASE = 23;
	private static final int NMS_DETAIL_ID__FRAUD = 24;

	/**
	 * Stays null until getUrl picks a host from Utility.isDevZone or setUrl sets one. After that
	 * getUrl keeps it, and setUrl(null) makes the next getUrl choose again.
	 */
	private static String NMSLOG_HOST = null;
	/**
	 * False by default, so every send method returns at once until setUsed(true) is called.
	 */
	private static boolean isUsed = false;

	private static String getUrl()
	{
		if( NMSLOG_HOST == null )
		{
			if( Utility.isDevZone() )
			{
				NMSLOG_HOST = "http://dev-nmslog.example";
			}
			else
			{
				NMSLOG_HOST = "http://nmslog.example";
			}
		}
		// The host is logged on every call, not only when it is first chosen.
		IAP.logIAP( TAG, "NMSLOG_HOST : "+ NMSLOG_HOST );

		return NMSLOG_HOST;
	}

	public static void setUrl( String host )
	{
		NMSLOG_HOST = host;
	}

	public static void setUsed( boolean isUsed )
	{
		LogManager.isUsed = isUsed;
	}

	/**
	 * Takes its arguments as finals captured by the background task. SKU entries are added only on
	 * success with a non-empty list; otherwise count 0 and an empty list string are sent. Example:
	 * two SKUs give count 2, and "list" holds the array as text "[{...},{...}]", not as a nested
	 * array.
	 */
	public static void sendSkuLog( final Context context, final String source, final IAPResult iapResult, final List<IAPSku> skuList )
	{
		if( isUsed == false )
		{
			return;
		}

		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground( Void... params )
			{
				try
				{
					JSONObject master = setBaseInData( NMS_LOG_ID, NMS_DETAIL_ID__SKULIST );
					
					DeviceInfo devInfo = DeviceManager.getDeviceInfo( context );
					
					JSONObject obj = devInfo.getJSONObject();
	
					obj.put( "resultCode", iapResult.getResponse() );
					obj.put( "resultMessage", iapResult.getMessage() );
					obj.put( "reqSource", source );
					obj.put( "adid", Utility.getADID() );
					obj.put( "sdkVer", IAP.getVersion() );
	
					if( iapResult.isSuccess() && skuList != null && skuList.size() > 0 )
					{
						JSONArray skuArray = new JSONArray();
						for( IAPSku iapSku : skuList )
						{
							skuArray.put( iapSku.getJSONObject() );
						}
						obj.put( "count", skuList.size() );
						obj.put( "list", skuArray.toString() );
					}
					else
					{
						obj.put( "count", 0 );
						obj.put( "list", "" );
					}
					
					JSONArray iLogDes = new JSONArray();
					iLogDes.put( obj );
					
					master.put( "I_LogDes", iLogDes );
					
					Network network = new Network();
					
					// The post runs on the AsyncTask's background thread, so the caller never
					// waits on the network.
					network.sendNmsLog( getUrl(), master.toString() );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				return null;
			}
		}.execute();
	}


	/**
	 * Sends one entry with the result and the purchase fields. A null purchase is logged with the
	 * placeholder fields from setPurchaseData.
	 */
	public static void sendPurchaseLog( final Context context, final IAPResult iapResult, final Purchase purchase )
	{
		if( isUsed == false )
		{
			return;
		}

		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground( Void... params )
			{
				try
				{
					JSONObject master = setBaseInData( NMS_LOG_ID, NMS_DETAIL_ID__PURCHASE );

					DeviceInfo devInfo = DeviceManager.getDeviceInfo( context );
					
					JSONObject obj = devInfo.getJSONObject();
					obj.put( "resultCode", iapResult.getResponse() );
					obj.put( "resultMessage", iapResult.getMessage() );
					
					setPurchaseData( context, obj, purchase );
					
					JSONArray iLogDes = new JSONArray();
					iLogDes.put( obj );
					
					master.put( "I_LogDes", iLogDes );
					
					Network network = new Network();
					
					network.sendNmsLog( getUrl(), master.toString() );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				return null;
			}
		}.execute();
	}

	/**
	 * On success with a non-empty list, writes one I_LogDes entry per remaining purchase, each
	 * from its own devInfo.getJSONObject() call. Otherwise it writes a single entry with
	 * placeholder purchase fields. Example: three stored purchases give three entries with the
	 * same result code.
	 */
	public static void sendGetRemainLog( final Context context, final IAPResult iapResult, final List<Purchase> remainList )
	{
		if( isUsed == false )
		{
			return;
		}

		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground( Void... params )
			{
				try
				{
					JSONObject master = setBaseInData( NMS_LOG_ID, NMS_DETAIL_ID__REMAIN );
					
					DeviceInfo devInfo = DeviceManager.getDeviceInfo( context );
					
					JSONArray iLogDes = new JSONArray();
					
					if( iapResult.isSuccess() && remainList != null && remainList.size() > 0 )
					{
						for( Purchase purchase : remainList )
						{
							JSONObject obj = devInfo.getJSONObject();
							obj.put( "resultCode", iapResult.getResponse() );
							obj.put( "resultMessage", iapResult.getMessage() );

							setPurchaseData( context, obj, purchase );
							
							iLogDes.put( obj );
						}
					}
					else
					{
						JSONObject obj = devInfo.getJSONObject();
						obj.put( "resultCode", iapResult.getResponse() );
						obj.put( "resultMessage", iapResult.getMessage() );
						
						setPurchaseData( context, obj, null );
						
						iLogDes.put( obj );
					}
					master.put( "I_LogDes", iLogDes );
					
					Network network = new Network();
					
					network.sendNmsLog( getUrl(), master.toString() );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				return null;
			}
		}.execute();
	}

	/**
	 * Builds the same entries as sendGetRemainLog, but for the consumed list and with detail id
	 * 21.
	 */
	public static void sendConsumeLog( final Context context, final IAPResult iapResult, final List<Purchase> removeList )
	{
		if( isUsed == false )
		{
			return;
		}

		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground( Void... params )
			{
				try
				{
					JSONObject master = setBaseInData( NMS_LOG_ID, NMS_DETAIL_ID__CONSUME );
					
					DeviceInfo devInfo = DeviceManager.getDeviceInfo( context );
					
					JSONArray iLogDes = new JSONArray();
					
					if( iapResult.isSuccess() && removeList != null && removeList.size() > 0 )
					{
						for( Purchase purchase : removeList )
						{
							JSONObject obj = devInfo.getJSONObject();
							obj.put( "resultCode", iapResult.getResponse() );
							obj.put( "resultMessage", iapResult.getMessage() );

							setPurchaseData( context, obj, purchase );
							
							iLogDes.put( obj );
						}
					}
					else
					{
						JSONObject obj = devInfo.getJSONObject();
						obj.put( "resultCode", iapResult.getResponse() );
						obj.put( "resultMessage", iapResult.getMessage() );
						
						setPurchaseData( context, obj, null );
						
						iLogDes.put( obj );
					}
					master.put( "I_LogDes", iLogDes );
					
					Network network = new Network();
					
					network.sendNmsLog( getUrl(), master.toString() );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
		
				return null;
			}
		}.execute();
	}
	
	//****************** IN-App Anti Fraud Log Data ***************************
	// I_LogId - Fixed value
	// I_LogDetailId - Fixed value
	// I_GameCode - Fixed value
	// Details: gameCode, storeType, platformId, platformCode, modeFlag
	public static void sendAntiFraudLog( final Context context, final TransactionData transactionData )
	{
		if( isUsed == false )
		{
			return;
		}

		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground( Void... params )
			{
				try
				{
					JSONObject master = setBaseInData( NMS_LOG_ID, NMS_DETAIL_ID__FRAUD );
					
					// No result code is sent for this kind, only device info and the store fields
					// read from transactionData.
					JSONObject obj = DeviceManager.getDeviceInfo( context ).getJSONObject();
					
					obj.put( "gameCode", transactionData.getGameCode() );
					obj.put( "storeType", transactionData.getStoreType() );
					obj.put( "platformId", transactionData.getPlatformId() );
					obj.put( "platformCode", transactionData.getPlatformCode() );
					obj.put( "modeFlag", transactionData.getModeFlag() );
					
					JSONArray iLogDes = new JSONArray();
					iLogDes.put( obj );
					
					master.put( "I_LogDes", iLogDes );
					
					Network network = new Network();
					
					network.sendNmsLog( getUrl(), master.toString() );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				return null;
			}
		}.execute();
	}

	// Base fields shared by every log: I_LogId, I_LogDetailId, I_GameCode, I_PID, I_ConnectIP
	private static JSONObject setBaseInData( int nmsLogId, int nmsDetailId ) throws JSONException
	{
		JSONObject obj = new JSONObject();

		// Common data - I_
		obj.put( "I_LogId", nmsLogId );
		obj.put( "I_LogDetailId", nmsDetailId );
		obj.put( "I_GameCode", "netmarbles" );
		// The player id and local IP are read at send time, on the background thread.
		obj.put( "I_PID", NmsUtility.getPlayerID() );
		obj.put( "I_ConnectIP", DeviceManager.getLocalIpAddress() );

		return obj;
	}

	/**
	 * Writes eleven keys into obj and returns that same object. A null purchase becomes a
	 * PurchaseImpl with the current store type, empty strings and transaction id 0, so every entry
	 * has the same keys. packageName always comes from the context, not from the purchase.
	 */
	private static JSONObject setPurchaseData( Context context, JSONObject obj, Purchase purchase ) throws JSONException
	{
		Purchase purchaseData;

		if( purchase == null )
		{
			purchaseData = new PurchaseImpl( IAP.getStoreType(), "", 0, "", "" );
		}
		else
		{
			purchaseData = purchase;
		}

		obj.put( "transactionId", purchaseData.getTransactionId() );
		obj.put( "transactionIdOnMarket", purchaseData.getTransactionIdOnMarket() );
		obj.put( "productId", purchaseData.getProductId() );
		obj.put( "storeType", purchaseData.getStoreType() );
		obj.put( "amount", purchaseData.getAmountMicrosOnMarket() );
		obj.put( "currencyCode", purchaseData.getCurrencyCodeOnMarket() );
		obj.put( "applicationId", purchaseData.getApplicationId() );
		obj.put( "adid", purchaseData.getAdid() );
		obj.put( "packageName", context.getPackageName() );
		obj.put( "platformId", purchaseData.getPlatformId() );
		obj.put( "sdkVer", purchaseData.getSdkVersion() );

		return obj;
	}

}
