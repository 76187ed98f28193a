/*
 * Maps a deep link host to its handler: a case-insensitive match on the purchase or sku-list host
 * yields a new PurchaseSegment or SkuListSegment, and any other host, including an empty one,
 * yields null.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.factory;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.PurchaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.SkuListSegment;
import net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants;

public class SegmentFactory {
    public static ISegment newInstance(String host) {
        ISegment segment = null;

        if (!Utility.isEmpty(host)) {
            if (host.equalsIgnoreCase(ProxyConstants.DEEPLINK_SEGMENT__PURCHASE)) {
                segment = new PurchaseSegment();
            }
            else if (host.equalsIgnoreCase(ProxyConstants.DEEPLINK_SEGMENT__SKULIST)) {
                segment = new SkuListSegment();
            }
        }

        // DeepLinkProxy treats null as an unsupported host and replies with a parameter error.
        return segment;
    }
}
