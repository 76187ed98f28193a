/*
 * Shared helpers for deep-link segments that turn parameter maps into JSON or query strings and
 * read query parameters from a Uri. Each method catches its own exceptions and returns whatever it
 * built so far, so callers get an empty or partial result instead of an error.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;

import org.json.JSONObject;

public class BaseSegment {
	private static String TAG = "BaseSegment";


	/**
	 * 파라미터 Map을 JSON 문자열로 변환
	 */
	public String getJsonParameters(Map<String, String> params) {
		JSONObject json = new JSONObject();
		try {
			for(String key : params.keySet()) {
				// Keys that Utility.isEmpty rejects are skipped, so their values never reach the
				// JSON.
				if(!Utility.isEmpty(key))
					json.put(key, params.get(key));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}


	/**
	 * DeepLink 파라미터 파싱
	 */
	public Map<String, String> getQueryParameters(Uri uri) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// API 11 and later use the platform parser, which decodes values and returns the first
			// value of a repeated key. The older path splits the raw query without decoding. It
			// drops pairs that have no "=", cuts a value at its next "=", so "a=b=c" yields a→b,
			// and lets a later duplicate key overwrite an earlier one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				for (String key : uri.getQueryParameterNames()) {
					map.put(key, uri.getQueryParameter(key));
				}
			}
			else {
				// A Uri with no query makes split throw; the catch then returns an empty map.
				String query = uri.getQuery();
				String[] params = query.split("&");
				for (int i = 0; i < params.length; i++) {
					String[] one_param = params[i].split("=");
					if (one_param.length > 1)
						map.put(one_param[0], one_param[1]);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	
	/**
	 * DeepLink의 Parameter에서 원하는 항목의 값 가져오기
	 */
	public String getQueryPatameterValue(Uri uri, String key) {
		Map<String, String> params = getQueryParameters(uri);
		
		// An empty map gives "", but a missing key in a non-empty map gives null.
		if (params != null && params.size() > 0)
			return params.get(key);
		else
			return "";
	}
	 
	
	public String getQueryString(Map<String, String> params) {
		StringBuilder builder = new StringBuilder();
		try {
			if (params != null && params.size() > 0) {
				for (String key : params.keySet()) {
					if (builder.length() > 0)
						builder.append("&");
	
					// Keys and values are appended without URL encoding, in the map's iteration
					// order. For example, a map iterating a=1 then b=2 yields "a=1&b=2", and a
					// null or empty map yields "".
					builder.append(key).append("=").append(params.get(key));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}	
}
