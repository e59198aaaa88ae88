/*
 * Scans the device's network interfaces through java.net only, with no Android Context.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks which need no Context.
 */
public class NetworkUtil {
    /**
     * @return {@code true} if a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }

        // Reached when only loopback or down interfaces exist, or when a SocketException is thrown
        // while listing or querying them.
        return false;
    }
}
