package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.factory.IAPFactory;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

/**
 * <code>{@value}</code>
 * IAP(In App Purchase)관련 API를 이용하기위한 클래스.
 */
public class IAP {
	private static final String VERSION = "4.1.2";

	private static String platformId = "";
	private static String zoneType = IAPConsts.ZONE_TYPE__REL;
	private static boolean isDebuggable = false;
	private static StringBuffer logString = new StringBuffer();

	/**
	 * Guards only the creation of the single instance; the instance fields are written without it.
	 */
	final static Object lock = new Object();

	static IAP theInstance = null;

	/**
	 * <code>{@value}</code>
	 * IAP type.
	 */
	private String type = null;

	private Context context = null;
	private IIAP iap = null;
	private OnPurchaseListener purchaseListener = null;
	private OnGetRemainTransactionsListener getRemainTransactionListener = null;
	private OnConsumeItemsListener consumeListener = null;

	/**
	 * <code>{@value}</code>
	 * IAP 안티 리스너
	 * @param activity 어플리케이션을 구분하기위한 activity
	 * @param data 트랜잭션을 구분하기위한 transaction 데이터
	 * @param listener 콜백 리스너
	 */
	public static void antiFraud(Activity activity, TransactionData data, OnFraudListener listener) {
		// get also initialises the ADID when a non-null context is passed.
		IAP inst = get(activity);

		inst.context = activity;
		FraudProxy.newInstance().launchFraudView(activity, data, listener);
	}

	/**
	 * <code>{@value}</code>
	 * 아이템 상태 변경
	 * 
	 * @param context 어플리케이션을 구분하기위한 context
	 * @param data Consumed할 아이템 정보
	 * @param consumeListener 콜백 리스너
	 */
	public static void consumeItems(Context context, ConsumeData data, OnConsumeItemsListener consumeListener) {
		IAP inst = get(context);
		inst.consumeListener = consumeListener;
		inst.context = context;
		// Throws NullPointerException if createIAP has not produced a store implementation yet.
		inst.iap.consumeItems(context, data.getConsumeData(), consumeListener);
	}

	/**
	 * <code>{@value}</code>
	 * IAPHelper 생성
	 * 
	 * @param storeType 스토어 타입 (ONESTORE,GOOGLE)
	 * @param debuggable 디버그 유무
	 */
	public static boolean createIAP(String storeType, boolean debuggable) {
		boolean result = false;

		isDebuggable = debuggable;

		// Passing null skips the ADID set-up, since no context is available here.
		IAP inst = get(null);

		if(inst != null) { 
			inst.type = storeType;
			// The type is stored even when the factory returns null, and getStoreType hides it in
			// that case.
			inst.iap = IAPFactory.create(storeType);
			if(inst.iap != null) {
				result = true;
			}
		} 

		return result;
	}

	/**
	 * Kept for callers still using the enum; a null type returns false without touching the
	 * instance.
	 */
	@Deprecated
	public static boolean createIAP(StoreType storeType, boolean debuggable) {
		if(storeType == null) return false;

		return createIAP(storeType.getType(), debuggable);
	}

	private static IAP get(Context context) {
		synchronized(lock) {
			if(theInstance == null) {
				theInstance = new IAP();
			}

			if(context != null) Utility.initADID(context);
		}

		return theInstance;
	}

	/**
	 * <code>{@value}</code>
	 * Debugging mode setting of IAP
	 * 
	 * @returns debuggable mode
	 */
	public static boolean getDebuggable() {
		return isDebuggable;
	}

	/**
	 * <code>{@value}</code>
	 * Platform ID of IAP

	 * @returns platform id
	 */
	public static String getPlatformId() {
		// Never returns null, so callers can use the value directly.
		return (platformId == null) ? "":platformId;
	}

	/**
	 * <code>{@value}</code>
	 * Information of purchased items at store
	 * 
	 * @param context 어플리케이션을 구분하기위한 context
	 * @param remainTransactionListener 콜백 리스너
	 */
	public static void getRemainTransactions(Context context, OnGetRemainTransactionsListener remainTransactionListener) {
		IAP inst = get(context);
		inst.getRemainTransactionListener = remainTransactionListener;
		inst.context = context;
		inst.iap.getRemainTransactions(context, remainTransactionListener);
	}

	/**
	 * <code>{@value}</code>
	 * Type of IAP
	 * 
	 * @return store type string
	 */
	public static String getStoreType() { 
		IAP inst = get(null);
		if(inst.iap != null) {
			return inst.type;
		}
		return null;
	}

	/**
	 * <code>{@value}</code>
	 * Version of IAP
	 * 
	 * @returns version string
	 */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * <code>{@value}</code>
	 * Zone type of IAP
	 * 
	 * @return zone type string
	 */
	public static String getZone() {
		return zoneType;
	}

