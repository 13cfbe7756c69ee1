/*
 * Binds one stage input port to the iterable adapter that its source channel reads from. A
 * DataMapInput is attached for each request and is closed and detached afterwards, so the same
 * channel can be reused across requests.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.IterableDataMapInputAdapter;

/**
 * Wrapper class for a microflow input channel.
 */
public class MicroFlowInput {

    private DataMapInput dataMapInput;
    private IterableDataMapInputAdapter iterable;

    /**
     * Package-private so that only classes in this package, such as the builder, create inputs.
     */
    MicroFlowInput(IterableDataMapInputAdapter iterable) {
        this.iterable = iterable;
    }

    public void setDataMapInput(DataMapInput input) {
        this.dataMapInput = input;
        this.iterable.setDataMapInput(input);
    }

    public IterableDataMapInputAdapter getIterableAdapter() {
        return iterable;
    }

    /**
     * Does nothing on a second call, because the input field is cleared after the first close.
     */
    public void close() {
        if (dataMapInput != null) {
            dataMapInput.close();
            dataMapInput = null;
            this.iterable.setDataMapInput(null);
        }
    }

}
