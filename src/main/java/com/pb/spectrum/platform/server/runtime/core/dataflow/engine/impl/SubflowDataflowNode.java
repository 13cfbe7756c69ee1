/*
 * Dataflow node for an embedded or nested dataflow that, beyond the base node's id, only stores a
 * list of option converters exactly as a caller sets it, so the getter returns null until the
 * setter has been called.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import java.util.List;

/**
 * {@link DataflowNode} for an embedded or nested dataflow.
 *
 */
public class SubflowDataflowNode extends AbstractDataflowNode {

    private List<OptionConverter> optionConverters;

    public SubflowDataflowNode(String id) {
        super(id);
    }

    /**
     * @param optionConverters
     *            the optionConverters to set
     */
    public void setOptionConverters(List<OptionConverter> optionConverters) {
        this.optionConverters = optionConverters;
    }

    /**
     * @return the optionConverters
     */
    public List<OptionConverter> getOptionConverters() {
        return optionConverters;
    }

}
