/*
 * Caches a product list per preferences file under the key "skulist". The cached value is a JSON
 * object whose "list" array holds one object per SKU. saveSkuList wraps a JSON array string and
 * commits it; loadSkuList and isSkuList read it back through loadSkuArray. Preference access is
 * synchronized on the class, while JSON parsing happens outside the lock.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager
{

	public static final String TAG = "CacheManager";
	public static final String SKULIST = "skulist";
	public static final String LIST = "list";

	private static SharedPreferences createPreference( Context context, String preferenceName )
	{
		return PreferencesManager.create( context, preferenceName );
	}

	public static boolean isSkuList( Context context, String preferenceName )
	{
		return null != loadSkuArray( context, preferenceName );
	}

	/**
	 * Returns null when the key is absent or empty, or when the stored text is not an object
	 * holding a "list" array. Parse errors are only printed.
	 */
	private static JSONArray loadSkuArray( Context context, String preferenceName )
	{
		JSONArray jsonArray = null;
		String jsonSkulist = "";

		synchronized( CacheManager.class )
		{
			SharedPreferences preferences = createPreference( context, preferenceName );
			jsonSkulist = preferences.getString( SKULIST, "" );
		}

		if( jsonSkulist.length() != 0 )
		{
			try
			{
				JSONObject object = new JSONObject( jsonSkulist );
				jsonArray = object.getJSONArray( LIST );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	/**
	 * Returns an empty list when nothing is cached. It returns null when any element is not a JSON
	 * object or IAPSku throws JSONException, so callers must tell those two results apart.
	 */
	public static List<IAPSku> loadSkuList( Context context, String preferenceName )
	{
		List<IAPSku> list = null;

		try
		{
			list = new ArrayList<IAPSku>();

			JSONArray jsonArray = loadSkuArray( context, preferenceName );

			if( null != jsonArray )
			{
				for( int index = 0; index < jsonArray.length(); index++ )
				{
					JSONObject jsonObject = jsonArray.getJSONObject( index );
					list.add( new IAPSku( jsonObject ) );
				}
			}
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			list = null;
		}

		return list;
	}

	/**
	 * skuString must be JSON array text such as "[{...}]". Anything else is dropped without a
	 * write, which leaves the previous cache in place. A null context or string also returns
	 * without writing.
	 */
	public static void saveSkuList( Context context, String preferenceName, String skuString )
	{
		if( null == context || null == skuString )
		{
			return;
		}

		JSONObject object = new JSONObject();

		try
		{
			object.put( LIST, new JSONArray( skuString ) );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			return;
		}

		String jsonToString = object.toString();

		synchronized( CacheManager.class )
		{
			SharedPreferences preferences = createPreference( context, preferenceName );
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString( SKULIST, jsonToString );
			// commit() writes synchronously, so the new list is readable as soon as this returns.
			editor.commit();
		}
	}
}
