package com.pb.spectrum.platform.server.runtime.core.stage;

import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;

/**
 * A stage of that name is already registered with a different interface.
 */
public class StageRegisteredException extends StageRuntimeException {

    private static final long serialVersionUID = 1L;

    public StageRegisteredException(String message) {
        super(message);
    }
}
