/*
 * Raised by the version manager when a version id is unknown, a definition has no name, or version
 * XML cannot be written or read.
 */
package com.pb.spectrum.platform.server.config.core.versioning;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class VersionConfigurationException extends SpectrumException {

    private static final long serialVersionUID = 1L;

    public VersionConfigurationException(String message) {
        super(message);
    }

    public VersionConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
