/*
 * Builds the context a server stage runs with. The context gets a composite class loader over the
 * stage's own loader and the type runtime's loaders, the stage's ports and an empty value map, and
 * then a set of interface implementations the stage can look up by type. Collaborators are
 * injected through setters and must be in place before createStageContext is called; several are
 * dereferenced there, while the others are registered on every context as they stand. Reporting,
 * licence, resource-bundle and child or nested dataflow objects are created fresh for each stage.
 * The factories and dispatchers held here are shared by all contexts it creates.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.platform.ChildDataflow;
import com.g1.dcg.platform.nested.NestedDataflowFactory;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.DataSourceFactory;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ReportRegistration;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.g1.dcg.stage.script.ScriptFactory;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.api.fileserver.FileBrowser;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.platform.server.common.CompositeClassLoader;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ChildDataflowProcessFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.NestedDataflowFactoryImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl.ReportingInterfaceImpl;
import com.pb.spectrum.platform.server.runtime.core.job.resource.ResourceBundleFactoryImpl;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Creates the Context for Server based Stage execution.
 */
public class StageContextFactory
{
    /**
     * Shared collaborators, set once through the setters below and reused for every context this
     * factory creates.
     */
    private DataflowRuntimeManager dataflowRuntimeManager;
    private LicenseRuntimeManager licenseRuntimeManager;
    private ChildDataflowProcessFactory childDataflowProcessFactory;
    private DataMapFactory dataMapFactory;
    private RowSorterFactory rowSorterFactory;
    private TypeRuntimeManager typeRuntimeManager;
    private ScriptFactory scriptFactory;
    private DataSourceFactory dataSourceFactory;
    private TypeConverterFactory typeConverterFactory;
    private NotificationDispatcher notificationDispatcher;
    /**
     * Asked for a schedule manager by stage metadata name; must be set, since registration
     * dereferences it for every stage.
     */
    private ProductScheduleManagerFactory productScheduleManagerFactory;
    private FileBrowser productFileBrowser;

    public void setDataMapFactory(DataMapFactory dataMapFactory)
    {
        this.dataMapFactory = dataMapFactory;
    }

    public void setLicenseRuntimeManager(LicenseRuntimeManager runtimeManager)
    {
        licenseRuntimeManager = runtimeManager;
    }

    public void setRowSorterFactory(RowSorterFactory rowSorterFactory)
    {
        this.rowSorterFactory = rowSorterFactory;
    }

    public void setChildDataflowProcessFactory(ChildDataflowProcessFactory childDataflowProcessFactory)
    {
        this.childDataflowProcessFactory = childDataflowProcessFactory;
    }

    public void setDataflowRuntimeManager(DataflowRuntimeManager dataflowRuntimeManager)
    {
        this.dataflowRuntimeManager = dataflowRuntimeManager;
    }

    public void setTypeRuntimeManager(TypeRuntimeManager runtimeManager)
    {
        typeRuntimeManager = runtimeManager;
    }

    public void setScriptFactory(ScriptFactory factory)
    {
        scriptFactory = factory;
    }

    /**
     * Set the DataSourceFactory instance which will be registered
     * as an interface in the Stage context.
     * @param dataSourceFactory the DataSourceFactory which will be registered as
     *                          an interface in the Stage context.
     */
    public void setDataSourceFactory(DataSourceFactory dataSourceFactory)
    {
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Set the TypeConverterFactory which will be registered as an
     * interface in a Stage context.
     *
     * @param typeConverterFactory
     *                  the TypeConverterFactory to register
     */
    public void setTypeConverterFactory(TypeConverterFactory typeConverterFactory)
    {
        this.typeConverterFactory = typeConverterFactory;
    }

    public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher)
    {
        this.notificationDispatcher = notificationDispatcher;
    }