	/**
	 * <code>{@value}</code>
	 * Log of IAP
	 * 
	 * @param cls Category string
	 * @param msg Message string
	 */
	public static void logIAP(String cls, String msg) {
		if(isDebuggable) {
			Log.i(cls, msg);

			// The buffer only grows while debugging is on; nothing shown here clears it.
			logString.append("[" + cls + "] " + msg);
			logString.append("\n");
		}
	}

	/**
	 * <code>{@value}</code>
	 * 아이템 상태 변경 완료 이벤트 통지
	 * 
	 * @param iapResult iap 수행 결과
	 * @param obj 상태 변경된 Purchase 또는 Purchase 목록
	 */
	public static void onConsumeItems(IAPResult iapResult, Object obj) {
		List<Purchase> list = null;

		IAP inst = get(null);

		if(obj != null) {
			// A single Purchase and an ArrayList of Purchases are both turned into a new list, and
			// any other type leaves list null for the log call.
			if(obj instanceof Purchase) {
				list = new ArrayList<Purchase>();
				list.add((Purchase)obj);
			} else if(obj instanceof ArrayList){
				list = new ArrayList<Purchase>();
				list.addAll((ArrayList<Purchase>)obj);
			}
			// inst.context is the one from the last API call, so the log is tied to that context.
			LogManager.sendConsumeLog(inst.context, iapResult, list);
		}

		if(inst != null && inst.consumeListener != null) {
			// The listener is called even when obj is null, so the result reaches the caller
			// without logging.
			inst.consumeListener.onConsumeItems(iapResult);
		}
	}

	/**
	 * <code>{@value}</code>
	 * 이전 거래내역 확인 결과 리스너
	 * 
	 * @param iapResult iap 수행 결과
	 * @param list 거래내역 결과
	 */
	public static void onGetRemainTransactions(IAPResult iapResult, List<Purchase> list) {
		IAP inst = get(null);

		LogManager.sendGetRemainLog(inst.context, iapResult, list);

		if(inst != null && inst.getRemainTransactionListener != null) {
			inst.getRemainTransactionListener.onGetRemainTransactions(iapResult, list);
		}
	}

	/**
	 * <code>{@value}</code>
	 * 구매 완료 이벤트 통지
	 * 
	 * @param iapResult iap 수행 결과
	 * @param purchase 구매 결과 데이터
	 */
	public static void onPurchase(IAPResult iapResult, Purchase purchase) {
		IAP inst = get(null);

		// Logging happens before the listener, so it runs even when no listener is set.
		LogManager.sendPurchaseLog(inst.context, iapResult, purchase);

		if(inst != null && inst.purchaseListener != null) {
			inst.purchaseListener.onPurchase(iapResult, purchase);
		}
	}

	/**
	 * <code>{@value}</code>
	 * 아이템 구매
	 * 
	 * @param activity 어플리케이션을 구분하기위한 activity
	 * @param purchaseData 구매할 아이템 정보
	 * @param purchaseListener 콜백 리스너
	 */
	public static void purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener purchaseListener) {
		IAP inst = get(activity);
		inst.purchaseListener = purchaseListener;
		inst.context = activity;

		// The static platformId is overwritten on every purchase, and getPlatformId reports the
		// latest one.
		platformId = purchaseData.getPlatformId();
		// toJSONString returns null unless the PurchaseData was built from a resCode of 0.
		inst.iap.purchase(activity, purchaseData.toJSONString(), purchaseData.getTransactionId(), purchaseListener);
	}

	/**
	 * <code>{@value}</code>
	 * Turn on/off the log public function
	 * 
	 * @param used on/off mode
	 */
	public static void setUseNmsLog(boolean used) {
		LogManager.setUsed(used);
	}

	/**
	 * <code>{@value}</code>
	 * Turn on/off the alert popup of server error
	 * 
	 * @param used on/off mode
	 */
	public static void setUseSkuAlert(boolean used) {
		SkuManager.setUseAlert(used);
	}

	/**
	 * <code>{@value}</code>
	 * Zone type of IAP
	 * 
	 * @param zoneType zone type(DEV/REL)
	 */
	public static void setZone(String zoneType) {
		// Only the value "dev" turns debugging on; other values never turn it back off.
		if(zoneType != null && zoneType.toLowerCase().equalsIgnoreCase(IAPConsts.ZONE_TYPE__DEV)) {
			isDebuggable = true;
		}

		// A null zoneType passes the check above but throws NullPointerException here.
		IAP.zoneType = zoneType.toLowerCase();
	}

	/**
	 * <code>{@value}</code>
	 * SKU(N2O) 정보 확인
	 *
	 * @param context 어플리케이션을 구분하기위한 context
	 * @param data SKU 관련 요청정보
	 * @param listener 콜백 리스너
	 */
	public static void skuList(Context context, SkuData data, OnSkuListener listener) {
		IAP inst = get(context);

		inst.context = context;

		// A new SkuManager is made per call, so no query state is shared between calls.
		SkuManager skuManager = SkuManagerFactory.newInstance(context);
		skuManager.querySkuList(data.toJSONString(), listener);
	}
}
