/*
 * Contract for a deep-link segment: parse the link's query parameters, build TransactionData from
 * them, supply the PayEnvironment for a context, then execute the payment with the activity and
 * report through OnSegmentCallback.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.Map;

import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public interface ISegment {
	
	public TransactionData getTransactionData(Map<String, String> urlParams);
	
	public PayEnvironment getEnvironmentConfig(Context context); 
	
	public Map<String, String> getQueryParameters(Uri uri);
	
	public void execute(Activity activity, TransactionData transactionData, Uri deeplink, OnSegmentCallback callback);
}
