package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.io.IOException;

/**
 * A call to a remote component failed in the invoker itself.
 */
public class MethodInvokerException extends IOException {

    private static final long serialVersionUID = 1L;

    public MethodInvokerException(String message) {
        super(message);
    }

    public MethodInvokerException(String message, Throwable cause) {
        super(message, cause);
    }

    public MethodInvokerException(Throwable cause) {
        super(cause);
    }
}
