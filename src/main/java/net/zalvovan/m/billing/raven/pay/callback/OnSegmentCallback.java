package net.zalvovan.m.billing.raven.pay.callback;

import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Result of a deep-link segment; addParams, which may be null, are added to the callback link.
 */
public interface OnSegmentCallback {
    /**
     * Check addParams for null before adding them to the link.
     */
    public void onSegment(IAPResult result, Map<String, String> addParams);
}
