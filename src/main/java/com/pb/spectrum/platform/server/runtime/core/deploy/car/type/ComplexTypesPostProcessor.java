/*
 * Spring bean post-processor that acts only on ComplexTypes beans. When such a bean is
 * initialized, it loads each type specification's classes through the given class loader,
 * registers a TypeDefinition with the TypeRuntimeManager and publishes the type's options to the
 * conversion configuration provider, recursing into child specifications. When the bean is
 * destroyed, it unregisters the top-level specification names. Other beans pass through both
 * phases unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.type;

import com.g1.dcg.stage.ComplexTypes;
import com.g1.dcg.stage.TypeSpecification;
import com.pb.spectrum.platform.server.config.api.convert.ConversionConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class ComplexTypesPostProcessor implements
		DestructionAwareBeanPostProcessor {

	private TypeRuntimeManager typeRuntimeManager;

	private ConversionConfigurationProvider conversionConfigurationProvider;

	/**
	 * Used for every Class.forName here; a class this loader cannot see fails registration with
	 * ClassNotFoundException.
	 */
	private ClassLoader classLoader;

	public ComplexTypesPostProcessor(TypeRuntimeManager typeRuntimeManager,
			ConversionConfigurationProvider conversionConfigurationProvider,
			ClassLoader classLoader) {
		this.typeRuntimeManager = typeRuntimeManager;
		this.conversionConfigurationProvider = conversionConfigurationProvider;
		this.classLoader = classLoader;
	}

	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}

	/**
	 * Registration runs before initialization, so the types exist by the time the bean's init
	 * callbacks run; a missing class or a registration failure becomes a
	 * BeanInitializationException and the bean is not created.
	 */
	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		if (!(bean instanceof ComplexTypes)) {
			return bean;
		}

		try {
			ComplexTypes complexTypes = (ComplexTypes) bean;
			for (TypeSpecification specification : complexTypes
					.getSpecifications()) {
				registerType(specification);
			}
		} catch (ClassNotFoundException | TypeRuntimeException e) {
			throw new BeanInitializationException(e.getMessage(), e);
		}

		return bean;
	}

	private void registerType(TypeSpecification specification)
			throws ClassNotFoundException, TypeRuntimeException {
		String name = specification.getName();
		String className = specification.getTypeClassName();
		// The true argument makes the class's static initializers run at this point.
		Class<?> complexTypeClass = Class.forName(className, true, classLoader);
		String xmlAdapterClassName = specification
				.getWebServiceAdapterClassName();
		Class<XmlAdapter> xmlAdapterClass = null;
		// A null or empty adapter class name means no web-service adapter, and the definition then
		// gets a null adapter class.
		if (xmlAdapterClassName != null && xmlAdapterClassName.length() > 0) {
			xmlAdapterClass = (Class<XmlAdapter>) Class.forName(
					xmlAdapterClassName, true, classLoader);
		}

		// The options are copied into a new HashMap, so the definition holds its own map,
		// independent of the specification's.
		TypeDefinition definition = new TypeDefinition(name,
				complexTypeClass, xmlAdapterClass, new HashMap<String, Serializable>(
						specification.getOptions()));
		typeRuntimeManager.register(definition);
		
		Map<String, Serializable> options = definition.getOptions();
		for (Map.Entry<String, Serializable> entry : options.entrySet()) {
			// Each option is published under type_converter.<type>.<option>; a type Money with
			// option scale gives the key type_converter.Money.scale.
			String key = "type_converter." + name + "." + entry.getKey();
			conversionConfigurationProvider.registerOption(key, entry.getValue());
		}

		List<TypeSpecification> childTypeSpecifications = specification
				.getChildSpecifications();
		if (childTypeSpecifications != null) {
			for (TypeSpecification typeSpecification : childTypeSpecifications) {
				registerType(typeSpecification);
			}
		}
	}

	/**
	 * Unregisters the specifications and their child specifications by name, and wraps a
	 * TypeRuntimeException in the same BeanInitializationException type used at initialization.
	 */
	public void postProcessBeforeDestruction(Object bean, String beanName)
			throws BeansException {
		if (!(bean instanceof ComplexTypes)) {
			return;
		}

		try {
			ComplexTypes complexTypes = (ComplexTypes) bean;
			for (TypeSpecification specification : complexTypes
					.getSpecifications()) {
				unregisterType(specification);
			}
		} catch (TypeRuntimeException e) {
			throw new BeanInitializationException(e.getMessage(), e);
		}
	}

	private void unregisterType(TypeSpecification specification) throws TypeRuntimeException {
		typeRuntimeManager.unregister(specification.getName());
		List<TypeSpecification> childTypeSpecifications = specification.getChildSpecifications();
		if (childTypeSpecifications != null) {
			for (TypeSpecification typeSpecification : childTypeSpecifications) {
				unregisterType(typeSpecification);
			}
		}
	}
}
