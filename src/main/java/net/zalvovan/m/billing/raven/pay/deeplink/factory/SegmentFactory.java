package net.zalvovan.m.billing.raven.pay.deeplink.factory;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.PurchaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.SkuListSegment;

public class SegmentFactory {
    public static ISegment newInstance(String host) {
        ISegment segment = null;

        if (!Utility.isEmpty(host)) {
            if (host.equalsIgnoreCase("purchase")) {
                segment = new PurchaseSegment();
            }
            else if (host.equalsIgnoreCase("skulist")) {
                segment = new SkuListSegment();
            }
        }

        return segment;
    }
}
