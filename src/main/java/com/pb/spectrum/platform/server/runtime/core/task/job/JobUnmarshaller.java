/*
 * Checks job XML against the scheduled task options schema, parses it and keeps the root job node.
 * The getters then read the job name and hand the job_options element to JobOptionsUnmarshaller.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.SchemaValidator;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Unmarshalls an XML scheduled task file, and provides access to all the pieces. Also validates the XML, so the
 * Unmarshalled object is valid.
 */
public class JobUnmarshaller extends AbstractMarshaller {
    private static final String XML_SCHEMA_PATH = "com/pb/spectrum/platform/server/runtime/core/task/scheduled_task_options.xsd";

    private static final String XPATH_JOB = "/job";
    
    private static final String XPATH_JOB_OPTIONS = "job_options";

    private static final String XPATH_NAME = "name";

    private Node jobNode;
    
    public JobUnmarshaller(String xml) throws TaskConfigurationException {
        init(xml);
    }

    private void init(String xml) throws TaskConfigurationException {
        try {
        	Map<String, Node> nodeMap = new HashMap<String, Node>();
	        // Null or empty XML skips validation and parsing, leaving jobNode null so both getters
	        // return null.
	        if (xml != null && xml.length() > 0) {
	        	SchemaValidator validator = new SchemaValidator();
		        // The schema is checked before the document is built, so XML that fails validation
		        // never reaches the getters.
		        validator.validate(xml, XML_SCHEMA_PATH);
	            // create a Document
		        Document document = XMLUtil.createDocument(xml);
	            // pull out all the data from the xml
	            jobNode = getNode(document, XPATH_JOB);
	        }
        } catch (Exception exc) {
            // Any failure from validation or parsing surfaces as TaskConfigurationException, which
            // JobTask's constructor passes on.
            throw new TaskConfigurationException(exc);
        }
    }
    
    public JobOptions getJobOptions() throws MarshallerException {
		JobOptions jobOptions = null; 
    	if (jobNode != null) {
    		JobOptionsUnmarshaller unmarshaller = new JobOptionsUnmarshaller();
			jobOptions = unmarshaller.unmarshall(getNode(jobNode, XPATH_JOB_OPTIONS));
    	}
    	return jobOptions;
    }
    
    public String getJobName() throws MarshallerException {
		String job = null; 
    	if (jobNode != null) {
    		// Text is trimmed, so a name element with padding returns the bare name.
    		job = get(getNode(jobNode, XPATH_NAME));
    	}
    	return job;
    }
    
    private static String get(Node node) {
        return get(node, null);
    }

    private static String get(Node node, String def) {
        // Whitespace-only text counts as missing: a name element holding only spaces yields the
        // default, which for getJobName is null.
        return check(node) ? node.getTextContent().trim() : def;
    }

    private static boolean check(Node node) {
        return node != null && node.getTextContent() != null && node.getTextContent().trim().length() > 0;
    }

}
