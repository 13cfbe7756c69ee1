/*
 * Turns Stage beans into StageRegistration entries in a StageRuntimeManager, and removes them
 * again. registerStage checks the bean's type and builds metadata from the DataflowStage
 * annotation and from XML resources. It reads the stage interface and the service exposure
 * settings through the stage's own classloader, checking each against a schema, and then registers
 * the result. unregisterStage rebuilds the same stage name and removes the entry only while the
 * registered configuration still holds that exact bean. Both paths derive the name from the
 * annotation name and instanceName, so they must run on a support object built with the same
 * instanceName.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.cdq.util.xml.SchemaValidator;
import com.g1.dcg.stage.DynamicStage;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageMetadataException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.annotations.ExposureSetting;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.Version;
import com.pb.spectrum.platform.server.config.api.webservice.exposure.ServiceExposureBuilder;
import com.pb.spectrum.platform.server.config.api.webservice.exposure.ServiceExposureSettings;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class StageRegistrationSupport {
	private static final Log log = LogFactory.getLog(StageRegistrationSupport.class);
	/**
	 * Schema names handed to the validator: stage interface resources are checked against the
	 * first and exposure resources against the second.
	 */
	private static final String STAGE_INTERFACE_SCHEMA_PATH = "com/g1/dcg/stage/metadata/StageInterface-1.2.xsd";
	private static final String SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH = "com/g1/dcg/stage/metadata/ServiceExposureSettings-1.0.xsd";
	private String instanceName;
	private String productGroup;
	private DataSchema dataSchema;
	private StageRuntimeManager stageRuntimeManager;
    /**
     * Stays null if construction failed; validateAndGetInputStream then skips validation and
     * callers parse the resources unchecked.
     */
    private SchemaValidator schemaValidator;

    /**
	 * @param instanceName The name identifier for the stage instance; when set it is appended to the
	 *                     annotation name to form the registered stage name.
	 */
	public StageRegistrationSupport(String instanceName, String productGroup, DataSchema dataSchema, StageRuntimeManager stageRuntimeManager) {
		this.instanceName = instanceName;
		this.productGroup = productGroup;
		this.dataSchema = dataSchema;
		this.stageRuntimeManager = stageRuntimeManager;
        try {
            // A failure here is logged rather than thrown, so the object is still built and
            // registration still works, only without schema validation.
            this.schemaValidator = new SchemaValidator();
        } catch (Exception e) {
            log.error("Unable to create schema validator.  Schema validation not activated.");
            log.error(e);
        }
	}

    /**
     * Rejects any bean that is not a Stage with IllegalArgumentException before doing any work.
     * Exceptions from metadata loading or XML parsing propagate, and then nothing is registered.
     */
    void registerStage (Object bean) throws ClassNotFoundException,
            StageMetadataException, JAXBException, SAXException, IOException, TransformerException, StageRuntimeException {
        // Validate bean
        if (!(bean instanceof Stage)) {
            throw new IllegalArgumentException("Bean must be an instance of a com.g1.dcg.stage.Stage: " + bean.getClass().getName());
        }

        Stage stage = (Stage) bean;

        // Instantiate the StageMetadata and StageConfiguration
        StageRegistration stageRegistration = createStageRegistration(stage);

        //Register the instantiated Stage with the StageRuntimeManager.
        stageRuntimeManager.register(stageRegistration, false);
    }

    /**
     * The bean's class is expected to carry DataflowStage, because the name is rebuilt from it
     * exactly as createStageRegistration built it.
     */
    void unregisterStage(Object bean, boolean hasMoved) {
        DataflowStage stageAnnotation = bean.getClass().getAnnotation(DataflowStage.class);

        // get stage name
        String stageName = getStageName(stageAnnotation.name());

        // Unregister the stage only if the same bean instance is still registered.
        StageRegistration stageRegistration = stageRuntimeManager.getLocalRegisteredStage(stageName);
        if (stageRegistration != null && stageRegistration.getConfiguration() != null
                && stageRegistration.getConfiguration() instanceof StageProvider) {
            Object currentRegisteredStage = ((StageProvider)stageRegistration.getConfiguration()).getStage();
            // An identity comparison, so a different bean registered later under the same name is
            // left in place; hasMoved is forwarded unchanged.
            if (currentRegisteredStage == bean) {
                stageRuntimeManager.unregister(stageName, hasMoved);
            }
        }
    }

	/**
	 * Builds the metadata and configuration for one stage. The context classloader is switched to
	 * the stage's loader for the whole method because validateAndGetInputStream looks up XML
	 * resources through the context classloader. The finally block restores it even when an
	 * exception escapes.
	 */
	private StageRegistration createStageRegistration(Stage stage) throws ClassNotFoundException, 
																		  StageMetadataException, 
																		  JAXBException, 
																		  SAXException, 
																		  IOException,
	                                                                      TransformerException {
		// Saved so the finally block can put it back, leaving the calling thread's loader
		// unchanged.
		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		try {
		    // Set the context classloader to the classloader for the bean that is being instantiated in order to load the
			// bean's resources from the correct classloader.
			Thread.currentThread().setContextClassLoader(stage.getClass().getClassLoader());
			
			// Load the stage class through the stage's own classloader.
			String stageClassName = stage.getClass().getName();
			// Resolved through the stage's own loader, which was just set as the context loader,
			// so the annotation is read from the stage's class as that loader sees it.
			Class<?> stageClass = Thread.currentThread().getContextClassLoader().loadClass(stageClassName);
			
			DataflowStage stageAnnotation = stageClass.getAnnotation(DataflowStage.class);
			if (stageAnnotation == null) {
				throw new IllegalArgumentException("Unable to load metadata from stage class with no " + DataflowStage.class.getName() + " annotation");
			}

			StageMetadata metadata = new StageMetadata();
			// The registered name may carry the instance suffix, but the type name never does:
			// annotation "Geocode" with instanceName "US" gives name "Geocode.US" and type name
			// "Geocode".
			String stageName = getStageName(stageAnnotation.name());
			metadata.setName(stageName);
			
			String stageTypeName = stageAnnotation.name();
			metadata.setTypeName(stageTypeName);

			// A null productGroup falls back to this fixed group name.
			metadata.setProductGroup((productGroup != null) ? productGroup : "Other Services");
			metadata.setPaletteItem(stageAnnotation.isPalette());
			metadata.setService(stageAnnotation.isService());
			metadata.setPassthrough(stageAnnotation.isPassthrough());
			metadata.setLicenseModule(stageAnnotation.licenseModule());
			metadata.setAllowDynamicInputPorts(stageAnnotation.allowDynamicInputPorts());
			metadata.setAllowDynamicOutputPorts(stageAnnotation.allowDynamicOutputPorts());
			metadata.setReportable(stageAnnotation.isReportable());
			metadata.setRemotable(stageAnnotation.remotable());
			
			// An empty annotation version means the platform's display version is used instead.
			String stageVersion = (stageAnnotation.version().isEmpty()) ? CommonSystemUtils.DISPLAY_VERSION : stageAnnotation.version();
			metadata.setVersion(new Version(stageVersion));

			// A missing interface resource gives an empty StageInterface, not an error. A
			// DynamicStage may then adjust that same object, and the adjusted object is what the
			// metadata stores.
			StageInterface stageInterface = unmarshallStageInterface(stageClassName, stageAnnotation.stageInterface());
			//If dynamic stage, updating ports for metadata
			if (stage instanceof DynamicStage) {
			    ((DynamicStage)stage).updateInterface(stageInterface);
			}

			metadata.setStageInterface(stageInterface);
			
			// An exposure XML resource takes priority; the annotation's exposure settings are read
			// only when no such resource was found.
			ServiceExposureSettings serviceExposureSettings = unmarshalExposureSettings(stageClassName, stageAnnotation.serviceExposureSettings());
			if (serviceExposureSettings != null) {
			    metadata.setServiceExposures(serviceExposureSettings.getServiceExposures());
			} else {
	            // Fall back to the exposure settings declared on the annotation
	            Map<String, String> exposureSettings = new HashMap<String, String>();
	            // If a setting name appears twice, the later entry overwrites the earlier one.
	            for (ExposureSetting exposureSetting : stageAnnotation.exposureSettings()) {
	                exposureSettings.put(exposureSetting.name(), exposureSetting.value());
	            }
	            // If enabled, create a default SOAP service exposure
	            if(exposureSettings.get("SOAP.Enabled") != null && Boolean.valueOf(exposureSettings.get("SOAP.Enabled"))) {
	            	metadata.addServiceExposure(ServiceExposureBuilder.createDefaultSOAP());
	            }
	            // If enabled, create a default REST GET web service exposure
	            if (exposureSettings.get("REST.GET.Enabled") != null && Boolean.valueOf(exposureSettings.get("REST.GET.Enabled"))) {
	            	metadata.addServiceExposure(ServiceExposureBuilder.createDefaultREST());
	            }
			}
	        String[] tablenames = stageAnnotation.tables();
	        // A schema is attached only when a DataSchema was supplied and the annotation lists at
	        // least one table; its name is the stage name plus "Schema", for example
	        // "Geocode.USSchema".
	        if (dataSchema != null && tablenames.length > 0) {
	            DataSchema schema = dataSchema.newInstance(Arrays.asList(tablenames));
	            schema.setName(metadata.getName() + "Schema");
	            metadata.setSchema(schema);
	        }

	        AnnotatedStageRegistrationConfiguration config = new AnnotatedStageRegistrationConfiguration(stage);
	        Class settingsClass = stageAnnotation.settingsClass();
	        // DEFAULT_CLASS acts as a marker meaning no settings class was declared, so neither
	        // the metadata nor the configuration gets one.
	        if ( settingsClass != DataflowStage.DEFAULT_CLASS.class) {
	        	metadata.setSettingsClassname(settingsClass.getName());
	        	config.setSettingsClass(stageAnnotation.settingsClass());
	        }
			return new StageRegistration(metadata, config);
		} finally {
			//Undo the change to the context classloader and put it back to original.
			Thread.currentThread().setContextClassLoader(currentClassLoader);
		}
		
	}
	
	/**
	 * Uses the annotation's explicit resource path when it is non-empty. Otherwise the class name
	 * is turned into a path: com.x.MyStage becomes com/x/MyStage.xml.
	 */
	private StageInterface unmarshallStageInterface(String stageClassName, String stageInterfaceMetadata) throws JAXBException,
	                                                                                                        SAXException,
	                                                                                                        IOException,
	                                                                                                        TransformerException {

        InputStream inputStream;
		if (stageInterfaceMetadata != null && !stageInterfaceMetadata.equals("")) {
            inputStream = validateAndGetInputStream(stageInterfaceMetadata, STAGE_INTERFACE_SCHEMA_PATH);

		} else {
			String stageInterfaceResourceName = stageClassName.replace('.', '/');
			inputStream = validateAndGetInputStream(stageInterfaceResourceName + ".xml", STAGE_INTERFACE_SCHEMA_PATH);
		}

		if (inputStream != null) {
			try {
				// A new JAXBContext is created on every call; the XML is unmarshalled as a
				// StageInterface without needing a matching root element.
				JAXBContext context = JAXBContext.newInstance(StageInterface.class);
				Unmarshaller unmarshaller = context.createUnmarshaller();
				JAXBElement<StageInterface> jaxbElement = unmarshaller.unmarshal(new StreamSource(inputStream), StageInterface.class);
				return jaxbElement.getValue();
			} finally {
				inputStream.close();
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Unable to find stage interface file for stage " + stageClassName + ". Using empty instance.");
			}
			return new StageInterface();
		}
	}
	
    /**
     * Finds the resource the same way, but the default name ends in "-exposure.xml". Returns null
     * when no resource exists, which createStageRegistration reads as a signal to use the
     * annotation's settings.
     */
    private ServiceExposureSettings unmarshalExposureSettings(String stageClassName, String serviceExposureSettings) throws JAXBException, SAXException, IOException, TransformerException {
        InputStream inputStream;
        if (serviceExposureSettings != null && !serviceExposureSettings.equals("")) {
            inputStream = validateAndGetInputStream(serviceExposureSettings, SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH);
        } else {
            String serviceExposureSettingsResourceName = stageClassName.replace('.', '/');
            inputStream = validateAndGetInputStream(serviceExposureSettingsResourceName + "-exposure.xml", SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH);
        }

        if (inputStream != null) {
            try {
                JAXBContext context = JAXBContext.newInstance(ServiceExposureSettings.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                JAXBElement<ServiceExposureSettings> jaxbElement = unmarshaller.unmarshal(new StreamSource(inputStream), ServiceExposureSettings.class);
                return jaxbElement.getValue();
            } finally {
                inputStream.close();
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Unable to find stage interface file for stage " + stageClassName + ". Using empty instance.");
            }
            return null;
        }
    }

    /**
     * Looks the resource up through the context classloader, so it depends on
     * createStageRegistration having set that loader. It returns null when the resource is absent,
     * and any exception thrown by validate propagates to the caller.
     */
    private InputStream validateAndGetInputStream(String resourceName, String schemaName) throws SAXException, IOException, TransformerException {
        InputStream inputStream;/*
         * validation consumes the first stream, so a fresh one is opened
         * for the caller
         */
        inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);

        if(inputStream!= null) {
            try {
                if (schemaValidator != null) {
                    schemaValidator.validate(inputStream, schemaName);
                }
            } finally {
                inputStream.close();
            }
        }

        inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);

        return inputStream;
    }

	/**
	 * Rule: if instanceName is empty, use the annotation name; if the annotation name is empty,
	 * use instanceName alone; otherwise join the two with a dot. For example, ("Geocode", null)
	 * gives "Geocode", ("", "US") gives "US" and ("Geocode", "US") gives "Geocode.US".
	 */
	private String getStageName(String stageAnnotationName) {

		// When both parts are empty no usable name exists, so the call fails instead of
		// registering an empty name.
		if (((instanceName == null || instanceName.isEmpty()) && stageAnnotationName.isEmpty())){
			throw new IllegalArgumentException("both instanceName and stageAnnotationName cannot be empty or null");
		}
		return (instanceName == null || instanceName.isEmpty()) ? stageAnnotationName :
				(stageAnnotationName + ((!stageAnnotationName.isEmpty()) ? "." : "") + instanceName);
	}
}
