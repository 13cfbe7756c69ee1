package com.pb.spectrum.platform.server.runtime.core.util;

import java.io.IOException;
import java.net.ServerSocket;

public final class DynamicPortAcquisition {
    private DynamicPortAcquisition() {
    }

    /** A port that is free now, chosen by the operating system. */
    public static int acquirePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
