package net.zalvovan.m.billing.raven.impl.factory;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.impl.DummyIAP;

/**
 * Makes the IIAP implementation for a store type. Only the local test store is held by this code,
 * so every other store type gives null.
 */
public class IAPFactory {

    private static final String STORE_TYPE__DUMMY = "dummy";

    /**
     * create IIAP
     *
     * @param storeType String
     * @return IIAP, or null when no implementation exists for the store type
     */
    public static IIAP create(String storeType) {
        // Constant first, so a null store type gives null instead of throwing; callers must check
        // for null.
        if (STORE_TYPE__DUMMY.equals(storeType)) {
            return new DummyIAP();
        }
        return null;
    }
}
