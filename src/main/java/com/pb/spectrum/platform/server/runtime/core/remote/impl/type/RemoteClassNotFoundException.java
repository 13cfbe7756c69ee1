/*
 * Carries the message, the cause or both to the superclass; RemoteTypeDefinition throws it from
 * methods without a throws clause, so it must be unchecked.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.type;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;

public class RemoteClassNotFoundException extends SpectrumRuntimeException {
    
    public RemoteClassNotFoundException(String message)
    {
        super(message);
    }

    public RemoteClassNotFoundException(Throwable cause)
    {
        super(cause);
    }

    public RemoteClassNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
