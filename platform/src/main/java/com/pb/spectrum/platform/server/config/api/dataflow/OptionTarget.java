package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Where a dataflow option goes: a stage, by id or else by stage name, and the name of the stage
 * option it sets (the dataflow option's own name when none is given).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OptionTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "stage_id")
    private String stageId;

    @XmlAttribute(name = "stage_name")
    private String stageName;

    @XmlAttribute(name = "option")
    private String optionName;

    public OptionTarget() {
    }

    public OptionTarget(String stageId, String stageName, String optionName) {
        this.stageId = stageId;
        this.stageName = stageName;
        this.optionName = optionName;
    }

    /** Whether this target is the given stage: by id when the target names one, else by name. */
    boolean matches(String id, String name) {
        if (stageId != null) {
            return stageId.equals(id);
        }
        return stageName != null && stageName.equals(name);
    }

    public String translateOptionName(String sourceName) {
        return (optionName != null && optionName.length() > 0) ? optionName : sourceName;
    }
}
