/*
 * Builds one JobActivity per template config. The config name becomes the job definition id, and
 * the factory passes its shared runtime manager and transaction providers to every activity.
 * Optional settings XML is unmarshalled with JAXB, and a parse failure is reported as a
 * ValidationException.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.activities.job;

import com.g1.dcg.activity.ActivityTemplate;
import com.g1.dcg.activity.ActivityTemplateFactory;
import com.g1.dcg.activity.TemplateConfig;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class JobActivityFactory implements ActivityTemplateFactory {
	private JobRuntimeManager jobRuntimeManager;
	private ProcessFlowTransactionProvider processFlowTransactionProvider;
	private JobTransactionProvider jobTransactionProvider;
	
	public JobActivityFactory(JobRuntimeManager jobRuntimeManager, ProcessFlowTransactionProvider processFlowTransactionProvider, JobTransactionProvider jobTransactionProvider) {
		this.jobRuntimeManager = jobRuntimeManager;
		this.processFlowTransactionProvider = processFlowTransactionProvider;
		this.jobTransactionProvider = jobTransactionProvider;
	}
	
	public ActivityTemplate createTemplate(TemplateConfig config)
	  throws ValidationException {    
	  try {
      JobActivity jobActivity = new JobActivity(config.getName(), jobRuntimeManager);
  	  jobActivity.setLabel(config.getLabel());
  	  jobActivity.setInputs(config.getInputLocations());
  	  jobActivity.setOutputs(config.getOutputLocations());
  	  jobActivity.setSettings(createSettings(config.getSettings()));
  	  jobActivity.setProcessFlowTransactionProvider(processFlowTransactionProvider);
  	  jobActivity.setJobTransactionProvider(jobTransactionProvider);
      return jobActivity;
    } catch (JAXBException e) {      
      // Carries the JAXB message as the only validation error.
      ValidationResults va = new ValidationResults();
      va.addError(e.getMessage());
      throw new ValidationException(va);
    }	  
	}

  private JobActivitySettings createSettings(String xml) throws JAXBException {
    JobActivitySettings settings = null;
    // Null or empty XML yields null settings, which JobActivity treats as having no dataflow
    // options.
    if ((xml != null) && (xml.length() > 0)) {
      // A new JAXBContext is created on each call.
      JAXBContext context = JAXBContext.newInstance(JobActivitySettings.class);
      Unmarshaller um = context.createUnmarshaller();            
      // parse without DTDs or external entities
      XMLInputFactory xif = XMLInputFactory.newInstance();
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      try {
        XMLStreamReader reader = xif.createXMLStreamReader(new StringReader(xml));
        // The root element must unmarshal to JobActivitySettings, or the cast throws.
        settings = (JobActivitySettings) um.unmarshal(reader);
      } catch (XMLStreamException e) {
        // Wrapped so createTemplate has only JAXBException to turn into a validation error.
        throw new JAXBException(e.getMessage(), e);
      }
    }
    return settings;
  }
}
