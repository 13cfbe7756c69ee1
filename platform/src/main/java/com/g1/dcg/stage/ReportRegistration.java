package com.g1.dcg.stage;

import java.net.URL;

/**
 * The former way for a stage to register a report; no longer supported by the server.
 */
@Deprecated
public interface ReportRegistration {

    @Deprecated
    boolean isEnabled();

    @Deprecated
    void register(String processorName, String outputFormat, URL parameterFileURL);
}
