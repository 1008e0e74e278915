/*
 * Gathers device facts: an IPv4 address, the device code kept in the universe preferences, OS and
 * model strings, and the network kind. getUUID and getNetEnvName read through Universe.getContext,
 * so Universe must hold a context first. getUUID is empty until Helper.init has stored a code.
 */
package com.renvanex.libuniverse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Device {

    /** The first IPv4 address of the device that is not a loopback one; empty when there is none. */
    public static String getIp() {
        try {
            // Interfaces and addresses are walked in enumeration order, so with several networks
            // the first match wins; IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A SocketException, or a null enumeration when there are no interfaces, ends here and
            // gives "".
            e.printStackTrace();
        }
        return "";
    }

    /** The device code that Helper.init made on the first start. */
    public static String getUUID() {
        // Reads the same file and key that Helper.init writes.
        return Universe.getContext().getSharedPreferences(Helper.PREFS, Context.MODE_PRIVATE)
                .getString(Helper.KEY_DEVICE_CODE, "");
    }

    public static String getOsName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** "wifi", "mobile" or "none". */
    public static String getNetEnvName() {
        ConnectivityManager cm = (ConnectivityManager) Universe.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is known but not connected also counts as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
