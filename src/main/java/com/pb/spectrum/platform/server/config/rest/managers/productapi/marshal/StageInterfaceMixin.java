package com.pb.spectrum.platform.server.config.rest.managers.productapi.marshal;

import javax.xml.bind.annotation.XmlElement;

/**
 * Mixin that names a StageInterface's port lists in JSON by their XML wrappers, since both lists
 * hold "port" elements in XML.
 */
public abstract class StageInterfaceMixin {
    @XmlElement(name = "input_ports")
    private Object inputPorts;

    @XmlElement(name = "output_ports")
    private Object outputPorts;

    @XmlElement(name = "options")
    private Object options;
}
