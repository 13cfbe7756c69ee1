package com.pb.spectrum.platform.server.runtime.core.component.invoker;

/**
 * The remote component process or its connection could not be set up.
 */
public class MethodInvokerSetupException extends MethodInvokerException {

    private static final long serialVersionUID = 1L;

    public MethodInvokerSetupException(String message) {
        super(message);
    }

    public MethodInvokerSetupException(Throwable cause) {
        super(cause);
    }
}
