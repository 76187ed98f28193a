package net.zalvovan;

import net.zalvovan.impl.SessionImpl;

/**
 * Session values that the billing library looks up by name (NmsUtility).
 */
public class Util {

    /**
     * @return the session's device key, made once per install
     */
    public static String getNMDeviceKey() {
        // Makes and stores the key on the first call. This needs a session for its context.
        return SessionImpl.getInstance().getDeviceKey();
    }
}
