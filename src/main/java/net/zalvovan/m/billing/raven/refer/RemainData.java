package net.zalvovan.m.billing.raven.refer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.internal.DataManager;

/**
 * <code>{@value}</code>
 * RemainData class.
 * 스토어가 알려준 거래 중 아직 로컬에 남아있는(consume 되지 않은) 거래만 골라낸다.
 */
public class RemainData {
	private Context context;
	private List<Purchase> purchases;

	public RemainData(Context context, List<Purchase> purchases) {
		this.context = context;
		this.purchases = purchases;
	}

	/**
	 * The purchases whose transactionId DataManager still holds, in the order given.
	 */
	public List<Purchase> getRemainData() {
		// Always a new list, never null. An empty input gives an empty list, and duplicate
		// purchases stay duplicated.
		List<Purchase> list = new ArrayList<Purchase>();

		for(Purchase purchase : purchases) {
			// Each purchase costs one DataManager lookup by transactionId.
			if(DataManager.haveTransaction(context, purchase.getTransactionId())) {
				list.add(purchase);
			}
		}

		return list;
	}
}
