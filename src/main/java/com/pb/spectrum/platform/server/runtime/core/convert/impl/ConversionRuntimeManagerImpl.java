/*
 * Front end for type conversion, also exposed over JMX. It resolves type names to classes through
 * the type runtime manager, answers whether two classes convert, and builds converters. Identical
 * classes get a shared passthrough converter. Otherwise create merges the caller's options over
 * the system options, fills in the failure action, locale, default value and a string pattern,
 * then delegates to the composite factory. The conversion configuration is loaded lazily from its
 * provider. The setters wire collaborators and must run before use; start and stop do nothing.
 */
package com.pb.spectrum.platform.server.runtime.core.convert.impl;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.locale.LocaleUtil;
import com.pb.spectrum.platform.server.config.api.convert.ConversionConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.GlobalSystemOptions;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Runtime manager implementation
 */
@ManagedResource(objectName="com.pb.spectrum.platform.runtime:manager=ConversionRuntimeManager", description="Conversion Runtime Manager")
public class ConversionRuntimeManagerImpl implements ConversionRuntimeManager {

	/**
	 * All registration, canConvert and create calls for differing classes delegate to this
	 * factory.
	 */
	private CompositeTypeConverterFactory compositeTypeConverterFactory;
	
    /**
     * A single instance returned for every same-class conversion.
     */
    private PassthroughTypeConverter passthroughConverter = new PassthroughTypeConverter();
	
	private ConversionConfiguration conversionConfiguration;
	
	private ConversionConfigurationProvider conversionConfigurationProvider;
    
	private TypeRuntimeManager typeRuntimeManager;
	
	private GlobalSystemOptions globalSystemOptions;
	
	public ConversionRuntimeManagerImpl() {}
	
	public void setCompositeTypeConverterFactory(CompositeTypeConverterFactory compositeTypeConverterFactory) {
		this.compositeTypeConverterFactory = compositeTypeConverterFactory;
	}
    
	public void setConversionConfigurationProvider(ConversionConfigurationProvider configProvider) {
	    this.conversionConfigurationProvider = configProvider;
	}

	public void setTypeRuntimeManager(TypeRuntimeManager typeRuntimeManager) {
		this.typeRuntimeManager = typeRuntimeManager;
	}
    
	public void setGlobalSystemOptions(GlobalSystemOptions globalSystemOptions) {
		this.globalSystemOptions = globalSystemOptions;
	}

	public void start() {
	}

	public void stop() {
	}

	/**
	 * Synchronized with the getter so the value is visible across threads. Setting null makes the
	 * next get reload from the provider.
	 */
	public synchronized void setConversionConfiguration(ConversionConfiguration configuration) {
		this.conversionConfiguration = configuration;
	}

	@ManagedAttribute(description="Get the current conversion configuration")
	@Override
	public synchronized ConversionConfiguration getConversionConfiguration() {
		
	    // lazy initialize the configuration
		if(conversionConfiguration == null) {
			// Fetched on the first call only; later calls return the cached value until the setter
			// replaces it.
			conversionConfiguration = conversionConfigurationProvider.getConversionConfiguration();
		}
		
		return conversionConfiguration;
	}

	/** {@inheritDoc} */
    @Override
	public void register(TypeConverterFactory typeConverterFactory){
		compositeTypeConverterFactory.register(typeConverterFactory);
	}

    /** {@inheritDoc} */
	@Override
	public void unregister(TypeConverterFactory typeConverterFactory){
		compositeTypeConverterFactory.unregister(typeConverterFactory);
	}
	
	@ManagedOperation(description="Checking two types for conversion compatibility")
	@ManagedOperationParameters(
			{@ManagedOperationParameter(name = "fromType", description = "From Type"),
			@ManagedOperationParameter(name = "toType", description = "To Type")})
	public boolean canConvert(String fromType, String toType) throws TypeRuntimeException{
		
		// An unknown type name is reported as an exception rather than a false answer.
		TypeDefinition fromTypeDefinition = typeRuntimeManager.getTypeDefinition(fromType);
		if (fromTypeDefinition == null) {
			throw new TypeRuntimeException("Unable to find type definition for 'from' type: " + fromType);
		}
		
		TypeDefinition toTypeDefinition = typeRuntimeManager.getTypeDefinition(toType);
		if (toTypeDefinition == null) {
			throw new TypeRuntimeException("Unable to find type definition for 'to' type: " + toType);
		}
		
		try {
			return canConvert(fromTypeDefinition.getTypeClass(), toTypeDefinition.getTypeClass());
		} catch (TypeConverterException e) {
			// Factory errors are rewrapped so this JMX operation throws only TypeRuntimeException.
			throw new TypeRuntimeException(e);
		}
		
	}

	/** {@inheritDoc} */
    @Override
	public boolean canConvert(Class fromType, Class toType) throws TypeConverterException {
		
	    if (fromType == null || toType == null) {
	        throw new IllegalArgumentException("fromType class and toType class cannot be null");
	    }
	    
		// The same class always converts without consulting any factory, matching the passthrough
		// branch in create.
		return fromType.equals(toType) || compositeTypeConverterFactory.canConvert(fromType, toType);
	}
	
    /** {@inheritDoc} */
	@Override
	public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException {
	    // Null action, locale, default value and options are all filled in from system options by
	    // the full create.
	    return create(fromTypeClass, toTypeClass, null, null, null, null);
	}
	
