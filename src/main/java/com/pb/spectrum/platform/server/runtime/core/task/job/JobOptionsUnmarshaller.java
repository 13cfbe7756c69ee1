/*
 * Builds a JobOptions from a job_options DOM element by reading four child lists in turn. These
 * are plain options and dataflow options as name/value pairs, per-stage stream locations keyed by
 * the stageName attribute, and notification addresses. Within each list, the setters are called in
 * the order the elements appear. JobUnmarshaller calls it with the job_options node it finds under
 * the job root.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.StreamLocation;
import com.pb.spectrum.platform.server.runtime.core.job.impl.DataSourceLocationBuilder;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unmarshals a job_options element into a JobOptions.
 */
public class JobOptionsUnmarshaller extends AbstractMarshaller 
	implements Unmarshaller<JobOptions> {
	
	/** xpath constant for locations */
	public static final String XPATH_LOCATIONS = "locations/location";
	/** name constant for stage name */
	public static final String STAGE_NAME = "stageName";
	
	/** xpath constant for job options */
	public static final String XPATH_OPTIONS = "options/option";
	
	/** xpath constant for dataflow options */
	public static final String XPATH_DATAFLOW_OPTIONS = "dataflow_options/option";
	
	/** xpath constant for job notification addresses */
	public static final String XPATH_NOTIFICATIONS = "notifications/notification";

	/** xpath constant for any option name */
	public static final String NAME = "name";
	
	/** xpath constant for any option value */
	public static final String VALUE = "value";
	
	/**
	 * Unmarshals the xml document into a job options.
	 * 
	 * @param rootNode The root node to begin unmarshalling 
	 * @return job options created from the xml file.
	 * @throws MarshallerException
	 */
	public JobOptions unmarshall(final Node rootNode) throws MarshallerException {
		// A missing job_options element yields null rather than empty options, so callers such as
		// JobTask may hold null options.
		if (rootNode == null) {
			return null;
		}
		
		JobOptions jobOptions = new JobOptions();
		
		NodeList optionElements = getNodes(rootNode, XPATH_OPTIONS);
        for (int i = 0; i < optionElements.getLength(); i++) {
            Element optionElement = (Element) optionElements.item(i);
            String name = getNodeValue(optionElement, NAME);
            String value = getNodeValue(optionElement, VALUE);
            // If a name repeats, the later element is set last, so which value survives depends on
            // JobOptions.setOption.
            jobOptions.setOption(name, value);
        }
        
        optionElements = getNodes(rootNode, XPATH_DATAFLOW_OPTIONS);
        for (int i = 0; i < optionElements.getLength(); i++) {
            Element optionElement = (Element) optionElements.item(i);
            String name = getNodeValue(optionElement, NAME);
            String value = getNodeValue(optionElement, VALUE);
            // Dataflow options have the same name/value shape but go through setDataflowOption
            // instead of setOption.
            jobOptions.setDataflowOption(name, value);
        }
        
		NodeList locationElements = getNodes(rootNode, XPATH_LOCATIONS);
        for (int i = 0; i < locationElements.getLength(); i++) {
            Element locationElement = (Element) locationElements.item(i);
            String stageName = locationElement.getAttribute(STAGE_NAME);
            // The element text is trimmed before DataSourceLocationBuilder turns it into a
            // StreamLocation, so surrounding whitespace in the XML does not reach the location.
            String location = locationElement.getTextContent().trim();
            StreamLocation streamLocation = DataSourceLocationBuilder.createLocation(location);
            jobOptions.addLocation(stageName, streamLocation);
        }
        
        List<String> list = new ArrayList<String>();
        optionElements = getNodes(rootNode, XPATH_NOTIFICATIONS);
        for (int i = 0; i < optionElements.getLength(); i++) {
            Element optionElement = (Element) optionElements.item(i);
            String email = optionElement.getTextContent().trim(); 
            // Blank entries are dropped: three notification elements with one of them empty yield
            // a list of two addresses.
            if (email != null && email.length() > 0) {
            	list.add(email);
            }
        }
        // With no non-blank addresses the setter is never called, leaving whatever notification
        // addresses a new JobOptions starts with.
        if (list.size() > 0) {
        	jobOptions.setNotificationAddresses(list);
        }
        
		return jobOptions;
	}
}
