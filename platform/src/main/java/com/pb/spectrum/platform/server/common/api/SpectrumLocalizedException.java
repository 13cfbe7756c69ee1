/*
 * Wraps a failure together with the LocalizedErrorInfo that clients receive, built from a message,
 * a bundle key and parameters.
 */
package com.pb.spectrum.platform.server.common.api;

import java.util.Map;

/**
 * A checked error that carries the localized form clients receive.
 */
public class SpectrumLocalizedException extends SpectrumException {

    private static final long serialVersionUID = 1L;

    private final LocalizedErrorInfo localizedErrorInfo;

    public SpectrumLocalizedException(Throwable cause) {
        super(cause.getMessage(), cause);
        // Wrapping another SpectrumLocalizedException reuses that exception's info object, so its
        // key and params survive rewrapping; for any other cause only the message is kept. A null
        // cause throws NullPointerException.
        this.localizedErrorInfo = cause instanceof SpectrumLocalizedException
                ? ((SpectrumLocalizedException) cause).getLocalizedErrorInfo()
                : new LocalizedErrorInfo(cause.getMessage());
    }

    public SpectrumLocalizedException(Throwable cause, String errorBundleKey, Map<String, Object> params) {
        super(cause.getMessage(), cause);
        // The given key and params replace any localized info that the cause carries.
        this.localizedErrorInfo = new LocalizedErrorInfo(cause.getMessage(), errorBundleKey, params);
    }

    public SpectrumLocalizedException(String message, String errorBundleKey, Map<String, Object> params) {
        super(message);
        this.localizedErrorInfo = new LocalizedErrorInfo(message, errorBundleKey, params);
    }

    public LocalizedErrorInfo getLocalizedErrorInfo() {
        return localizedErrorInfo;
    }
}
