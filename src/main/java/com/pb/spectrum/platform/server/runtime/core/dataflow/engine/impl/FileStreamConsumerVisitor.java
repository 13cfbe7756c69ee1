/*
 * Checks, when a dataflow is built, that every esfile URL in a stage's settings names a file
 * server the runtime knows, so a flow reading or writing through an unknown file server fails
 * before it starts rather than in the middle of a run.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.URLProviderSettingsParser;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;

import java.net.URL;

public class FileStreamConsumerVisitor implements StageContextVisitor {

    private static final String FILE_PROTOCOL = "esfile";

    private final FileServerRuntimeManager fileServerRuntimeManager;

    public FileStreamConsumerVisitor(FileServerRuntimeManager fileServerRuntimeManager) {
        this.fileServerRuntimeManager = fileServerRuntimeManager;
    }

    @Override
    public void visit(ServerStageContext context) throws Exception {
        if (fileServerRuntimeManager == null) {
            return;
        }
        URLProviderSettingsParser urlParser = new URLProviderSettingsParser(context.getSettings());
        for (URLProvider urlProvider : urlParser.getURLProviders()) {
            URL url = urlProvider.getUrl();
            if (url != null && FILE_PROTOCOL.equals(url.getProtocol()) && fileServerRuntimeManager.getFileServer(url) == null) {
                throw new ValidationException(new ValidationResults(ValidationErrorType.Stage, context.get("StageLabel"),
                        "No file server is available for " + url));
            }
        }
    }
}
