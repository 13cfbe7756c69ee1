/*
 * Checked exception for the conversion settings, for instance when convert meets a target type
 * other than String; it can also wrap a cause.
 */
package com.pb.spectrum.platform.server.config.core.convert;

public class ConversionConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionConfigurationException(String message) {
        super(message);
    }

    public ConversionConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
