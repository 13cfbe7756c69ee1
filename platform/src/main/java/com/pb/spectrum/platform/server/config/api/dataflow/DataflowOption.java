package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import com.g1.dcg.stage.metadata.Option;

/**
 * An option a dataflow exposes (as a service or subflow option) and the stage options it sets.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowOption implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement
    private Option option;

    @XmlElement(name = "target")
    private List<OptionTarget> targets = new ArrayList<OptionTarget>();

    public DataflowOption() {
    }

    public DataflowOption(Option option, List<OptionTarget> targets) {
        this.option = option;
        this.targets = targets;
    }

    public Option getOption() {
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
    }

    /** The targets of this option on the given stage; empty when it has none there. */
    public Collection<OptionTarget> getMatchingTarget(String stageId, String stageName) {
        List<OptionTarget> matching = new ArrayList<OptionTarget>();
        if (targets != null) {
            for (OptionTarget target : targets) {
                if (target.matches(stageId, stageName)) {
                    matching.add(target);
                }
            }
        }
        return matching;
    }

    /**
     * The stage options this option sets on the given stage: the value given for the option by
     * name, or else its default value; nothing when it has neither.
     */
    public Map<String, String> translateOption(Map<String, String> optionValues, String stageId, String stageName) {
        Map<String, String> translated = new HashMap<String, String>();
        if (option == null) {
            return translated;
        }
        String value = (optionValues != null && optionValues.containsKey(option.getName()))
                ? optionValues.get(option.getName()) : option.getDefaultValue();
        if (value != null) {
            for (OptionTarget target : getMatchingTarget(stageId, stageName)) {
                translated.put(target.translateOptionName(option.getName()), value);
            }
        }
        return translated;
    }
}
