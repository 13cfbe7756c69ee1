package com.g1.dcg.stage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A set of named files a stage produces for its job.
 */
public interface ResourceBundle {

    OutputStream createOutputStream(String name) throws IOException;
}
