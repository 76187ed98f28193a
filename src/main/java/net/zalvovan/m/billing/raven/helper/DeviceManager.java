package net.zalvovan.m.billing.raven.helper;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Device information for the billing logs and the pay screen.
 */
public class DeviceManager {

    /**
     * getDeviceInfo
     *
     * @param context Context
     * @return DeviceInfo
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        // A new DeviceInfo on every call, so a locale changed since the last call is picked up.
        return new DeviceInfo(context);
    }

    /**
     * The first IPv4 address of this device that is not a loopback address, read from its own
     * network interfaces; nothing is sent over the network.
     *
     * @return String, "" when there is none
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped; the first match in the system's
                    // interface order wins.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // When the interfaces cannot be listed, the result falls through to "".
            e.printStackTrace();
        }

        return "";
    }
}
