/*
 * Deploys a CAR archive into its own Spring application context on the runtime side. Platform
 * services arrive through the setters; then deployItems reads the archive into a CARFile, installs
 * bean post processors and registers platform singletons in the context, and finally registers a
 * bean definition for every stage the archive declares. The collaborators that updateAppContext
 * passes to Spring as singletons, post processors or method-reference receivers must all be set
 * first, because Spring rejects null objects there. The CARFile built during deployment is the
 * shared state read by stage registration, by undeployItems and by every specification getter, so
 * those only work after deployItems has run. undeployItems removes the per-product schedule
 * manager created during deployment, using the same product name as the key.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.license.LicenseFactory;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.security.web.WebAuthenticationManager;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.DataSourceFactory;
import com.g1.dcg.stage.Disposable;
import com.g1.dcg.stage.Initializable;
import com.g1.dcg.stage.UnsecureDataSourceFactory;
import com.g1.dcg.stage.type.ConversionManager;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.g1.dcg.stage.type.TypeManager;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.fileserver.FileBrowser;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.fileserver.URLPreprocessor;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.metadata.MetadataPersisterProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.EntityManagerFactory;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.audit.core.AuditLogManager;
import com.pb.spectrum.platform.server.common.cache.EntityCacheFactoryManager;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.config.api.convert.ConversionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.config.core.metadata.MetadataPersisterAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.PooledMethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.remote.DeployedRemoteComponentPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ApplicationContextResourceManagerFactory;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.UnsecureDataSourceFactoryImpl;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.activity.ActivityFactoryPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.component.RemoteComponentManagerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.connection.metadata.ResourceConnectionMetadata;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.converter.TypeConverterFactoryPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.security.WebserviceAuthenticationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.DeployedStageSpecification;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.type.ComplexTypesPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.impl.FileServerMetadataProviderImpl;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivitySpecification;
import com.pb.spectrum.platform.server.runtime.core.protocol.StreamProtocolHandlerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Deployed CAR accessor
 */
public class RuntimeCarDeployment extends CarDeployment
{

    /**
     * Created once in the constructor and later added to the CAR context as a bean post processor,
     * so getActivitySpecifications queries the same instance that the context's beans pass
     * through.
     */
    private ActivityFactoryPostProcessor activityPostProcessor;
    private StreamProtocolHandlerPostProcessor protocolPostProcessor;
    private FileServerPostProcessor fileServerPostProcessor;
    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider;
    private MethodInvokerFactory methodInvokerFactory;
    private StageRuntimeManager stageRuntimeManager;
    private RESTAdapterRuntimeManager adapterRuntimeManager;
    private TypeRuntimeManager typeRuntimeManager;
    private ConversionRuntimeManager conversionRuntimeManager;
    private ConversionConfigurationProvider conversionConfigurationProvider;
    private DataMapFactory dataMapFactory;
    private RemoteComponentAspect remoteComponentAspect;
    /**
     * Null until deployItems runs; updateAppContext, deployStages, undeployItems and every
     * specification getter dereference it, so none of them may be called before deployment.
     */
    private CARFile carFile;
    private ProductResourceRuntimeManager productResourceRuntimeManager;
    /**
     * Its setter is deprecated, yet the value is still handed to both remote component post
     * processors and to the resource manager factory during deployment.
     */
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider;
    private ProductEventManager productEventManager;
    private ProductSecurityManager productSecurityManager;
    private ProductAclManager productAclManager;
    private ProductServiceManager productServiceManager;
    /**
     * Creates one schedule manager per product during deployment and removes it again on
     * undeployment, keyed by the CARFile name both times.
     */
    private ProductScheduleManagerFactory productScheduleManagerFactory;
    private FileBrowser productFileBrowser;
    /**
     * Not registered itself; it creates a cache factory for this CAR's schema, which is what the
     * context receives.
     */
    private EntityCacheFactoryManager entityCacheFactoryManager;
    /**
     * Likewise used only to create an entity manager for this CAR's schema during deployment.
     */
    private EntityManagerFactory entityManagerFactory;
    private RelationshipManager relationshipManager;
    private LicenseFactory licenseFactory;
    private PlatformRuntimeManager platformRuntimeManager;
    private FileServerMetadataProvider fileServerMetadataProvider;
    private FileServerRuntimeManager fileServerRuntimeManager;
    private DataSourceFactory dataSourceFactory;
    /**
     * Never set directly; setDataSourceFactory builds it by wrapping the factory it receives, so
     * the two always come from the same source.
     */
    private UnsecureDataSourceFactory unsecureDataSourceFactory;
    /**
     * Supplies a logger factory looked up by the CAR metadata name, from which the context's audit
     * logger is taken.
     */
    private AuditLogManager auditLogManager;
    private AuditQuerySearch auditQuerySearch;
    private ProductJobExecutor productJobExecutor;
    private DataManager dataManager;
    private ApplicationContextResourceManager applicationContextResourceManager;
    /**
     * Used twice: the CARFile reader receives it at the start of deployment, and it is registered
     * as the Platform.ObjectMapper bean.
     */
    private ObjectMapper jsonObjectMapper;
    private ObjectMapper jsonDataBeanObjectMapper;
    private ResourceConnectionProvider resourceConnectionProvider;
    private NotificationDispatcher notificationDispatcher;
    private IndexClientConfig indexClientConfig;
    private GraphProvider graphProvider;
    private WebAuthenticationManager webserviceAuthenticationManager;
    private SettingManager settingManager;
    private MetadataPersisterProvider metadataPersisterProvider;

