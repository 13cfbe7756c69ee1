package com.pb.spectrum.platform.server.config.rest.managers.service;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RestfulServiceDescriptor")
public class RestfulServiceDescriptor {
    private String name;

    public RestfulServiceDescriptor() {
    }

    public RestfulServiceDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String serviceName) {
        this.name = serviceName;
    }

    /**
     * Comparator for sorting RestfulServiceDescriptors based on their name property. A null name sorts before
     * a non-null name; two null names are equal.
     */
    public static Comparator<RestfulServiceDescriptor> nameComparator = new Comparator<RestfulServiceDescriptor>() {

        @Override
        public int compare(RestfulServiceDescriptor o1, RestfulServiceDescriptor o2) {
            if (o1.name != null) {
                return o2.name != null ? o1.name.compareTo(o2.name) : 1; // String non-null > String null
            } else if (o2.name != null) {
                return o1.name != null ? o2.name.compareTo(o1.name) : -1; // String non-null > String null
            } else {
                return 0; // both names null
            }
        }

    };

}
