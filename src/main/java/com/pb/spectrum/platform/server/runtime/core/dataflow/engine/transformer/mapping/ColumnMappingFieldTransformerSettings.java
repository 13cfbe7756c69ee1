/*
 * Settings of a column-mapping field transformer, read from the transformer definition's XML: the
 * list of fields to rename.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ColumnMappingFieldTransformerSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class ColumnMappingFieldTransformerSettings {

    @XmlElement(name = "columnMapping")
    private List<ColumnMapping> columnMappings = new ArrayList<ColumnMapping>();

    public List<ColumnMapping> getColumnMappings() {
        return columnMappings;
    }
}
