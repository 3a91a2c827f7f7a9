/*
 * Answers three connectivity questions without shared state: whether the platform reports an
 * active, connected network, which site-local IPv4 address this device holds, and whether a typed
 * string is a dotted IPv4 address with an optional port.
 */
package de.mivavio.easyfiretools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Network checks shared by the connect, scan, settings and media-center pages.
 */
class NetworkUtils {

    // Four numbers from 0 to 255, optionally followed by a port as in "192.168.1.20:5555".
    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?$");

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, no network is reported.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * This device's IPv4 address on the local network, or "" when it has none.
     */
    static String getLocalIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The first site-local IPv4 address in enumeration order wins; loopback,
                    // public and IPv6 addresses are passed over.
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached both when no address matches and when enumerating interfaces throws.
        return "";
    }

    static boolean isValidIp(String ip) {
        return ip != null && IP_PATTERN.matcher(ip).matches();
    }
}
