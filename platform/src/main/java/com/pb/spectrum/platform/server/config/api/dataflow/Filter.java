/*
 * Binds one filter element whose text content is the whole expression; the element has no
 * attributes or children.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A condition on a notification event, such as the status the flow ended with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlValue
    private String filterExpression;

    /**
     * Lets JAXB create the object; the expression is then set from the element text.
     */
    public Filter() {
    }

    public Filter(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }
}
