/*
 * Passes a stage's records onward as maps or rows, and tells whether the port is connected.
 */
package com.g1.dcg.stage;

import com.g1.dcg.message.DataRow;

/**
 * A stage's output.
 */
public interface OutputPort {

    void write(DataMap data);

    void writeRow(DataRow row);

    boolean isConnected();
}
