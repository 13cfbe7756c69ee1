package com.g1.dcg.message;

/**
 * A service request or response passed between servers, with its context values (routing path,
 * account, run mode ...).
 */
public interface Message {

    String getContext(String key);

    /** The context value, or defaultValue when there is none. */
    String getContext(String key, String defaultValue);

    void putContext(String key, String value);
}
