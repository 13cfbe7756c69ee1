package com.g1.dcg.stage;

import java.util.Map;

import com.g1.dcg.message.DataRow;

/**
 * Lets a stage store rows into the reporting tables of the running dataflow.
 */
public interface Report {

    boolean isTableActive(String tablename);

    void storeData(String tablename, DataRow data);

    void storeData(String tablename, Map data);
}
