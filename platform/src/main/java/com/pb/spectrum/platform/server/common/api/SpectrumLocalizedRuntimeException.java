/*
 * The unchecked counterpart of SpectrumLocalizedException, holding a LocalizedErrorInfo for
 * clients.
 */
package com.pb.spectrum.platform.server.common.api;

import java.util.Map;

/**
 * An unchecked error that carries the localized form clients receive.
 */
public class SpectrumLocalizedRuntimeException extends SpectrumRuntimeException {

    private static final long serialVersionUID = 1L;

    private final LocalizedErrorInfo localizedErrorInfo;

    public SpectrumLocalizedRuntimeException(Throwable cause) {
        super(cause.getMessage(), cause);
        // Unlike the checked variant, this constructor does not carry over a localized cause's
        // info; only the cause's message is kept.
        this.localizedErrorInfo = new LocalizedErrorInfo(cause.getMessage());
    }

    public SpectrumLocalizedRuntimeException(String message, String errorBundleKey, Map<String, Object> params) {
        super(message);
        this.localizedErrorInfo = new LocalizedErrorInfo(message, errorBundleKey, params);
    }

    public LocalizedErrorInfo getLocalizedErrorInfo() {
        return localizedErrorInfo;
    }
}
