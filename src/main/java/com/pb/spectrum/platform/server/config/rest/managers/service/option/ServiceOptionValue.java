/*
 * Pairs a stage metadata Option with the value it currently holds, as a mutable bean whose
 * no-argument constructor lets it be built empty and filled through setters.
 */
package com.pb.spectrum.platform.server.config.rest.managers.service.option;

import com.g1.dcg.stage.metadata.Option;

public class ServiceOptionValue {
    private Option option;
    /**
     * Null until set when the object is built with the no-argument constructor.
     */
    private String currentValue;

    public ServiceOptionValue() {
    }

    public ServiceOptionValue(Option option, String currentValue) {
        this.option = option;
        this.currentValue = currentValue;
    }

    public Option getOption() {
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }
}
