/*
 * Runs a purchase flow entirely on the device, without calling any store. Each purchase overload
 * checks its arguments. On bad input it reports PARAMETER_INVALIDATE through IAP.onPurchase;
 * otherwise it starts this same Activity with the app id, transaction id and product id as intent
 * extras. The started instance reads those extras in onCreate and checks them again. It then
 * builds a PurchaseImpl, stores it through DataManager, reports RESPONSE_OK and finishes. Stored
 * purchases stay in preferences until consumeItems removes them, and getRemainTransactions hands
 * back whatever is still stored.
 */
package net.zalvovan.m.billing.raven.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.model.ItemInfomation;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;

import org.json.JSONException;

public class DummyIAP extends Activity implements IIAP
{
	public static final String TAG = "dummy";

	/**
	 * In the launched Activity this comes from the "appid" extra. The itemData overload fills it
	 * from the parsed item only while it is still null or empty, so an earlier value on this
	 * instance wins.
	 */
	private String applicationId;
	/**
	 * Every check in this class treats zero as a missing transaction id.
	 */
	private long transactionId;
	private String itemId;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		IAP.logIAP( TAG, "DummyIAP onCreate" );

		super.onCreate( savedInstanceState );

		// The extras are the only input to the launched instance. An Activity started without any
		// extras fails the same way as one started with bad values.
		Bundle bundle = getIntent().getExtras();

