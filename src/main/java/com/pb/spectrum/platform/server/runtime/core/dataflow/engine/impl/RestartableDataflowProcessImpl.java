/*
 * Runs one built dataflow process again and again, one request at a time, as a service does: the
 * process reads its input from a list and writes its output to another, so each execute refills the
 * input list with the request's rows, runs the process synchronously and hands back a copy of the
 * rows the output collected.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestartableDataflowProcessImpl {

    private final DataflowProcess dataflowProcess;
    private final List<DataMap> inputData;
    private final List<DataMap> outputData;
    private RunMode runMode = RunMode.REALTIME;
    private String username;
    private boolean remote;

    public RestartableDataflowProcessImpl(DataflowProcess dataflowProcess, List<DataMap> inputData, List<DataMap> outputData) {
        this.dataflowProcess = dataflowProcess;
        this.inputData = inputData;
        this.outputData = outputData;
    }

    public void setRunMode(RunMode runMode) {
        this.runMode = runMode != null ? runMode : RunMode.REALTIME;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    /**
     * Runs the process over the given rows with the given option overrides and returns the rows
     * it produced.
     */
    public synchronized List<DataMap> execute(List<DataMap> input, Map<String, String> overrideProperties) throws DataflowRuntimeException {
        inputData.clear();
        if (input != null) {
            inputData.addAll(input);
        }
        outputData.clear();
        try {
            dataflowProcess.setUser(username);
            dataflowProcess.setRemote(remote);
            dataflowProcess.run(runMode, overrideProperties);
            return new ArrayList<DataMap>(outputData);
        } catch (DataflowRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new DataflowRuntimeException(e);
        } finally {
            inputData.clear();
            outputData.clear();
        }
    }
}
