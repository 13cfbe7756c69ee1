package com.pb.spectrum.platform.server.common.data;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.DataMap;

/**
 * Conversions between the row forms stages use.
 */
public final class DataMapUtil {

    private DataMapUtil() {
    }

    /** The row as a record, fields in the row's order; null stays null. */
    public static DataMap create(DataRow row) {
        if (row == null) {
            return null;
        }
        DefaultDataMap data = new DefaultDataMap();
        for (String name : row.getFieldNames()) {
            data.put(name, row.getValue(name));
        }
        return data;
    }
}