		if( bundle != null )
		{
			boolean isIntentData = checkingIntentData( bundle );

			if( true == isIntentData )
			{
				purchase();
			}
			else
			{
				// Invalid extras are reported with a null purchase, and the Activity closes
				// through onBackPressed, so nothing is saved.
				IAP.onPurchase( new IAPResult( IAPResponse.PARAMETER_INVALIDATE ), null );

				onBackPressed();
			}
		}
		else
		{
			IAP.onPurchase( new IAPResult( IAPResponse.PARAMETER_INVALIDATE ), null );

			onBackPressed();
		}
	}

	/**
	 * Copies the three extras into fields before validating them, so purchase() can read them
	 * afterwards. The checks run in order (app id, transaction id, product id), and the first
	 * failure decides the log line. Bundle.getLong returns 0 for a missing key, so a missing
	 * transactionId fails the second check. Example: appid "a" with transactionId 0 returns false
	 * there even if pid is also empty.
	 */
	private boolean checkingIntentData( Bundle bundle )
	{
		boolean result;

		applicationId = bundle.getString( "appid" );
		transactionId = bundle.getLong( "transactionId" );
		itemId = bundle.getString( "pid" );
		
		if( null == applicationId || 0 == applicationId.length() )
		{
			IAP.logIAP( TAG, "Application Id is empty. Close this Activity." );
			result = false;
		}
		else if( 0 == transactionId )
		{
			IAP.logIAP( TAG, "TransactionId Id is empty. Close this Activity." );
			result = false;
		}
		else if( null == itemId || 0 == itemId.length() )
		{
			IAP.logIAP( TAG, "Product Id is empty. Close this Activity." );
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	private void purchase()
	{
		// The transaction id as text fills the package name field, e.g. 42 becomes "42".
		String	packageName = String.valueOf( transactionId );
		IAPResult iapResult = new IAPResult( IAPResponse.RESPONSE_OK );

		// The store type is "dummy". The last two arguments are fixed literals, an empty string
		// and a constant encoded string.
		PurchaseImpl purchase = new PurchaseImpl( getStoreType(), applicationId, transactionId, itemId, packageName, "", "eyJzaWduYXR1cmUiID0gIkFnaU51T0w3aGxCRHBDRGxTSEZJMzFWZTBwbmtpZEJaMkJOUVVRS1ZNTVBWcEEvWHJPZWdydkRnU0c0Ri9KWmNZcXhtczR6TjZOQkVla0c2dUpia2h4ODA1aWpnQkxiKy9aby85aUFrMHdzSlVJcHBjemZSZ3hvOUFvTDN2NjVRVFRjK3B3YzJERVN4RUNDeTVWejlDVEJJd0FEcm5sVUtjNW03Y0tkWGNGdDFBQUFEVnpDQ0ExTXdnZ0k3b0FNQ0FRSUNDR1VVa1UzWldBUzFNQTBHQ1NxR1NJYjNEUUVCQlFVQU1IOHhDekFKQmdOVkJBWVRBbFZUTVJNd0VRWURWUVFLREFwQmNIQnNaU0JKYm1NdU1TWXdKQVlEVlFRTERCMUJjSEJzWlNCRFpYSjBhV1pwWTJGMGFXOXVJRUYxZEdodmNtbDBlVEV6TURFR0ExVUVBd3dxUVhCd2JHVWdhVlIxYm1WeklGTjBiM0psSUVObGNuUnBabWxqWVhScGIyNGdRWFYwYUc5eWFYUjVNQjRYRFRBNU1EWXhOVEl5TURVMU5sb1hEVEUwTURZeE5ESXlNRFUxTmxvd1pERWpNQ0VHQTFVRUF3d2FVSFZ5WTJoaGMyVlNaV05sYVhC");

		// Saving comes before the callback, so the purchase is already committed to preferences by
		// the time IAP.onPurchase runs.
		saveTransaction( purchase );

		IAP.onPurchase( iapResult, purchase );

		// No layout is ever set, so the Activity closes right after reporting.
		finish();
	}

	private void saveTransaction( Purchase purchase )
	{
		Context context = getApplicationContext();

		DataManager.saveTransaction( context, purchase );
	}

	/**
	 * Validates the transaction id and product id, then hands both to a new DummyIAP Activity. All
	 * checks run rather than stopping at the first failure, and any failure gives the same
	 * PARAMETER_INVALIDATE result. The appid extra is taken from this instance's field; when that
	 * field is null or empty, the launched Activity rejects the purchase.
	 */
	@Override
	public void purchase( Activity activity, long transactionId, String productId, OnPurchaseListener onPurchaseListener )
	{
		IAPResult iapResult = null;

		if( 0 == transactionId )
		{
			iapResult = new IAPResult( IAPResponse.PARAMETER_INVALIDATE );
		}

		if( null == productId )
		{
			iapResult = new IAPResult( IAPResponse.PARAMETER_INVALIDATE );
		}
		else if( 0 == productId.length() )
		{
			iapResult = new IAPResult( IAPResponse.PARAMETER_INVALIDATE );
		}

		if( null != iapResult )
		{
			IAP.onPurchase( iapResult, null );
		}
		else
		{
			Intent intent = new Intent( activity, DummyIAP.class );
			intent.putExtra( "appid", applicationId );
			intent.putExtra( "transactionId", transactionId );
			intent.putExtra( "pid", productId );
			activity.startActivity( intent );
		}
	}

	/**
	 * Parses itemData into ItemInfomation, and unparsable data reports PARAMETER_INVALIDATE at
	 * once. The product id comes from the parsed item, as does the application id when this
	 * instance has none. The same checks and Activity launch as the other overload then follow.
	 */
	@Override
	public void purchase( Activity activity, String itemData, long transactionId, OnPurchaseListener onPurchaseListener )
	{
		IAPResult iapResult = null;
		
		ItemInfomation itemInfomation = null;

		try
		{
			itemInfomation = new ItemInfomation( itemData );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			iapResult = new IAPResult( IAPResponse.PARAMETER_INVALIDATE );
			IAP.onPurchase( iapResult, null );
			return;
		}

		if( null == applicationId || 0 >= applicationId.length() )
		{
			applicationId = itemInfomation.getApplicationId();
		}

		String productId = itemInfomation.getProductId();

		if( 0 == transactionId )
		{
			iapResult = new IAPResult( IAPResponse.PARAMETER_INVALIDATE );
		}
		else if( null == productId || 0 == productId.length() )
		{
			iapResult = new IAPResult( IAPResponse.PARAMETER_INVALIDATE );
		}
		else
		{
			iapResult = null;
		}

		if( null != iapResult )
		{
			IAP.onPurchase( iapResult, null );
		}
		else
		{
			Intent intent = new Intent( activity, DummyIAP.class );
			intent.putExtra( "appid", applicationId );
			intent.putExtra( "transactionId", transactionId );
			intent.putExtra( "pid", productId );
			activity.startActivity( intent );
		}
	}

	/**
	 * Removes the given purchases from the stored list by transaction id. The callback always gets
	 * RESPONSE_OK. Its purchase is the copy of the last match, or null when nothing matched or
	 * nothing was stored.
	 */
	@Override
	public void consumeItems( Context context, List<Purchase> transactions, OnConsumeItemsListener onConsumeItemsListener )
	{
		Purchase purchase = DataManager.removeTransactions( context, transactions );

		IAP.onConsumeItems( new IAPResult( IAPResponse.RESPONSE_OK ), purchase );
	}

	@Override
	public void getRemainTransactions( Context context, OnGetRemainTransactionsListener onGetRemainTransactionsListener )
	{
		// This is null when nothing was ever saved or the stored text fails to parse, and
		// RESPONSE_OK is still reported.
		List<Purchase> remainTransactions = DataManager.loadTransactions( context );

		IAP.onGetRemainTransactions( new IAPResult( IAPResponse.RESPONSE_OK ), remainTransactions );
	}

	@Override
	public String getStoreType()
	{
		// Matches TAG and becomes the store type of every purchase built in purchase().
		return "dummy";
	}

	@Override
	public String getIapSdkVersion()
	{
		return "ver1.0.0";
	}
}
