/*
 * Turns one stage element of a car descriptor into a DeployedStageSpecification. build reads the
 * element's child values through the inherited getNodeValue and boolean helpers and fills a
 * StageMetadata, which it then wraps and extends with table names, property dependencies, class
 * name and component name. Two constructor inputs supply everything outside the element: the
 * interface map, keyed by interface name, and the car metadata, which gives the product group and
 * the licensing modules. A MarshallerException raised while reading is rethrown as a
 * BuildException, so callers only deal with that one failure type.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.cdq.util.xml.MarshallerException;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.NameUtil;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.LicensedStage;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.Module;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.webservice.exposure.SOAPServiceExposure;
import com.pb.spectrum.platform.server.config.api.webservice.exposure.ServiceExposure;
import com.pb.spectrum.platform.server.config.api.webservice.exposure.ServiceExposureBuilder;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.DeployedStageSpecification;
import com.pb.spectrum.platform.server.runtime.core.util.xml.AbstractBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builder for creating {@link DeployedStageSpecification}s from a stage
 * element of a car.
 * 
 */
public class StageSpecificationBuilder extends AbstractBuilder {
	private static final String NAME_ATTRIBUTE = "@name";

	private static final String CLASSNAME = "classname";
	
	private static final String COMPONENT = "component";

	private static final String SETTINGS_CLASSNAME = "settings/classname";

	private static final String INTERFACE = "interface";

	private static final String PALETTE = "palette";

	private static final String PASSTHROUGH = "passthrough";

	private static final String REPORTABLE = "reportable";

	private static final String REMOTABLE = "remotable";

	private static final String DYNAMIC_INPUT_PORTS = "dynamic_ports/input";

	private static final String DYNAMIC_OUTPUT_PORTS = "dynamic_ports/output";

	private static final String TABLES = "tables/table";

	private static final String SERVICE_SPEC = "service";
	
	private static final String PROPERTIES = "properties/property";

	
	private static final String EXPOSURE_SETTINGS_PROPERTY = "exposure_settings/property"; 
	
    /**
     * Car-level metadata, read for the product group default and for the licensing modules
     * searched by getStageLicenseModule.
     */
    private CarMetadata carMetaData;
    
    /**
     * Keyed by the text of the stage's interface element; a name with no entry gives the stage a
     * null interface rather than an error.
     */
    private Map<String, StageInterface> interfaces;

    public StageSpecificationBuilder(Element element, Map<String, StageInterface> interfaces, CarMetadata carMetaData) {
	super(element);
	this.carMetaData = carMetaData;
	this.interfaces = interfaces;
    }

    @Override
    public Object build() throws BuildException {
	try {
	    StageMetadata stageMetadata = new StageMetadata();

	    // The name has to be set first, because the license module and service exposure steps
	    // below read it back through stageMetadata.getName().
	    stageMetadata.setName(getNodeValue(NAME_ATTRIBUTE));
	    stageMetadata.setTypeName(getNodeValue(NAME_ATTRIBUTE));  // makes an implicit assumption that Car stage and type names follow the same logic
	    // Falls back to "Other Services" when the car gives no product group, the same default
	    // CarViewInstaller uses for view resources.
	    stageMetadata.setProductGroup(carMetaData.getProductGroup() != null ? carMetaData.getProductGroup() : "Other Services");
	    stageMetadata.setSettingsClassname(getNodeValue(SETTINGS_CLASSNAME));

	    String interfaceName = getNodeValue(INTERFACE);
	    stageMetadata.setStageInterface(interfaces.get(interfaceName));
	    stageMetadata.setLicenseModule(getStageLicenseModule(stageMetadata.getName()));

	    // Passthrough and remotable are read with true as the second argument and reportable with
	    // false, while the dynamic port, palette and service flags use the one-argument
	    // getBooleanValue.
	    stageMetadata.setPassthrough(getBooleanNodeValue(PASSTHROUGH, true));
	    stageMetadata.setAllowDynamicInputPorts(getBooleanValue(DYNAMIC_INPUT_PORTS));
	    stageMetadata.setAllowDynamicOutputPorts(getBooleanValue(DYNAMIC_OUTPUT_PORTS));
	    stageMetadata.setReportable(getBooleanNodeValue(REPORTABLE, false));
	    stageMetadata.setRemotable(getBooleanNodeValue(REMOTABLE, true));
	    stageMetadata.setPaletteItem(getBooleanValue(PALETTE));
	    stageMetadata.setService(getBooleanValue(SERVICE_SPEC));
	    stageMetadata.setServiceExposures(getServiceExposures(stageMetadata.getName()));

	    DeployedStageSpecification stageSpecification = new DeployedStageSpecification(stageMetadata);
	    stageSpecification.setTablenames(getTablenames());
	    stageSpecification.setDependencies(getDependencies());
	    stageSpecification.setClassname(getNodeValue(CLASSNAME));
	    stageSpecification.setComponentName(getNodeValue(COMPONENT));

	    return stageSpecification;
	} catch (MarshallerException e) {
	    throw new BuildException(e);
	}
    }