    /**
     * Sets the product's schedule manager factory.
     *
     * @param productScheduleManagerFactory the factory to use to retrieve the product's schedule manager.
     */
    public void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory)
    {
        this.productScheduleManagerFactory = productScheduleManagerFactory;
    }

    public void setProductFileBrowser(FileBrowser fileBrowser)
    {
        productFileBrowser = fileBrowser;
    }

    /**
     * Creates the StageContextImpl for the supplied stage definition.
     *
     * @param namespace the Namespace of the stage.
     * @param dataflow the Dataflow containing the stage definition to create a Context for.
     * @param decorators any DataflowDecorators used to alter stage behavior
     * @param stageRegistration the stage associated with the dataflow stage definition context
     * @param definition
     *                  the definition of the Stage as it exists in the Dataflow
     *
     * @param contextInputPorts
     *                  list of ServerInputPorts from the dataflow that should be supplied to the context for use by the Stage
     * @param contextOutputPorts
     *                  list of ServerOutputPorts from the dataflow that should be supplied to the context for use by the Stage
     *
     * @param dispatcher
     *                  event dispatcher for use by any implementations created as part of creating a Context
     *
     * @return
     *                  ServerStageContext for the specified Dataflow and the supplied definition
     *
     * @throws com.pb.spectrum.platform.server.common.validation.ValidationException
     *                  if the context could not be created
     */
    public ServerStageContext createStageContext(Namespace namespace, DataflowImpl dataflow, List<DataflowDecorator> decorators, StageRegistration stageRegistration, DataflowStageDefinition definition, List<ServerInputPort> contextInputPorts, List<ServerOutputPort> contextOutputPorts, EventDispatcher dispatcher) throws ValidationException
    {
        // Checked only when assertions are enabled; registerInterfaceImplementations still guards
        // against a null definition itself.
        assert definition != null;

        try
         {
            // The type runtime's loaders are copied into a new list that is handed to the
            // composite loader.
            List<ClassLoader> classLoaders = new ArrayList<ClassLoader>(typeRuntimeManager.getClassLoaders());
             // Combines the stage registration's own class loader with the type runtime loaders
             // into the single loader the stage context receives.
             ClassLoader stageClassLoader = new CompositeClassLoader(stageRegistration.getConfiguration().getClassLoader(), classLoaders);

            // The context starts with an empty mutable value map, which later set calls such as
            // the log name below fill in.
            ServerStageContext result = new StageContextImpl(definition.getStageId(), stageRegistration,
                                                              contextInputPorts, contextOutputPorts, new HashMap<String,Object>(), stageClassLoader, dataflow);
            result.setNamespace(namespace);

            // Set log name if this is a service stage
            if (stageRegistration.getMetadata().isService())
            {
                // Set logger name so that it's easy to see in the logging which service component is causing issues
                String logName = "com.g1.dcg.component." + stageRegistration.getMetadata().getName();
                // E.g. a service stage whose metadata name is MyService gets the log name
                // com.g1.dcg.component.MyService.
                result.set("g1server.logName", logName);
            }

            // Interfaces are registered only after the namespace is set, because the
            // nested-dataflow case reads the context's namespace.
            registerInterfaceImplementations(dataflow, decorators, definition, result, dispatcher);
            return result;
        }
        catch (TypeRuntimeException e)
        {
            // A TypeRuntimeException raised while building the context becomes a
            // ValidationException holding one Exception-type error with the exception's class name
            // and message. Callers therefore deal with a single checked exception type.
            ValidationResults results = new ValidationResults();
            results.addError(ValidationErrorType.Exception, e.getClass().getName(), e.getMessage());
            throw new ValidationException(results);
        }
    }

    /**
     * Registers the services a stage can look up on its context. The definition-dependent ones,
     * reporting and child dataflows, are skipped when definition is null, while all other
     * interfaces are registered regardless.
     */
    private void registerInterfaceImplementations(DataflowImpl dataflow, List<DataflowDecorator> decorators,
                                                  DataflowStageDefinition definition, ServerStageContext context, EventDispatcher dispatcher)
    {
        if (definition!=null) {
            // only do this interface registration the context is for a real stage; ie, we have a definition
            Tablespace ts = null;
            String tsID = definition.getTablespaceId();
            // A stage without a tablespace id still gets a reporting interface, built with a null
            // tablespace. An id absent from the dataflow's map likewise yields null.
            if (tsID != null)
            {
                ts = dataflow.getTablespaces().get(tsID);
             }
            
            // One instance is registered under both Report and ReportRegistration, so both lookups
            // return the same object.
            ReportingInterfaceImpl impl = new ReportingInterfaceImpl(dataflow, ts, dispatcher);
            context.registerInterface(Report.class, impl);
            context.registerInterface(ReportRegistration.class, impl);
        }
        StageRegistration stageDescriptor = context.getDescriptor();

        // A stage whose metadata names a license module gets an implementation bound to that
        // module and the stage name. Other stages get the no-argument implementation, so every
        // context has a License registered.
        if (stageDescriptor.getMetadata().getLicenseModule()!=null) {
            License licenseInterface = new LicenseInterfaceImpl(licenseRuntimeManager, stageDescriptor.getMetadata().getLicenseModule(), stageDescriptor.getMetadata().getName());
            context.registerInterface(License.class, licenseInterface);
        }
        else {
            License licenseInterface = new LicenseInterfaceImpl();
            context.registerInterface(License.class, licenseInterface);
        }

        // Created per context, since it is built from this context and the dispatcher.
        ResourceBundleFactoryImpl rbFactoryImpl = new ResourceBundleFactoryImpl(context, dispatcher);
        context.registerInterface(ResourceBundleFactory.class, rbFactoryImpl);
        
        // These are the very instances held by this factory, so every context receives the same
        // shared objects.
        context.registerInterface(DataMapFactory.class, dataMapFactory);
        context.registerInterface(RowSorterFactory.class, rowSorterFactory);
        context.registerInterface(ScriptFactory.class, scriptFactory);

        if (definition != null)
        {
            DataflowVersionDefinition childDataflowVersionDefinition = definition.getChildDataflowVersionDefinition();
            if (childDataflowVersionDefinition != null)
            {
                // Only the stage named nesteddataflowiterator gets a NestedDataflowFactory. It is
                // given this context's namespace extended with the stage's label, together with
                // the decorators and the dataflow runtime manager.
                if ("nesteddataflowiterator".equals(definition.getStageName()))
                { // special case for managing the factory of a nested dataflow
                    Namespace namespace = context.getNamespace();
                    NestedDataflowFactory nestedDataflowFactory =
                            new NestedDataflowFactoryImpl(dataflow, namespace.append(definition.getLabel()),
                                                          childDataflowVersionDefinition, decorators, dataflowRuntimeManager);
                    context.registerInterface(NestedDataflowFactory.class, nestedDataflowFactory);
                }
                else
                {
                    // Any other stage with a child dataflow definition gets a child process
                    // created now from the factory. Stages without such a definition get neither
                    // interface.
                    ChildDataflow childDataflowProcess = childDataflowProcessFactory.create(dataflow, childDataflowVersionDefinition);
                    context.registerInterface(ChildDataflow.class, childDataflowProcess);
                }
            }
        }

        // Register the DataSourceFactory and the TypeConverterFactory
        context.registerInterface(DataSourceFactory.class, dataSourceFactory);
        // Like the data source factory above it, the converter factory is the one instance set on
        // this factory, shared by every context.
        context.registerInterface(TypeConverterFactory.class, typeConverterFactory);

        context.registerInterface(NotificationDispatcher.class, notificationDispatcher);

        // Register the ProductScheduleManager if the product manages schedules
        ProductScheduleManager productScheduleManager = productScheduleManagerFactory.get(stageDescriptor.getMetadata().getName());
        // Registered only when the factory returns a manager for this stage's metadata name, so
        // stages without one have no ProductScheduleManager on their context.
        if (productScheduleManager != null)
        {
            context.registerInterface(ProductScheduleManager.class, productScheduleManager);
        }

        // Registered for every context, always the same browser instance set through
        // setProductFileBrowser.
        context.registerInterface(FileBrowser.class, productFileBrowser);

    }

}
