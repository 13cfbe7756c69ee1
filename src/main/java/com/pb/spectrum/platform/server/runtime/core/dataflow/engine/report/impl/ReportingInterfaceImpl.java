/*
 * Adapts a Tablespace to the ServerReportInterface used by dataflow stages. Records are stored
 * only into tables the tablespace reports as active, and tablespace errors surface as an unchecked
 * DataflowRuntimeException. The older registration calls throw UnsupportedOperationException.
 * disableReports detaches the tablespace so that every later store is silently ignored.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl;

import com.g1.dcg.message.DataRow;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.ServerReportInterface;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;

import java.net.URL;
import java.util.Map;

public class ReportingInterfaceImpl implements ServerReportInterface {

    /**
     * May be null, either from the start or after disableReports; every use goes through
     * isTableActive, which checks for null first.
     */
    private Tablespace        tablespace;

    /**
     * Creates a new instance of {@link ReportingInterfaceImpl}, an implementation of
     * the {@link ServerReportInterface}.
     * 
     * @param dataflow
     *            that will be reported on
     * @param tablespace
     *            used for storing result records
     * @param eventDispatcher
     *            event dispatcher (not used)
     */
    public ReportingInterfaceImpl(Dataflow dataflow, Tablespace tablespace, EventDispatcher eventDispatcher) {
        // The dataflow and event dispatcher arguments are not kept.
        this.tablespace = tablespace;
    }

    @SuppressWarnings("deprecation")
    public boolean isEnabled() {
    	throw new UnsupportedOperationException("ReportRegistration.isEnabled() is not longer supported");
    }

    @SuppressWarnings("deprecation")
    public void register(String processorName,
						 String outputFormat,
						 URL parameterFileURL) {
    	throw new UnsupportedOperationException("ReportRegistration.register() is not longer supported");
    }

    public void storeData(String tablename, DataRow data) {
        // Inactive tables are skipped without error instead of being rejected.
        if (isTableActive(tablename)) {
            try {
                tablespace.storeData(tablename, data);
            } catch (ReportRuntimeException e) {
                throw new DataflowRuntimeException("Exception while storing data",e);
            }
        }
    }

    public void storeData(String tablename, Map data) {
        if (isTableActive(tablename)) {
            try {
                tablespace.storeData(tablename, data);
            } catch (ReportRuntimeException e) {
                throw new DataflowRuntimeException("Exception while storing data",e);
            }
        }
    }

    public boolean isTableActive(String tablename) {
        // Also false when the tablespace has failed, because Tablespace.isTableActive checks for
        // that.
        return tablespace != null && tablespace.isTableActive(tablename);
    }

    public void disableReports() {
        // The reference cannot be restored through this class, and the tablespace itself is not
        // cleaned up here.
        this.tablespace = null;
    }


}
