/*
 * Builds a ReportTemplateSpecification from a stored template definition by reading the template
 * bytes as an XML document. Every field element becomes a typed Field, and all of them go into a
 * single dataset named mainDataset. Exactly one queryString element marks the template as having
 * an embedded query. The specification also gets this factory's class loader and the Imported
 * type. Any failure, an unsupported field type included, reaches the caller as
 * ReportRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportType;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.DataSetSpecification;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.runtime.core.report.impl.ReportTemplateSpecificationFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JasperReportTemplateSpecificationFactory implements ReportTemplateSpecificationFactory {

    /**
     * Element and attribute names as they appear in a Jasper report XML template.
     */
    private static final String FIELD_ELEMENT = "field";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String CLASS_ATTRIBUTE = "class";
    private static final String MAIN_DATASET = "mainDataset";
    private static final String QUERY_STRING_ELEMENT = "queryString";

    @Override
    public ReportTemplateSpecification create(ReportTemplateDefinition reportTemplateDefinition) throws ReportRuntimeException {
        try {
            ReportTemplateSpecification reportTemplateSpecification = new ReportTemplateSpecification();
            // The bytes are stored unchanged and parsed again below; JasperEngine.createTemplate
            // later compiles these same bytes.
            reportTemplateSpecification.setTemplate(reportTemplateDefinition.getTemplate());

            loadFieldsFromTemplate(reportTemplateDefinition.getTemplate(), reportTemplateSpecification);

            // JasperEngine later uses this loader as the thread context loader and to load
            // parameter value classes.
            reportTemplateSpecification.setTemplateClassLoader(getClass().getClassLoader());
            reportTemplateSpecification.setType(ReportType.Imported);
            return reportTemplateSpecification;
        } catch (Exception e) {
            throw new ReportRuntimeException(e);
        }
    }

    private void loadFieldsFromTemplate(byte[] template, ReportTemplateSpecification reportTemplateSpecification) throws IOException, SAXException, ParserConfigurationException, ReportRuntimeException {
        Document document = XMLUtil.createDocument(new ByteArrayInputStream(template));

        Collection<DataSetSpecification> dataSets = new ArrayList<DataSetSpecification>();
        List<Field> fields = new ArrayList<Field>();

        // getElementsByTagName searches all descendants in document order, so field elements
        // nested at any depth are collected into the one main dataset.
        NodeList fieldNodes = document.getDocumentElement().getElementsByTagName(FIELD_ELEMENT);
        for (int i = 0; i < fieldNodes.getLength(); i++) {
            Element fieldNode = (Element) fieldNodes.item(i);
            String fieldName = fieldNode.getAttribute(NAME_ATTRIBUTE);
            // A missing class attribute gives an empty string under DOM rules, and that string is
            // looked up like any other class name.
            String fieldTypeClassName = fieldNode.getAttribute(CLASS_ATTRIBUTE);
            String fieldType = TypeClassMap.getType(fieldTypeClassName);
            // The first unsupported class aborts the whole specification; nothing is partially
            // set.
            if (fieldType == null) {
                throw new ReportRuntimeException("Field type not supported by reporting: " + fieldTypeClassName);
            }
            Field field = new Field(fieldName);
            field.setType(new ConcreteFieldType(fieldType));
            fields.add(field);
        }
        DataSetSpecification dataSetSpecification = new DataSetSpecification(MAIN_DATASET, true, fields);
        dataSets.add(dataSetSpecification);
        reportTemplateSpecification.setDataSets(dataSets);

        NodeList queryNodes = document.getDocumentElement().getElementsByTagName(QUERY_STRING_ELEMENT);
        // Zero or several queryString elements both count as no embedded query.
        reportTemplateSpecification.setHasEmbeddedQuery(queryNodes.getLength() == 1);
    }

}
