package com.g1.dcg.stage;

import java.util.Iterator;

/**
 * A stage that can itself provide the records of a report.
 */
public interface Reportable {

    Iterator<DataMap> readData(Settings settings) throws ReportException;
}
