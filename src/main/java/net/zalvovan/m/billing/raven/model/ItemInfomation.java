package net.zalvovan.m.billing.raven.model;

import net.zalvovan.m.billing.raven.refer.IAPConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item of a purchase request, read from the JSON text of PurchaseData.toJSONString. A missing
 * key reads as an empty string; missing item data is a JSONException.
 */
public class ItemInfomation {
    private String applicationId;
    private String productId;

    public ItemInfomation(String itemData) throws JSONException {
        // A null string becomes a JSONException, like malformed text from the parser, so callers
        // handle one exception type.
        if (itemData == null) {
            throw new JSONException("No item data");
        }
        JSONObject json = new JSONObject(itemData);

        // Missing keys read as "", never null.
        applicationId = json.optString(IAPConsts.KEY_APPID);
        productId = json.optString(IAPConsts.KEY_PRODUCTID);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getProductId() {
        return productId;
    }
}
