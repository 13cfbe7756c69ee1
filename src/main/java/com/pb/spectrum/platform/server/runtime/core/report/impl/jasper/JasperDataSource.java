/*
 * Adapts an iterator of DataMap rows to Jasper's pull-style JRDataSource. next advances to the
 * next row and runs it through the transformer chain. getFieldValue then reads that current row by
 * the report field's name. The current row is held in the dataMap field between those calls.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.report.impl.ReportDataSource;

import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JasperDataSource implements JRDataSource, ReportDataSource {

    private Iterator<DataMap> dataMapIterator;
    private ChannelFieldTransformer transformer;
    /**
     * The current row. It is null until the first next that returns true, and it keeps the last
     * row after the iterator is exhausted.
     */
    private DataMap dataMap;

    public JasperDataSource(Iterator<DataMap> dataMapIterator, ChannelFieldTransformer transformer) {
        this.dataMapIterator = dataMapIterator;
        this.transformer = transformer;
    }

    @Override
    public boolean next() throws JRException {
        try {
            if (!dataMapIterator.hasNext()) {
                return false;
            }
            dataMap = dataMapIterator.next();
            // A null transformer is allowed. The value returned by transform is not used, so any
            // change it makes must be to the row itself before fields are read.
            if (transformer != null) {
                transformer.transform(dataMap);
            }
            return true;
        } catch (Exception e) {
            throw new JRException(e);
        }
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        if (dataMap == null) {
            throw new JRException("No data available from data source");
        }
        // The lookup uses the report field's exact name as the key, so template field names must
        // match the row's keys.
        return dataMap.get(jrField.getName());
    }

    @Override
    public void close() throws DataSourceRuntimeException {
        // nothing to do
    }
}
