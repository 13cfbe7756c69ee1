/*
 * Binds one notification event: its name attribute and the filter elements repeated directly
 * beneath it, with no wrapper element.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An event a notification is sent on (such as JobStarted or JobCompleted) and the filters the
 * event must pass.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EventType implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    /**
     * Filters keep document order; an event read with no filter elements keeps this empty list.
     */
    @XmlElement(name = "filter")
    private List<Filter> filters = new ArrayList<Filter>();

    /**
     * JAXB needs this constructor to create the object before filling it; name is left null.
     */
    public EventType() {
    }

    public EventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }
}
