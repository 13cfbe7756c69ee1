package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.stage.metadata.Option;

import java.util.ArrayList;
import java.util.List;

/** The interface of a job activity: an activity interface plus the job's dataflow options. */
public class JobActivityInterface extends ActivityInterface {
    private static final long serialVersionUID = 1L;

    private List<Option> options = new ArrayList<Option>();

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }
}
