package com.g1.dcg.message;

import java.util.List;

/**
 * A row of named field values, the form stages hand to writeRow and storeData.
 */
public interface DataRow {

    List<String> getFieldNames();

    Object getValue(String fieldName);
}
