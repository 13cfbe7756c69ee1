package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

/**
 * Turns component exceptions into RemoteExceptions the controller's caller can read.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * A RemoteException carrying the cause when the cause can be serialized, else carrying only its
     * class name and message.
     */
    public static RemoteException createRemoteException(Throwable t) {
        if (t instanceof RemoteException) {
            return (RemoteException) t;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(t);
            return new RemoteException(t.toString(), t);
        } catch (IOException e) {
            return new RemoteException(t.toString());
        }
    }
}
