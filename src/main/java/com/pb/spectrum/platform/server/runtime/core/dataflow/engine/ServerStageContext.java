/*
 * Server-only extension of StageContext that ties a stage to its owning Dataflow, registration,
 * statistics, monitor, namespace and class loader. It holds the options and settings for the
 * stage, including multi-instance settings, and lets input and output ports be wrapped with
 * proxies that are added by index or name and removed by proxy class. It also carries the last
 * record read, a cancelled flag, and exception reporting for the stage.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageContext;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.StageStatistics;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Map;

/**
 * Server side only API objects/methods. 
 * 
 * 
 *
 */
public interface ServerStageContext extends StageContext {
    /**
     * The flow this stage belongs to; Dataflow also declares exceptionThrown overloads keyed by
     * stage id.
     */
    public Dataflow getDataflow();

    /**
     * Statistics for this stage; initializeStatistics is declared as a separate call.
     */
    public StageStatistics getStatistics();
    
    public void initializeStatistics();

    /**
     * 
     * @param klazz
     * @param obj
     */
    public void registerInterface(Class<?> klazz, Object obj);

    /**
     * 
     * @param klazz
     * @param obj
     */
    public void replaceInterface(Class<?> klazz, Object obj);
    
    /**
     * Redeclared from StageContext next to setRuntimeOption and setStaticOptions, which both write
     * String keys and String values.
     */
    @Override
    public Map<String, String> getOptions();

	/**
	 * The registration for the stage; SettingsFactory uses this type to choose which Settings
	 * class to create.
	 */
	public StageRegistration getDescriptor();

	/**
     * @param key
     * @param value
     */
    public void setRuntimeOption(String key, String value);

    /**
     * @param options
     */
    public void setStaticOptions(Map<String, String> options);

    public void initialize();

    public void cleanup();

    /**
     * @param key
     * @param setting
     */
    public String set(String key, String setting);

    /**
     * @param options
     */
    public void set(Map options);

    /**
     * Raw-typed read counterpart of set(Map).
     */
    public Map getAll();

	/**
	 * Closes the stage's outputs; no other ordering rule is declared here.
	 */
	public void closeOutputs(); 
	
    /**
     * 
     * @param portIndex
     * @param proxy
     */
    public void addInputPortProxy(int portIndex, InputPortProxy proxy);

    /**
     * 
     * @param portName
     * @param proxy
     */
    public void addInputPortProxy(String portName, InputPortProxy proxy);
    
    /**
     * 
     * @param portIndex
     * @param clazz
     */
    public void removeInputPortProxy(int portIndex, Class<? extends InputPortProxy> clazz);

    /**
     * 
     * @param portName
     * @param clazz
     */
    public void removeInputPortProxy(String portName, Class<? extends InputPortProxy> clazz);
    
    /**
     * 
     * @param portNumber
     * @param proxy
     */
    public void addOutputPortProxy(int portNumber, OutputPortProxy proxy);

    /**
     * 
     * @param portName
     * @param outputPortProxy
     */
    public void addOutputPortProxy(String portName, OutputPortProxy outputPortProxy);
   
    /**
     * 
     * @param portIndex
     * @param clazz
     */
    public void removeOutputPortProxy(int portIndex, Class<? extends OutputPortProxy> clazz);

    /**
     * 
     * @param portName
     * @param clazz
     */
    public void removeOutputPortProxy(String portName, Class<? extends OutputPortProxy> clazz);
    
    /**
     * @param settings1
     */
    public void setSettings(Settings settings1);

    /**
     * Returns the run mode. 
     * @return
     */
    public RunMode getRunMode();
	
	/**
	 * Returns true if resource bundles are enabled for get text
	 * @return
	 */
	public boolean isResourceBundlesEnabled();
	
	/**
	 * @param t
	 */
	public void exceptionThrown(Throwable t);

	/**
	 * @param data 
	 */
	public void setLastDataRead(DataMap data);

	/**
	 * Identifier of the stage within its flow.
	 */
	public String getStageId();
	
	/**
	 * @param monitor
	 */
	public void setMonitor( Monitor monitor );
	
	/**
	 * Starts the Monitor supplied through setMonitor.
	 */
	public void startMonitor();
	
	/**
	 * Stops the Monitor supplied through setMonitor.
	 */
	public void stopMonitor();


	/**
	 *
	 * @param namespace
	 */
    public void setNamespace(Namespace namespace);

    /**
     * Dotted scope prefix for the stage's state variables.
     */
    public Namespace getNamespace();

    /**
     * Sets the class loader to use for loading classes for the stage
     * @param classLoader
     */
    public void setStageClassLoader(ClassLoader classLoader);

    /**
     * Loader for the stage's classes; SettingsFactory also switches the thread context loader to a
     * Settings class's loader while that Settings object initializes.
     */
    public ClassLoader getStageClassLoader();

    /**
     * Specifies the receive settings map to use for multi-instance stage contexts
     * @param settings
     */
    public void setMultiInstanceContext(Map settings);

    /**
     * 
     * @param cancelled
     */
    public void setCancelled(boolean cancelled);
}