    /**
     * Collects the name attribute of every tables/table child in document order; duplicates are
     * kept, and an element without tables gives an empty list.
     */
    private List<String> getTablenames() throws MarshallerException {
	List<String> tablenames = new ArrayList<String>();
	NodeList nodeList = getNodes(specElement, TABLES);
	for (int i = 0; i < nodeList.getLength(); i++) {
	    String tablename = getStringValue(nodeList.item(i), NAME_ATTRIBUTE);
	    tablenames.add(tablename);
	}

	return tablenames;
    }
    
    /**
     * Returns the name of the first licensing module that lists a stage with exactly this name,
     * case-sensitive. It returns null when licensing or its module list is absent or nothing
     * matches; the inner break and the check after it stop at the first match.
     */
    private String getStageLicenseModule(String stageName) {
	String licensedModule = null;
	if ((carMetaData.getLicensing() != null) && (carMetaData.getLicensing().getModules() != null)) {
		List<Module> modules = carMetaData.getLicensing().getModules();
		for (Module module : modules) {
			List<LicensedStage> stageLicenses = module.getStages();
			for (LicensedStage licensedStage : stageLicenses) {
				// Each module must return a non-null stage list and each listed stage a non-null
				// name, since both are dereferenced here.
				if (licensedStage.getName().equals(stageName)) {
					licensedModule = module.getName();
					break;
				}
			}
			if (licensedModule != null) {
				return licensedModule;
			}
		}
	}

	return licensedModule;
    }
    
    /**
     * Maps each properties/property name attribute to its ref attribute; an entry missing either
     * attribute is skipped, and a repeated name keeps the last ref.
     */
    private Map<String, String> getDependencies() throws MarshallerException {
	Map<String, String> dependencies = new HashMap<String, String>();
	NodeList nodeList = getNodes(specElement, PROPERTIES);
	for (int i = 0; i < nodeList.getLength(); i++) {
		// The cast relies on the selected property nodes being elements.
		Element node = (Element) nodeList.item(i);
	    String property = getNodeValue(node, NAME_ATTRIBUTE);
	    String ref = getNodeValue(node, "@ref");
	    if (property != null && ref != null) {
		dependencies.put(property, ref);
	    }
	}
	return dependencies;
    }
    
    /**
     * Reads exposure_settings/property name/value pairs into a map, where a repeated name keeps
     * its last value. Boolean.valueOf is true only for "true" in any case, so "yes" or "1" enable
     * nothing. With no settings the list is empty.
     */
    private List<ServiceExposure> getServiceExposures(String serviceName) throws MarshallerException{
    	Map<String, String> exposureSettings = new HashMap<String, String>();
    	NodeList nodeList = getNodes(specElement, EXPOSURE_SETTINGS_PROPERTY);
    	for (int i = 0; i < nodeList.getLength(); i++) {
    		Element node = (Element) nodeList.item(i);
    	    String property = getNodeValue(node, NAME_ATTRIBUTE);
    	    String value = getNodeValue(node, "@value");
    	    if (property != null && value != null) {
    	    	exposureSettings.put(property, value);
    	    }
    	}
    	List<ServiceExposure> serviceExposures = new ArrayList<>();
    	if(exposureSettings.get("SOAP.Enabled") != null && 
    			Boolean.valueOf(exposureSettings.get("SOAP.Enabled"))){
    		SOAPServiceExposure serviceExposure = new SOAPServiceExposure();
    		serviceExposure.setOperationName(NameUtil.encodeName(serviceName));
    		serviceExposures.add(serviceExposure);
    	}
    	// A REST exposure is added independently of SOAP, so both flags true yields two
    	// exposures, SOAP first.
    	if(exposureSettings.get("REST.GET.Enabled") != null &&
    			Boolean.valueOf(exposureSettings.get("REST.GET.Enabled"))){
    		serviceExposures.add(ServiceExposureBuilder.createDefaultREST());
    	}
    	
    	return serviceExposures;
    }
}
