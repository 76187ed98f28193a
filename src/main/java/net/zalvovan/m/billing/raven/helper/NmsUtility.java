/*
 * Reads a device key and a player ID by looking up classes and methods by name through reflection,
 * so neither needs those classes at compile time. Both methods return an empty string, never null,
 * when a class or method is missing, a call throws, or the value is null.
 */
package net.zalvovan.m.billing.raven.helper;

import java.lang.reflect.Method;

/**
 * Looks up device and player information from the Zalvovan SDK via reflection.
 */
public class NmsUtility {

    /**
     * get DeviceKey
     *
     * @return String
     */
    public static String getDeviceKey() {
        String ret = "";

        try {
            // If the class is absent, Class.forName throws, the catch absorbs it, and ret stays
            // "".
            Class<?> clazz = Class.forName("net.zalvovan.Util");

            if (clazz != null) {
                Method methodGetNMDeviceKey = clazz.getDeclaredMethod("getNMDeviceKey");

                if (methodGetNMDeviceKey != null) {
                    // Passing null as the receiver requires getNMDeviceKey to be static; otherwise
                    // invoke throws and ret stays "".
                    ret = (String)methodGetNMDeviceKey.invoke(null);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        if (ret == null) {
            ret = "";
        }

        return ret;
    }

    /**
     * get PlayerID
     *
     * @return String
     */
    public static String getPlayerID() {
        String ret = "";

        try {
            Class<?> clazz = Class.forName("net.zalvovan.impl.SessionImpl");

            if (clazz != null) {
                Method methodGetInstance = clazz.getDeclaredMethod("getInstance");
                Method methodGetPlayerID = clazz.getDeclaredMethod("getPlayerID");

                if (methodGetInstance != null && methodGetPlayerID != null) {
                    // The static getInstance supplies the receiver for the instance call
                    // getPlayerID; a null instance leaves ret as "".
                    Object objectSessionImpl = methodGetInstance.invoke(null);

                    if (objectSessionImpl != null) {
                        ret = (String)methodGetPlayerID.invoke(objectSessionImpl);
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        if (ret == null) {
            ret = "";
        }

        return ret;
    }
}
