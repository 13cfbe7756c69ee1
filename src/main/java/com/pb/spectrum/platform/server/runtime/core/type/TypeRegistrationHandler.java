/*
 * Builds a separate Spring container for one type XML resource so the complex type beans it
 * declares are created under the CAR's class loader. Three bean post processors are attached
 * before any definitions are read, so every bean the XML declares passes through them while the
 * context refreshes. The two shared JSON mappers are placed in the container as named singletons
 * that the XML can refer to. All setters must be called before registerResource, because the
 * processors and singletons are built from the field values at the time of the call.
 */
package com.pb.spectrum.platform.server.runtime.core.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.config.api.convert.ConversionConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.WebServiceAdaptersAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.converter.TypeConverterFactoryPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.type.ComplexTypesPostProcessor;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;

/**
 * The TypeRegistrationHandler is responsible for handling the registration of
 * complex types for a CAR file. This class is resposible for creating a new
 * Spring ApplicationContext with appropriate bean post processors. It is during
 * the construction/refresh of the context that Spring asseble the graph of
 * type bean definitions. Requires:
 * <ul>
 * <li>TypeRuntimeManager: used by processors to set type definitions
 * <li>ClassLoader: should load classes for the current CAR file
 * <li>Type XML: describes the types
 * <li>XML adapter classes
 * <li>Type interface classes
 * </ul>
 */
public class TypeRegistrationHandler {

    /**
     * Passed to the complex type processor that handles each type bean.
     */
    private TypeRuntimeManager typeRuntimeManager;

    /**
     * Passed to the converter factory processor for the converter beans in the resource.
     */
    private ConversionRuntimeManager conversionRuntimeManager;

    private ConversionConfigurationProvider conversionConfigurationProvider;

    /**
     * Passed to the web service adapter processor.
     */
    private RESTAdapterRuntimeManager adapterRuntimeManager;

    /**
     * Registered in every container as the "Platform.ObjectMapper" bean.
     */
    private ObjectMapper jsonObjectMapper;

    /**
     * Registered in every container as the "Platform.ObjectDataBeanMapper" bean.
     */
    private ObjectMapper jsonDataBeanObjectMapper;

    /**
     * Sets the type runtime manager.
     * 
     * @param typeRuntimeManager
     *            Runtime manager.
     */
    public void setTypeRuntimeManager(TypeRuntimeManager typeRuntimeManager) {
        this.typeRuntimeManager = typeRuntimeManager;
    }

    /**
     * Sets the conversion runtime manager.
     * 
     * @param conversionRuntimeManager
     *            Runtime manager.
     */
    public void setConversionRuntimeManager(ConversionRuntimeManager conversionRuntimeManager) {
        this.conversionRuntimeManager = conversionRuntimeManager;
    }

    /**
     * Sets the configuration provider.
     * 
     * @param conversionConfigurationProvider
     *            Configuration provider.
     */
    public void setConversionConfigurationProvider(
            ConversionConfigurationProvider conversionConfigurationProvider) {
        this.conversionConfigurationProvider = conversionConfigurationProvider;
    }

    /**
     * Sets the adapter runtime manager.
     * 
     * @param adapterRuntimeManager
     *            Runtime manager.
     */
    public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }

    public void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }

    public void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * Given the provided resource, register the type definitions with the
     * system. This method will create its own spring container.
     * 
     * @param resource
     *            The resource to load the complex types from
     * @param typesClassLoader
     *            Class loader to use during loading
     * @return Spring context.
     */
    public GenericApplicationContext registerResource(Resource resource, ClassLoader typesClassLoader) {
        // A new context per call keeps the beans of one resource apart from those of any other
        // resource or CAR.
        GenericApplicationContext applicationContext = new GenericApplicationContext();
        // Bean classes named in the XML are resolved through this loader, so types visible only to
        // the CAR can be found.
        applicationContext.setClassLoader(typesClassLoader);
        // Add our post processors
        ComplexTypesPostProcessor ctpp = new ComplexTypesPostProcessor(typeRuntimeManager,
                conversionConfigurationProvider, typesClassLoader);
        // Post processors only act on beans created after they are added, so they must be in place
        // before refresh; they run in the order they are added.
        applicationContext.getBeanFactory().addBeanPostProcessor(ctpp);
        TypeConverterFactoryPostProcessor tcfpp = new TypeConverterFactoryPostProcessor(conversionRuntimeManager, typesClassLoader);
        applicationContext.getBeanFactory().addBeanPostProcessor(tcfpp);
        WebServiceAdaptersAnnotationPostProcessor wsaap = new WebServiceAdaptersAnnotationPostProcessor();
        wsaap.setAdapterRuntimeManager(adapterRuntimeManager);
        applicationContext.getBeanFactory().addBeanPostProcessor(wsaap);
        // Registered directly as objects rather than as definitions, so the XML can inject these
        // existing mapper instances by name.
        applicationContext.getBeanFactory().registerSingleton("Platform.ObjectMapper",
                jsonObjectMapper);
        applicationContext.getBeanFactory().registerSingleton(
                "Platform.ObjectDataBeanMapper", jsonDataBeanObjectMapper);
        // Loader
        XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
        // The XML is not checked against a DTD or schema, so documents without schema declarations
        // still load.
        xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
        // This only records bean definitions; no bean exists until the refresh below.
        xmlReader.loadBeanDefinitions(resource);
        // Kick off grand opening
        applicationContext.refresh();
        // The context is returned still active; nothing here closes it.
        return applicationContext;
    }
}
