/*
 * One renamed field of a column-mapping transformer: the name a row has and the name it gets.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ColumnMapping {

    private String originalName;
    private String newName;

    public String getOriginalName() {
        return originalName;
    }

    public String getNewName() {
        return newName;
    }
}
