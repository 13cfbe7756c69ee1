package com.pb.spectrum.platform.server.config.api.dataflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;

/**
 * The content of a settings element in dataflow XML: the settings' own XML element, or text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
class XmlContent {

    @XmlMixed
    @XmlAnyElement
    List<Object> content = new ArrayList<Object>();
}
