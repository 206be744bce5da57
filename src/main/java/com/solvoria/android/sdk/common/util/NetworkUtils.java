/*
 * Scans the device's network interfaces for the first non-loopback address of the requested IP
 * family and returns it as text. Returns "" when no address matches or the interfaces cannot be
 * listed.
 */
package com.solvoria.android.sdk.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {

    /**
     * IPv4以外（IPv6）のアドレスを取得します。
     * 
     * @return デバイスのIPアドレス
     */
    public static String getIpAddress() {
        // Passes false, so this looks for an address that is not IPv4.
        return getIpAddressByVersion(false);
    }

    /**
     * IPアドレスを取得します。
     * 
     * @param useIPv4
     *            true -> IPv4, false -> IPv6
     * @return デバイスのIPアドレス
     */
    public static String getIpAddressByVersion(boolean useIPv4) {
        try {
            // Interfaces and addresses are visited in the order the platform lists them, and the
            // first match returns at once.
            for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI
                    .hasMoreElements();) {
                NetworkInterface netI = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // Upper-casing makes hexadecimal IPv6 text uniform; IPv4 text is
                        // unchanged.
                        String ip = inetAddress.getHostAddress().toUpperCase(Locale.ENGLISH);
                        if (InetAddressUtils.isIPv4Address(ip)) {
                            if (!useIPv4) {
                                continue;
                            }
                            return ip;
                        } else {
                            if (!useIPv4) {
                                // Removes the scope suffix: "fe80::1%wlan0" is upper-cased to
                                // "FE80::1%WLAN0" and returned as "FE80::1".
                                int end = ip.indexOf('%');
                                if (end >= 0) {
                                    ip = ip.substring(0, end);
                                }
                                return ip;
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }

        // Reached when nothing matches, or when getNetworkInterfaces throws a SocketException,
        // which is swallowed.
        return "";
    }
}
