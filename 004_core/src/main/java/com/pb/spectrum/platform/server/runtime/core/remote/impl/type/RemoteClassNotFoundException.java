/*
 * Carries the message, the cause or both to the superclass; RemoteTypeDefinition throws it from
 * methods without a throws clause, so it must be unchecked.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.type;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;

public class RemoteClassNotFoundException extends SpectrumRuntimeException {
    
    public RemoteClassNotFoundException(String string)
    {
        super(string);
    }

    public RemoteClassNotFoundException(Throwable thrwbl)
    {
        super(thrwbl);
    }

    public RemoteClassNotFoundException(String string, Throwable thrwbl)
    {
        super(string, thrwbl);
    }

}