    /**
     * The base class keeps the module info and archive URL; nothing from the archive is read until
     * deployItems.
     */
    public RuntimeCarDeployment(ModuleInfo moduleInfo, URL url)
    {
        super(moduleInfo, url);
        // Built here rather than during deployment so getActivitySpecifications always has an
        // instance to query, even before deployItems has run.
        this.activityPostProcessor = new ActivityFactoryPostProcessor();
    }

    /**
     * @param productJobExecutor the productJobExecutor to set
     */
    public void setProductJobExecutor(ProductJobExecutor productJobExecutor)
    {
        this.productJobExecutor = productJobExecutor;
    }
    
    /**
     * @param methodInvokerFactory
     */
    public void setMethodInvokerFactory(PooledMethodInvokerFactory methodInvokerFactory)
    {
        // The field has the general invoker factory type, but only the pooled implementation is
        // accepted; it is registered unchanged as CAR.MethodInvokerFactory.
        this.methodInvokerFactory = methodInvokerFactory;
    }

    /**
     * @param stageRuntimeManager
     */
    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager)
    {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    /**
     * @param adapterRuntimeManager the adapterRuntimeManager to set
     */
    public void setAdapterRuntimeManager(final RESTAdapterRuntimeManager adapterRuntimeManager)
    {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }

    /**
     * @param runtimeManager
     */
    public void setTypeRuntimeManager(TypeRuntimeManager runtimeManager)
    {
        this.typeRuntimeManager = runtimeManager;
    }

    /**
     * @param conversionRuntimeManager
     */
    public void setConversionRuntimeManager(ConversionRuntimeManager conversionRuntimeManager)
    {
        this.conversionRuntimeManager = conversionRuntimeManager;
    }
    
    /**
     * @param conversionConfigurationProvider
     */
    public void setConversionConfigurationProvider(ConversionConfigurationProvider conversionConfigurationProvider)
    {
        this.conversionConfigurationProvider = conversionConfigurationProvider;
    }

    /**
     * @param dataMapFactory
     */
    public void setDataMapFactory(DataMapFactory dataMapFactory)
    {
        this.dataMapFactory = dataMapFactory;
    }

    /**
     * @param remoteComponentAspect
     */
    public void setRemoteComponentAspect(RemoteComponentAspect remoteComponentAspect)
    {
        this.remoteComponentAspect = remoteComponentAspect;
    }

    /**
     * @param productResourceRuntimeManager
     */
    public void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager)
    {
        this.productResourceRuntimeManager = productResourceRuntimeManager;
    }

    /**
     * @param platformMetadataConfigurationProvider the platformMetadataConfigurationProvider to set
     */
    public void setPlatformMetadataConfigurationProvider(PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider)
    {
        this.platformMetadataConfigurationProvider = platformMetadataConfigurationProvider;
    }
    
    /**
     * @param eventManager
     */
    public void setProductEventManager(ProductEventManager eventManager)
    {
        this.productEventManager = eventManager;
    }

    /**
     * @param productSecurityManager
     */
    public void setProductSecurityManager(ProductSecurityManager productSecurityManager)
    {
        this.productSecurityManager = productSecurityManager;
    }
    
    /**
     * @param productAclManager
     */
    public void setProductAclManager(ProductAclManager productAclManager)
    {
        this.productAclManager = productAclManager;
    }

    /**
     * @param mgr
     */
    public void setProductServiceManager(ProductServiceManager mgr)
    {
        this.productServiceManager = mgr;
    }

    /**
     * @param productScheduleManagerFactory
     */
    public void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory)
    {
        this.productScheduleManagerFactory = productScheduleManagerFactory;
    }

    /**
     * @param fileBrowser
     */
    public void setProductFileBrowser(FileBrowser fileBrowser)
    {
        this.productFileBrowser = fileBrowser;
    }

    /**
     * The manager set here creates a per-schema cache factory during deployment; the same result
     * is registered under two bean names.
     */
    public void setEntityCacheFactoryManager(EntityCacheFactoryManager entityCacheFactoryManager)
    { 
        this.entityCacheFactoryManager = entityCacheFactoryManager;
    }
    
    /**
     * @param entityManagerFactory
     */
    public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory)
    {
        this.entityManagerFactory = entityManagerFactory;
    }

    /**
     * @param relationshipManager
     */
    public void setRelationshipManager(RelationshipManager relationshipManager)
    {
        this.relationshipManager = relationshipManager;
    }

    /**
     * @param provider the FileServerMetadataProvider to set
     */
    public void setFileServerMetadataProvider(FileServerMetadataProviderImpl provider)
    {
        // Accepts only the concrete implementation, stored under the interface type and registered
        // as Platform.FileServerMetadataProvider.
        this.fileServerMetadataProvider = provider;
    }

    /**
     * @param fileServerRuntimeManager to use for uri resolution support
     */
    public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager)
    {
        // Must be set before deployment: updateAppContext binds preprocessUrl as a method
        // reference on this object, and Java evaluates that receiver at registration time, so a
        // null field throws NullPointerException there.
        this.fileServerRuntimeManager = fileServerRuntimeManager;
    }

    public void setDataSourceFactory(DataSourceFactory dataSourceFactory)
    {
        this.dataSourceFactory = dataSourceFactory;
        // The wrapper is rebuilt from whatever factory is passed, so calling this again replaces
        // both factories together; if it is never called, both fields stay null and Spring refuses
        // to register them as singletons.
        this.unsecureDataSourceFactory = new UnsecureDataSourceFactoryImpl(dataSourceFactory);
    }

    public void setFileServerPostProcessor(FileServerPostProcessor pp)
    {
        this.fileServerPostProcessor = pp;
    }

    /**
     * @param provider the JdbcDataSourceConfigurationProvider to set
     */
    public void setJdbcDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider provider)
    {
        this.jdbcDataSourceConfigurationProvider = provider;
    }

    /**
     * @param pp
     */
    public void setStreamProtocolHandlerPostProcessor(StreamProtocolHandlerPostProcessor pp)
    {
        this.protocolPostProcessor = pp;
    }

    /**
     * @param factory
     */
    public void setLicenseFactory(LicenseFactory factory)
    {
        this.licenseFactory = factory;
    }
    
    /**
     * @param mgr
     */
    public void setPlatformRuntimeManager(PlatformRuntimeManager mgr)
    {
        this.platformRuntimeManager = mgr;
    }
    /**
     * 
     * @param auditLogManager
     */
    public void setAuditLogManager(AuditLogManager auditLogManager) 
    {
        this.auditLogManager = auditLogManager;
    }
    /**
     * 
     * @param auditQuerySearch
     */
    public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch)
    {
        this.auditQuerySearch = auditQuerySearch;
    }
    
    /**
     * @param dataManager the dataManager to set
     */
    public void setDataManager(DataManager dataManager)
    {
        this.dataManager = dataManager;
    }
    
    /**
     * @param applicationContextResourceManager the applicationContextResourceManager to set
     */
    public void setApplicationContextResourceManager(ApplicationContextResourceManager applicationContextResourceManager)
    {
        this.applicationContextResourceManager = applicationContextResourceManager;
    }
    
    /**
     * @param jsonObjectMapper the jsonObjectMapper to set
     */
    public void setJsonObjectMapper(ObjectMapper jsonObjectMapper)
    {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * @param jsonDataBeanObjectMapper the jsonDataBeanObjectMapper to set
     */
    public void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper)
    {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }    

    public void setWebserviceAuthenticationManager(WebAuthenticationManager mgr)
    {
        this.webserviceAuthenticationManager = mgr;
    }
    
    /**
     * @param resourceConnectionProvider the resourceConnectionProvider to set
     */
    public void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider)
    {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }
    
    /**
     * @param notificationDispatcher the notificationDispatcher to set
     */
    public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher)
    {
        this.notificationDispatcher = notificationDispatcher;
    }

    /**
     * @param clientConfig the indexClientConfig to set
     */
    public void setIndexClientConfig(IndexClientConfig clientConfig)
    {
        this.indexClientConfig = clientConfig;
    }  

    /**
     * @param productResourceConfigurationProvider the productResourceConfigurationProvider to set
     */
    @Deprecated
    public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider productResourceConfigurationProvider)
    {
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
    }
    
    /**
     * @param graphProvider the graphProvider to set
     */
    public void setGraphProvider(GraphProvider graphProvider)
    {
        this.graphProvider = graphProvider;
    }   
    
    /**
     * @param settingManager the settingManager to set
     */
    public void setSettingManager(SettingManager settingManager)
    {
        this.settingManager = settingManager;
    }  

    /**
     * @param metadataPersisterProvider the metadataPersisterProvider to set
     */
    public void setMetadataPersisterProvider(MetadataPersisterProvider metadataPersisterProvider)
    {
        this.metadataPersisterProvider = metadataPersisterProvider;
    }  

    /**
     * Deploy all items in the CAR: adapters, dataflows, reports, etc.
     * @param appContext new app context
     * @throws DeploymentException
     */
    @Override
    protected void deployItems(GenericApplicationContext appContext) throws DeploymentException
    {
        // The reader must exist before updateAppContext, which reads the product name and data
        // schema from it; it is given the new context's class loader so classes named in the
        // archive resolve against this CAR.
        this.carFile = new CARFile(getCarMetadata(), getUrl(), appContext.getClassLoader(), this.jsonObjectMapper);
        try
        {
            // Post processors and platform singletons are installed before deployStages adds any
            // stage definition, so stage beans created later go through them and can reference
            // them.
            updateAppContext(appContext);
            deployStages(appContext);
        }
        catch (Exception e)
        {
            // Every failure is surfaced as one DeploymentException that wraps the cause. This
            // covers a stage or settings class missing from the CAR loader, a component stage with
            // no existing bean definition, and Spring rejecting a null or duplicate singleton.
            throw new DeploymentException(e);
        }
    }

    @Override
    protected void undeployItems(GenericApplicationContext appContext) throws DeploymentException
    {
        // Uses the CARFile name, the same key updateAppContext passed to create, so the schedule
        // manager removed is exactly the one made for this product.
        this.productScheduleManagerFactory.remove(carFile.getName()); //Clear out this product's schedule manager
    }


    /**
     * Reads the loader of the context held by the base class, not the context passed to
     * deployItems.
     */
    public ClassLoader getClassLoader()
    {
        return getAppContext().getClassLoader();
    }

    /**
     * @return Collection<ActivitySpecification>
     */
    public Collection<ActivitySpecification> getActivitySpecifications()
    {
        // Delegates to the processor created in the constructor, the same instance registered in
        // the CAR context.
        return this.activityPostProcessor.getActivitySpecifications();
    }

    /**
     * Like the other specification getters below, this reads the CARFile, so it is valid only
     * after deployItems.
     */
    public Collection<DataflowTemplateSpecification> getDataflowTemplateSpecifications()
    {
        return this.carFile.getDataflowTemplates();
    }

    public Collection<ReportTemplateSpecification> getReportTemplateSpecifications()
    {
        return this.carFile.getReportTemplates();
    }

    public Collection<DeployedStageSpecification> getStageSpecifications()
    {
        return this.carFile.getStageSpecs();
    }

    public ResourceConnectionMetadata getResourceConnectionMetadata()
    {
        return this.carFile.getResourceConnectionMetadata();
    }

    public List<EntityType> getEntityTypesDefinition()
    {
        return this.carFile.getEntityTypesDefinition();
    }

    public Collection<URL> getMonitors()
    {
        // Only the values of the CAR's monitor map are returned; as a values view of that map it
        // exposes no keys.
        return this.carFile.getMonitorMap().values();
    }

    public DataSchema getDataSchema()
    {
        return this.carFile.getDataSchema();
    }

    /**
     * Update app context with all needed bits
     * @param appContext
     */
    private void updateAppContext(GenericApplicationContext appContext)
    {
        // The CAR context's loader is reused by the remote component, type, converter and resource
        // manager setup, so classes named by the archive are resolved from it.
        ClassLoader carClassLoader = appContext.getClassLoader();

        // Spring's registerSingleton rejects a null object and a name already in use, so every
        // singleton below must be non-null and this method can succeed only once per context.
        appContext.getBeanFactory().registerSingleton("remoteComponentAspect", this.remoteComponentAspect);

        // Configures remote component handling for this product: the CAR context as parent, the
        // security and resource managers, and the product name and group.
        RemoteComponentManagerPostProcessor remoteComponentManagerPostProcessor = new RemoteComponentManagerPostProcessor();
        remoteComponentManagerPostProcessor.setClassLoader(carClassLoader);
        remoteComponentManagerPostProcessor.setParentApplicationContext(appContext);
        remoteComponentManagerPostProcessor.setProductResourceRuntimeManager(this.productResourceRuntimeManager);
        remoteComponentManagerPostProcessor.setProductSecurityManager(this.productSecurityManager);
        remoteComponentManagerPostProcessor.setProductResourceConfigurationProvider(this.productResourceConfigurationProvider);
        remoteComponentManagerPostProcessor.setProduct(this.carFile.getName());
        remoteComponentManagerPostProcessor.setProductGroup(getCarMetadata().getProductGroup());
        appContext.getBeanFactory().addBeanPostProcessor(remoteComponentManagerPostProcessor);
        // A second remote component processor, keyed by the CAR metadata name rather than the
        // CARFile name and given the same resource runtime manager and configuration provider.
        appContext.getBeanFactory().addBeanPostProcessor(new DeployedRemoteComponentPostProcessor(getCarMetadata().getName(), appContext, this.productResourceRuntimeManager, productResourceConfigurationProvider, 1));

        // addBeanPostprocessor is order sensitive, so the below specific ordering needs to be preserved.
        appContext.getBeanFactory().addBeanPostProcessor(this.fileServerPostProcessor);
        appContext.getBeanFactory().addBeanPostProcessor(this.protocolPostProcessor);
        // Unlike the neighbouring steps, it takes its class loader from getClassLoader, that is,
        // from the base class's context.
        appContext.getBeanFactory().addBeanPostProcessor(new DeployedDriverPostProcessor(getClassLoader(), this.jdbcDataSourceConfigurationProvider, getModuleInfo()));
        appContext.getBeanFactory().addBeanPostProcessor(new WebserviceAuthenticationPostProcessor(webserviceAuthenticationManager));
        appContext.getBeanFactory().addBeanPostProcessor(this.activityPostProcessor);
        ComplexTypesPostProcessor ctpp = new ComplexTypesPostProcessor(this.typeRuntimeManager, this.conversionConfigurationProvider, carClassLoader);
        appContext.getBeanFactory().addBeanPostProcessor(ctpp);
        TypeConverterFactoryPostProcessor typeConverterFactoryPostProcessor = new TypeConverterFactoryPostProcessor(this.conversionRuntimeManager, carClassLoader);
        appContext.getBeanFactory().addBeanPostProcessor(typeConverterFactoryPostProcessor);
        appContext.getBeanFactory().addBeanPostProcessor(new ResourceManagerFactoryBeanPostProcessor());

        // Bundles the product group, the CAR's data schema and the stage runtime manager for the
        // stage annotation processor added next.
        StageRegistrationSupport stageRegSupport = new StageRegistrationSupport("", getCarMetadata().getProductGroup(), this.carFile.getDataSchema(), this.stageRuntimeManager);
        StageAnnotationPostProcessor stageAnnotationPostProcessor = new StageAnnotationPostProcessor();
        stageAnnotationPostProcessor.setStageRegistrationSupport(stageRegSupport);
        appContext.getBeanFactory().addBeanPostProcessor(stageAnnotationPostProcessor);
        
        MetadataPersisterAnnotationPostProcessor metadataPersisterAnnotationPostProcessor = new MetadataPersisterAnnotationPostProcessor();
        metadataPersisterAnnotationPostProcessor.setPlatformMetadataConfigurationProvider(platformMetadataConfigurationProvider);
        appContext.getBeanFactory().addBeanPostProcessor(metadataPersisterAnnotationPostProcessor);
        // The same instance is applied as a post processor and also registered as a named
        // singleton, so beans can look it up by name too.
        appContext.getBeanFactory().registerSingleton("metadataPersisterAnnotation.PostProcessor", metadataPersisterAnnotationPostProcessor);

        WebServiceAdaptersAnnotationPostProcessor adaptersAnnotationPostProcessor = new WebServiceAdaptersAnnotationPostProcessor();
        adaptersAnnotationPostProcessor.setAdapterRuntimeManager(adapterRuntimeManager);
        // Added last, so it handles each bean only after all the post processors above have run on
        // it.
        appContext.getBeanFactory().addBeanPostProcessor(adaptersAnnotationPostProcessor);

        //Setting up execution context service bean
        ApplicationContextResourceManagerFactory resourceManagerFactory = new ApplicationContextResourceManagerFactory();
        // The factory gets the same product identity and resource managers as the remote component
        // processor above, plus the stage and adapter runtime managers, with the CAR context as
        // parent.
        resourceManagerFactory.setClassLoader(carClassLoader);
        resourceManagerFactory.setStageRuntimeManager(this.stageRuntimeManager);
        resourceManagerFactory.setAdapterRuntimeManager(this.adapterRuntimeManager);
        resourceManagerFactory.setProductSecurityManager(productSecurityManager);
        resourceManagerFactory.setProductResourceRuntimeManager(this.productResourceRuntimeManager);
        resourceManagerFactory.setPlatformMetadataConfigurationProvider(platformMetadataConfigurationProvider);
        resourceManagerFactory.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
        resourceManagerFactory.setProduct(this.carFile.getName());
        resourceManagerFactory.setProductGroup(getCarMetadata().getProductGroup());
        resourceManagerFactory.setParentApplicationContext(appContext);
        appContext.getBeanFactory().registerSingleton("_resourceManagerFactory", resourceManagerFactory);    
        // The injected context resource manager is registered under its own name next to the
        // factory built just above.
        appContext.getBeanFactory().registerSingleton("_contextResourceManagerFactory", this.applicationContextResourceManager);    
        
        // These injected services are registered as-is under fixed names; none is created per CAR
        // here, unlike the schedule manager, audit logger, cache factory and entity manager
        // further down.
        appContext.getBeanFactory().registerSingleton("CAR.MethodInvokerFactory", this.methodInvokerFactory);
        appContext.getBeanFactory().registerSingleton("Platform.ProductEventManager", this.productEventManager);
        appContext.getBeanFactory().registerSingleton("Platform.ProductSecurityManager", this.productSecurityManager);
        appContext.getBeanFactory().registerSingleton("Platform.ProductAclManager", this.productAclManager);
        appContext.getBeanFactory().registerSingleton("Platform.ProductServiceManager", this.productServiceManager);
        appContext.getBeanFactory().registerSingleton("Platform.LicenseFactory", this.licenseFactory);
        appContext.getBeanFactory().registerSingleton("Platform.PlatformInfo", this.platformRuntimeManager);
        appContext.getBeanFactory().registerSingleton("Platform.FileServerMetadataProvider", this.fileServerMetadataProvider);

        //Set up the schedule manager
        ProductScheduleManager productScheduleManager = this.productScheduleManagerFactory.create(this.carFile.getName(), appContext);
        // Unlike the injected services, this manager is created for this product from the CARFile
        // name and the context; undeployItems removes it with the same name.
        appContext.getBeanFactory().registerSingleton("Platform.ProductScheduleManager", productScheduleManager);
        appContext.getBeanFactory().registerSingleton("Platform.FileBrowser", this.productFileBrowser);
        
        appContext.getBeanFactory().registerSingleton("Platform.DataManager", dataManager);

        // Both the logger factory and the logger are looked up by the CAR metadata name, so this
        // CAR logs to an audit logger of its own name.
        AuditLogger auditLogger = this.auditLogManager.getLoggerFactory(this.getCarMetadata().getName()).getLogger(this.getCarMetadata().getName());
        appContext.getBeanFactory().registerSingleton("Platform.AuditLogger", auditLogger);
        appContext.getBeanFactory().registerSingleton("Platform.AuditQueryService", this.auditQuerySearch);

        //Also add the type and data converter services up
        //Type Manager
        appContext.getBeanFactory().registerSingleton("Platform.TypeManager", new TypeManager()
        {
            @Override
            public Class getTypeClass(String typeName) throws TypeConverterException
            {
                // The anonymous adapter reads the typeRuntimeManager field on each call instead of
                // capturing it, so it always uses the current value; all three methods only
                // delegate and pass exceptions through.
                return typeRuntimeManager.getTypeClass(typeName);
            }

            @Override
            public String getTypeName(Class typeClass) throws TypeConverterException
            {
                return typeRuntimeManager.getTypeName(typeClass);
            }

            @Override
            public String getDefaultPattern(String typeName) throws TypeConverterException
            {
                return typeRuntimeManager.getDefaultPattern(typeName);
            }
        });

        //Data Converter Factory
        appContext.getBeanFactory().registerSingleton("Platform.TypeConverterFactory", new TypeConverterFactory()
        {
            @Override
            public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException
            {
                // Same pattern as the type manager: both create overloads and canConvert forward
                // to the current conversionRuntimeManager, with options, locale and pattern passed
                // through unchanged.
                return conversionRuntimeManager.create(fromTypeClass,toTypeClass);
            }
            @Override
            public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction failureAction, Locale locale, String pattern,
                    Map<String, Serializable> options) throws TypeConverterException
            {
                return conversionRuntimeManager.create(fromTypeClass,toTypeClass,failureAction,locale,pattern,options);
            }
            @Override
            public boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException
            {
                return conversionRuntimeManager.canConvert(fromClass, toClass);
            }
        });
        appContext.getBeanFactory().registerSingleton("Platform.DataMapFactory", dataMapFactory); //DataMap factory
        
        // Unlike the anonymous adapters above, this method reference evaluates
        // conversionRuntimeManager now: a null field throws NullPointerException at this point,
        // and later calls keep using this instance even if the field is replaced.
        appContext.getBeanFactory().registerSingleton("Platform.ConversionManager",
                (ConversionManager) conversionRuntimeManager::getConversionConfiguration);

        // Same binding rule: fileServerRuntimeManager is captured here, so it must be set before
        // deployment.
        appContext.getBeanFactory().registerSingleton("Platform.URLPreprocessor",
                (URLPreprocessor) fileServerRuntimeManager::preprocessUrl);
        
        //DataSource registration
        appContext.getBeanFactory().registerSingleton("Platform.DataSourceFactory", dataSourceFactory);
        appContext.getBeanFactory().registerSingleton("Platform.UnsecureDataSourceFactory", unsecureDataSourceFactory);
        appContext.getBeanFactory().registerSingleton("Platform.ObjectMapper", this.jsonObjectMapper);
        appContext.getBeanFactory().registerSingleton("Platform.ObjectDataBeanMapper", this.jsonDataBeanObjectMapper);
        appContext.getBeanFactory().registerSingleton("Platform.ResourceConnectionProvider", this.resourceConnectionProvider);
        appContext.getBeanFactory().registerSingleton("Platform.NotificationDispatcher", notificationDispatcher);
        appContext.getBeanFactory().registerSingleton("Platform.IndexClientConfig", indexClientConfig);
        
        
        // Entity Cache Factory
        String schema = getCarMetadata().getName();
        // The schema is the CAR metadata name, so each deployed CAR gets its own cache factory and
        // entity manager keyed by it.
        EntityCacheFactory cacheFactory = entityCacheFactoryManager.create(schema); 
        appContext.getBeanFactory().registerSingleton("Platform.EntityCacheFactory", cacheFactory); 
        // The same object is registered under a second name, so a bean asking for either name
        // receives one shared instance.
        appContext.getBeanFactory().registerSingleton("Platform.LockFactory", cacheFactory); 

        // Entity Manager
        EntityManager entityManager = this.entityManagerFactory.createEntityManager(schema);
        appContext.getBeanFactory().registerSingleton("Platform.EntityManager", entityManager);
        
        //Relationship Manager
        appContext.getBeanFactory().registerSingleton("Platform.RelationshipManager", this.relationshipManager);
        appContext.getBeanFactory().registerSingleton("Platform.GraphProvider", this.graphProvider);

        // Job Executor
        appContext.getBeanFactory().registerSingleton("Platform.JobExecutor", this.productJobExecutor);
        
        //Setting Manager
        appContext.getBeanFactory().registerSingleton("Platform.SettingManager", this.settingManager);
        
        //Metadata Persister Provider
        appContext.getBeanFactory().registerSingleton("Platform.MetadataPersisterProvider", this.metadataPersisterProvider);
        
    }

    /**
     * Ordinary stages get a new definition named "Stage." plus the stage name, while component
     * stages reuse the definition already registered under their component name; both are then
     * wired to their dependencies. A stage named Foo that declares a settings class also gets a
     * prototype definition named Settings.Foo.
     */
    private void deployStages(GenericApplicationContext appContext) throws ClassNotFoundException, DeploymentException
    {
        ClassLoader classLoader = appContext.getClassLoader();
        for (DeployedStageSpecification spec : this.carFile.getStageSpecs())
        {
            AbstractBeanDefinition bd;
            if (!spec.isComponentStage())
            {
                bd = createBeanDefinition(classLoader, spec);
                // Registered into the base class's context; nothing here checks whether a
                // definition with that name already exists.
                getAppContext().registerBeanDefinition("Stage." + spec.getMetadata().getName(), bd);
            } else
            {
                // reuse existing bean definition for non-instanced stage
                bd = (AbstractBeanDefinition) getAppContext().getBeanDefinition(spec.getComponentName());
            }
            // Replaces the property values on the definition, including a reused component
            // definition; when the spec has no dependencies the value passed is null.
            bd.setPropertyValues(createPropertyValues(spec.getDependencies()));
            
            // A settings definition is added only when the stage metadata names a settings class,
            // so a null or empty name registers nothing.
            if (spec.getMetadata().getSettingsClassname() != null && spec.getMetadata().getSettingsClassname().length() > 0) {
                
                // The name is trimmed before loading, so surrounding whitespace in the metadata
                // does not reach loadClass.
                BeanDefinition sbd = createSettingsBeanDefinition(classLoader, spec.getMetadata().getSettingsClassname().trim());
                getAppContext().registerBeanDefinition("Settings." + spec.getMetadata().getName(), sbd);
            }
        }
    }

    /**
     * Each entry maps a stage property name to another bean's name. For example, {"source" ->
     * "Platform.DataSourceFactory"} sets property source to a reference that is resolved when the
     * stage bean is created. The false flag looks the bean up in this factory, not its parent. A
     * null or empty map yields null rather than an empty set.
     */
    private MutablePropertyValues createPropertyValues(Map<String, String> dependencies)
    {
        MutablePropertyValues mpv = null;
        if (dependencies != null && dependencies.size() > 0)
        {
            mpv = new MutablePropertyValues();
            for (String name : dependencies.keySet())
            {
                String ref = dependencies.get(name);
                mpv.addPropertyValue(name, new RuntimeBeanReference(ref, false));
            }
        }
        return mpv;
    }

    /**
     * Loads the stage class through the CAR loader, and a ClassNotFoundException propagates to
     * deployItems. The lifecycle hooks are chosen by interface: Initializable stages get
     * initialize as the init method and Disposable stages get dispose as the destroy method.
     */
    private AbstractBeanDefinition createBeanDefinition(ClassLoader cl, DeployedStageSpecification spec) throws ClassNotFoundException
    {
        @SuppressWarnings("rawtypes")
        Class beanClass = cl.loadClass(spec.getClassname());
        AbstractBeanDefinition bd = new RootBeanDefinition(beanClass);

        if (Initializable.class.isAssignableFrom(beanClass))
        {
            bd.setInitMethodName("initialize");
        }

        if (Disposable.class.isAssignableFrom(beanClass))
        {
            bd.setDestroyMethodName("dispose");
        }

        // Non-lazy, so Spring creates the stage singleton when the context is refreshed, and an
        // exception thrown during creation or initialize fails startup instead of first use.
        bd.setLazyInit(false);

        return bd;
    }

    /**
     * Settings beans are prototypes, so every lookup creates a new instance. Lazy init means none
     * is created at refresh, and no init or destroy method is set for them.
     */
    private BeanDefinition createSettingsBeanDefinition(ClassLoader cl, String settingsClassname) throws ClassNotFoundException
    {
        @SuppressWarnings("rawtypes")
        Class beanClass = cl.loadClass(settingsClassname);
        AbstractBeanDefinition bd = new RootBeanDefinition(beanClass);
        bd.setScope("prototype");
        bd.setLazyInit(true);

        return bd;
    }
}
