/*
 * Reports whether any network interface other than loopback is up, by walking Java's interface
 * list; it reflects interface state only, not whether a server can be reached.
 */
package com.alvelor.orgen;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkState {

    private NetworkState() {
    }

    /** True when a network interface other than loopback is up. */
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list or query interfaces is logged and reported as not connected.
            e.printStackTrace();
        }
        return false;
    }
}
