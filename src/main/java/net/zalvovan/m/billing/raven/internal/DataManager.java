/*
 * Keeps pending purchases as one JSON array string under "transactions" in the "Preference"
 * preferences file. Each change reloads the whole list, edits it in memory and writes the whole
 * list back through saveTransactions. The read and the write of that string are each synchronized
 * on the class. createPreference refreshes the shared static preference field before use.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager
{
	public static final String SETTING_FILENAME = "Preference";
	public static final String TRANSACTIONS = "transactions";

	/**
	 * createPreference reassigns this on every call, and callers read it right after that call.
	 */
	private static SharedPreferences preference = null;

	private static void createPreference( Context context )
	{
		preference = PreferencesManager.create( context, SETTING_FILENAME );
	}

	/**
	 * Searches linearly by transaction id and returns the first match. It returns null for a null
	 * context, no stored data, an empty list or no match.
	 */
	public static Purchase findTransaction( Context context, long transactionId )
	{
		if( null == context )
		{
			return null;
		}

		createPreference( context );

		List<Purchase> transactions = loadTransactions( context );

		if( null == transactions )
		{
			// No Data.
			return null;
		}

		if( 0 == transactions.size() )
		{
			// Data is empty.
			return null;
		}

		for( Purchase transaction : transactions )
		{
			long id = transaction.getTransactionId();
			if( id == transactionId )
			{
				return transaction;
			}
		}

		return null;
	}

	/**
	 * Uses the same search as findTransaction but answers only whether a match exists.
	 */
	public static boolean haveTransaction( Context context, long transactionId )
	{
		if( null == context )
		{
			return false;
		}

		createPreference( context );

		List<Purchase> transactions = loadTransactions( context );

		if( null == transactions )
		{
			// No Data.
			return false;
		}

		if( 0 == transactions.size() )
		{
			// Data is empty.
			return false;
		}

		for( Purchase transaction : transactions )
		{
			long id = transaction.getTransactionId();
			if( id == transactionId )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null both when nothing is stored and when the stored text fails to parse. Stored
	 * "[]" gives an empty list. One malformed element discards the whole list.
	 */
	public static List<Purchase> loadTransactions( Context context )
	{
		List<Purchase> list = null;

		String purchasesString = "";

		synchronized( DataManager.class )
		{
			createPreference( context );
			purchasesString = preference.getString( TRANSACTIONS, "" );
		}

		if( 0 != purchasesString.length() )
		{
			try
			{
				list = new ArrayList<Purchase>();
				JSONArray jsonArray = new JSONArray( purchasesString );
	
				for( int count = 0; count < jsonArray.length(); count++ )
				{
					JSONObject jsonObject = jsonArray.getJSONObject( count );
					Purchase purchase = new PurchaseImpl( jsonObject );
	
					if( null != purchase )
					{
						list.add( purchase );
					}
				}
			}
			catch( JSONException e )
			{
				list = null;
			}
		}

		return list;
	}

	/**
	 * Serializes each purchase with PurchaseImpl.getJSONObject. A purchase that throws
	 * JSONException is left out without notice, and the rest still replace the stored array, e.g.
	 * three purchases with one failing store two.
	 */
	public static void saveTransactions( Context context, List<Purchase> transactions )
	{
		if( null == context || null == transactions )
		{
			return;
		}

		JSONArray jsonArray = new JSONArray();

		Iterator<Purchase> iterator = transactions.iterator();
		
		while( iterator.hasNext() )
		{
			Purchase iapTransaction = iterator.next();
			try
			{
				JSONObject jsonObject = PurchaseImpl.getJSONObject( iapTransaction );
				jsonArray.put( jsonObject );
			}
			catch( JSONException e )
			{
				
			}
		}

		String purchases = jsonArray.toString();

		synchronized( DataManager.class )
		{
			createPreference( context );
			SharedPreferences.Editor editor = preference.edit();
			editor.putString( TRANSACTIONS, purchases );
			editor.commit();
		}
	}

	/**
	 * Appends without checking ids, so saving the same transaction twice stores two entries. A
	 * missing or unparsable stored list is replaced by a list holding only this transaction.
	 */
	public static void saveTransaction( Context context, Purchase transaction )
	{
		if( null == context )
		{
			return;
		}

		createPreference( context );

		List<Purchase> list = loadTransactions( context );

		if( null == list )
		{
			list = new ArrayList<Purchase>();
		}

		list.add( transaction );

		saveTransactions( context, list );
	}

	/**
	 * Removes the first entry whose id matches and returns a copy rebuilt through JSON. It returns
	 * null when nothing matched or the copy failed. The list is written back even when nothing was
	 * removed.
	 */
	public static Purchase removeTransaction( Context context, Purchase transaction )
	{
		Purchase purchase = null;

		if( null == context )
		{
			return purchase;
		}

		createPreference( context );

		List<Purchase> list = loadTransactions( context );

		if( null == list || 0 == list.size() )
		{
			return purchase;
		}

		long transactionId = transaction.getTransactionId();

		for( Purchase item : list )
		{
			if( transactionId == item.getTransactionId() )
			{
				try
				{
					purchase = new PurchaseImpl( PurchaseImpl.getJSONObject( item ) );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
					purchase = null;
				}

				list.remove( item );
				break;
			}
		}

		saveTransactions( context, list );

		return purchase;
	}

	/**
	 * Removes one stored entry for each given purchase, matching by id. The result is the copy of
	 * the last match only; if a copy fails, the previous copy is kept.
	 */
	public static Purchase removeTransactions( Context context, List<Purchase> transactions )
	{
		Purchase purchase = null;

		if( null == context )
		{
			return purchase;
		}

		createPreference( context );

		List<Purchase> list = loadTransactions( context );

		if( null == list || 0 == list.size() )
		{
			return purchase;
		}

		for( Purchase transaction : transactions )
		{
			long transactionId = transaction.getTransactionId();

			for( Purchase item : list )
			{
				if( transactionId == item.getTransactionId() )
				{
					try
					{
						purchase = new PurchaseImpl( PurchaseImpl.getJSONObject( item ) );
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}

					// The break after remove matters, because continuing a for-each over a list
					// that was just changed could throw ConcurrentModificationException.
					list.remove( item );
					break;
				}
			}
		}

		saveTransactions( context, list );

		return purchase;
	}
}