	/** {@inheritDoc} */
	@Override
	public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action, Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException {

		// A null class is reported as a failed converter lookup, unlike canConvert, which throws
		// IllegalArgumentException.
		if (fromTypeClass == null || toTypeClass == null) {
			throw new TypeConverterException("Unable to find type converter from type [" + fromTypeClass + "] to [" + toTypeClass + "]");
		}
		    
		if (fromTypeClass.equals(toTypeClass)) {
		    // The equality check runs before any option handling, so a same-class conversion
		    // ignores the action, locale and default value.
		    return passthroughConverter;
		}

        // merge the given options over the system options
        Map<String, Serializable> mergedOptions = globalSystemOptions.getSystemOptions();
        // The caller's options are put into the map that getSystemOptions returns, so a caller key
        // overrides the system key of the same name.
        if(options != null) {
            mergedOptions.putAll(options);
        }

        // determine what action to take if conversion fails
        if (action == null) {
        	// Example: an option value of "UseDefaultValue" selects that constant, a missing
        	// option selects FailDataflow, and a name that is not a constant makes valueOf throw
        	// IllegalArgumentException.
        	String actionValue = (String) mergedOptions.get("type_converter.default.action");
            action = actionValue != null? FailedTransformationAction.valueOf(actionValue) : FailedTransformationAction.FailDataflow;
        }

        // determine the correct locale
        if (locale == null) {
        	String localeStr = (String) mergedOptions.get("type_converter.default.locale");
            // The locale option is read as a String and parsed only when the caller gave no
            // locale.
            locale = LocaleUtil.parse(localeStr);
        }
        
        // A default is looked up only when the resolved action is UseDefaultValue and the caller
        // gave none. Example: a target type named "date" reads the key
        // "type_converter.date.default.value".
        if (defaultValue == null && action.equals(FailedTransformationAction.UseDefaultValue)) {
            String toTypeName = this.typeRuntimeManager.getTypeName(toTypeClass);
        	String defaultValueKey = "type_converter." + toTypeName + ".default.value";
        	defaultValue = (String) mergedOptions.get(defaultValueKey);
        }
        
        // This may add a pattern key to the merged options before they reach the factory.
        checkDefaultStringConversionPattern(fromTypeClass, toTypeClass, mergedOptions);

        return compositeTypeConverterFactory.create(fromTypeClass, toTypeClass, action, locale, defaultValue, mergedOptions);
	}


    /**
     * For a conversion from a String to another type, or from another type to a String,
     * looks for a default pattern of the non-String type. The pattern is taken from the
     * given options, else from the system options, else from the "pattern" option of the
     * type definition.
     * 
     * If a pattern is found outside the given options, it will be added
     * to them using the key:
     * 
     * type_converter.<lower case simple class name>.pattern
     * 
     * @param fromTypeClass
     * @param toTypeClass
     * @param options
     * @throws TypeConverterException
     */
	private void checkDefaultStringConversionPattern(Class fromTypeClass, Class toTypeClass, Map<String,Serializable> options) throws TypeConverterException {
	    
	    Class targetClass = null;
	    
	    if (fromTypeClass == null || toTypeClass == null) {
	        // nothing to check without both classes
	        return;
	    }
	    
        // if going from string to something else
	    if ( fromTypeClass.equals(String.class) && !toTypeClass.equals(String.class)) {
	        // Example: String to Date picks Date as the target class.
	        targetClass = toTypeClass;
	    }
	    
	    // if going from something else to a string
	    if ( !fromTypeClass.equals(String.class) && toTypeClass.equals(String.class)) {
	        // Example: Date to String also picks Date. String to String or Integer to Date leaves
	        // the target null, and the options stay unchanged.
	        targetClass = fromTypeClass;
	    }
	    
	    if (targetClass == null) {
	        //leave the conversion options alone
	        return;
        }
	    
	    // Example: java.util.Date gives "date" and the key "type_converter.date.pattern". The same
	    // lowercase simple name is later used as the type definition name.
	    String targetClassName = targetClass.getSimpleName().toLowerCase();
	    String targetClassKey = "type_converter." + targetClassName + ".pattern";
	    
	    String pattern = (String) options.get(targetClassKey);
	    
	    if (pattern == null) {
	        
	        // A pattern found here is copied into the options so the factory receives it under the
	        // same key.
	        Map<String,Serializable> systemOptions = globalSystemOptions.getSystemOptions();
	        
	        //check for default mapping for this class
	        if (systemOptions.containsKey(targetClassKey)) {
	            pattern = (String)systemOptions.get(targetClassKey);
	            options.put(targetClassKey, pattern);
	        }
	    }
	    
	    if (pattern == null) {
            
            try {
                // The lookup error is rewrapped so this method throws only TypeConverterException,
                // as create declares.
                TypeDefinition typeDefinition = this.typeRuntimeManager.getTypeDefinition(targetClassName);

                if (typeDefinition != null && typeDefinition.getOptions() != null
                        && typeDefinition.getOptions().containsKey("pattern")) { //$NON-NLS-1$

                    pattern = (String) typeDefinition.getOptions().get("pattern"); //$NON-NLS-1$
                    // A pattern taken from the type definition is stored under the class key, just
                    // like a system pattern.
                    options.put(targetClassKey, pattern);
                }
            }
            catch (TypeRuntimeException e) {
                throw new TypeConverterException(e);
            }
	    }
	}
}
