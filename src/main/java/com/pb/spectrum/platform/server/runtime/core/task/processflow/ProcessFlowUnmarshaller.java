/*
 * Turns a scheduled task's runnable XML into a map of options that holds only the process flow
 * name, under PROCESSFLOW_NAME. The string is checked against the bundled schema and parsed into a
 * DOM, and then the processflow element's name child is read with its text trimmed.
 */
package com.pb.spectrum.platform.server.runtime.core.task.processflow;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.SchemaValidator;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ProcessFlowUnmarshaller extends AbstractMarshaller {
    private static final String XML_SCHEMA_PATH =
            "com/pb/spectrum/platform/server/runtime/core/task/scheduled_task_options.xsd";
    private static final String XPATH_PFLOW = "/processflow";
    private static final String XPATH_NAME = "name";
    public static final String PROCESSFLOW_NAME = "PROCESSFLOW_NAME";

    public Map<String, Object> unmarshall(String str)
            throws TaskConfigurationException {
        try {
            Map<String, Object> options = new HashMap<String, Object>();
            // Null or empty input skips validation and returns an empty map, so a later lookup of
            // the name gives null.
            if (str == null || str.length() <= 0) {
                return options;
            }
            SchemaValidator validator = new SchemaValidator();
            validator.validate(str, XML_SCHEMA_PATH);
            Document document = XMLUtil.createDocument(str);
            Node pflowNode = getNode(document, XPATH_PFLOW);
            if (pflowNode != null) {
                unmarshallPflow(pflowNode, options);
            }
            return options;
        } catch (Exception exc) {
            throw new TaskConfigurationException(exc);
        }
    }

    @SuppressWarnings("unchecked")
    private void unmarshallPflow(Node pflowNode, Map runnerSettings)
            throws Exception {
        String pf = get(getNode(pflowNode, XPATH_NAME));
        if (pf != null) {
            runnerSettings.put(PROCESSFLOW_NAME, pf);
        } else {
            runnerSettings.put(PROCESSFLOW_NAME, null);
        }
    }

    private static String get(Node node) {
        return get(node, null);
    }

    private static String get(Node node, String def) {
        return (check(node) ? node.getTextContent().trim() : def);
    }

    /**
     * True only for a non-null node whose text is not blank after trimming, so text made only of
     * whitespace counts as missing.
     */
    private static boolean check(Node node) {
        return node != null && node.getTextContent() != null &&
               node.getTextContent().trim().length() > 0;
    }

}
