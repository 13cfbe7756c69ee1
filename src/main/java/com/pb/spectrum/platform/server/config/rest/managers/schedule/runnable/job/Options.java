/*
 * An ordered list of Option entries, each written as an option element; JobOptions uses it for
 * both stage and dataflow options.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of name/value options.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"option"})
public class Options {

    // Stays null until getOption first runs; there is no setter, so the list is filled in place.
    protected List<Option> option;

    /** The live list of options. */
    public List<Option> getOption() {
        if (option == null) {
            option = new ArrayList<Option>();
        }
        return option;
    }

    @Override
    public boolean equals(Object obj) {
        // Calling getOption on both sides means a list that was never read equals an empty one.
        return obj instanceof Options && Objects.equals(getOption(), ((Options) obj).getOption());
    }

    @Override
    public int hashCode() {
        return getOption().hashCode();
    }
}
