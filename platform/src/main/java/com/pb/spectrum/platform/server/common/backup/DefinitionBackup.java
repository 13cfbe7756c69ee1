/*
 * Each backup call creates a new folder named after the current time to the millisecond under the
 * server's backup directory. It then writes every dataflow the dataflow manager lists and every
 * process flow the process flow manager lists into it as UTF-8 XML files named after them. Both
 * managers must be set first. An error on any definition stops the run and leaves the files
 * already written in place.
 */
package com.pb.spectrum.platform.server.common.backup;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Backs up the stored definitions: each dataflow as its exported .df XML and each process flow as
 * its exported .pf XML, in a new folder {@code <g1.server.dir>/backup/<yyyyMMdd-HHmmssSSS>}.
 */
public class DefinitionBackup implements Backupable {

    private DataflowConfigurationManager dataflowConfigurationManager;
    private ProcessFlowConfigurationManager processFlowConfigurationManager;

    public void setDataflowConfigurationManager(DataflowConfigurationManager dataflowConfigurationManager) {
        this.dataflowConfigurationManager = dataflowConfigurationManager;
    }

    public void setProcessFlowConfigurationManager(ProcessFlowConfigurationManager processFlowConfigurationManager) {
        this.processFlowConfigurationManager = processFlowConfigurationManager;
    }

    @Override
    public void backup() throws Exception {
        // Two runs in the same millisecond would get the same folder name.
        File folder = new File(new File(CommonSystemUtils.SERVER_DIR, "backup"),
                new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(new Date()));
        // mkdirs also returns false when the folder already exists, so an existing folder ends the
        // backup with this exception.
        if (!folder.mkdirs()) {
            throw new IOException("Cannot create the backup folder " + folder);
        }
        for (DataflowDescriptor dataflow : dataflowConfigurationManager.listDataflows()) {
            write(folder, dataflow.getName() + ".df", dataflowConfigurationManager.exportDataflowByID(dataflow.getName(), false));
        }
        for (ProcessFlowDescriptor processFlow : processFlowConfigurationManager.listAllDescriptors()) {
            // Each process flow is fetched as its full definition by name before export.
            write(folder, processFlow.getName() + ".pf", processFlowConfigurationManager.exportProcessFlow(
                    processFlowConfigurationManager.getDefinition(processFlow.getName())));
        }
    }

    private static void write(File folder, String name, String xml) throws IOException {
        // Files.write creates the file, or truncates it if it already exists.
        Files.write(new File(folder, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
