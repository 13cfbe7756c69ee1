package com.pb.spectrum.platform.server.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public final class InetUtil {

    private InetUtil() {
    }

    /**
     * True when the host names this machine: empty, a loopback address, the local host name or
     * an address of one of its interfaces.
     */
    public static boolean isLocal(String host) {
        if (host == null || host.isEmpty() || "localhost".equalsIgnoreCase(host)) {
            return true;
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (host.equalsIgnoreCase(local.getHostName()) || host.equalsIgnoreCase(local.getCanonicalHostName())) {
                return true;
            }
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                        || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            }
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
        return false;
    }
}
