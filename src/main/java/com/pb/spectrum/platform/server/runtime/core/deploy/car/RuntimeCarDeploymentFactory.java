/*
 * Builds a RuntimeCarDeployment for a CAR module URL after verifying the archive, and hands it
 * every platform service it needs. The services are injected once into this factory through its
 * setters. The same instances are then passed to every deployment it creates, so all deployed
 * modules share them. Only the file server metadata provider and the file server post-processor
 * are built fresh for each deployment, and both wrap the one shared file server configuration
 * provider. A setter that is never called leaves its field null, and that null is passed on to
 * every deployment unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.license.LicenseFactory;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.security.web.WebAuthenticationManager;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.fileserver.FileBrowser;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.metadata.MetadataPersisterProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.persistence.EntityManagerFactory;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.audit.core.AuditLogManager;
import com.pb.spectrum.platform.server.common.cache.EntityCacheFactoryManager;
import com.pb.spectrum.platform.server.common.deploy.car.AppContextScanner;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeploymentFactory;
import com.pb.spectrum.platform.server.common.deploy.car.aspects.AOPFileGenerator;
import com.pb.spectrum.platform.server.config.api.convert.ConversionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.PooledMethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.impl.FileServerMetadataProviderImpl;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.protocol.StreamProtocolHandlerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.net.URL;
import java.util.List;

/**
 * Holds no state beyond the injected collaborators; createDeployment reads these fields but never
 * reassigns them, so one factory can serve any number of deployments.
 */
public class RuntimeCarDeploymentFactory implements CarDeploymentFactory {
  /**
   * Set through setAspectGenerator rather than a setter named after the field.
   */
  private AOPFileGenerator aOPFileGenerator;
  private PooledMethodInvokerFactory methodInvokerFactory;
  private StageRuntimeManager stageRuntimeManager;
  private RESTAdapterRuntimeManager adapterRuntimeManager;
  private ConversionRuntimeManager conversionRuntimeManager;

  private ConversionConfigurationProvider conversionConfigurationProvider;
  private TypeRuntimeManager typeRuntimeManager;
  private DataMapFactory dataMapFactory;
  private RemoteComponentAspect remoteComponentAspect;
  private ProductResourceRuntimeManager productResourceRuntimeManager;
  /**
   * Null unless the deprecated setter below is called.
   */
  private ProductResourceConfigurationProvider productResourceConfigurationProvider;
  private PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider;
  private ProductEventManager productEventManager;
  private ProductSecurityManager productSecurityManager;
  private ProductAclManager productAclManager;
  private ProductServiceManager productServiceManager;
  private ProductScheduleManagerFactory productScheduleManagerFactory;
  private FileBrowser productFileBrowser;

  private EntityCacheFactoryManager entityCacheFactoryManager;
  private EntityManagerFactory entityManagerFactory;
  private RelationshipManager relationshipManager;

  /**
   * Set through setStreamProtocolHandlerPostProcessor, whose name differs from this field.
   */
  private StreamProtocolHandlerPostProcessor protocolPostProcessor;
  private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider;

  private LicenseFactory licenseFactory;

  private PlatformRuntimeManager platformRuntimeManager;

  private FileServerRuntimeManager fileServerRuntimeManager;

  private DataSourceFactory dataSourceFactory;

  /**
   * Never forwarded as is; createDeployment wraps it in a new FileServerMetadataProviderImpl and a
   * new FileServerPostProcessor for each deployment.
   */
  private FileServerConfigurationProvider fileServerConfigurationProvider;

  private AuditLogManager auditLogManager;
  private AuditQuerySearch auditQuerySearch;

  private ProductJobExecutor productJobExecutor;

  private DataManager dataManager;

  private ApplicationContextResourceManager applicationContextResourceManager;

  /**
   * Two separate mappers are kept and forwarded side by side; neither one stands in for the other
   * when it is unset.
   */
  private ObjectMapper jsonObjectMapper;
  private ObjectMapper jsonDataBeanObjectMapper;

  private WebAuthenticationManager webserviceAuthenticationManager;
  private ResourceConnectionProvider resourceConnectionProvider;
  private NotificationDispatcher notificationDispatcher;
  private IndexClientConfig indexClientConfig;
  private GraphProvider graphProvider;
  private SettingManager settingManager;
  private MetadataPersisterProvider metadataPersisterProvider;

  /**
   * Held as the exact reference the setter received, and handed to each deployment in the same
   * form.
   */
  private List<AppContextScanner> appContextScanners;

  public void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
    this.productJobExecutor = productJobExecutor;
  }

  public void setAspectGenerator(AOPFileGenerator ag) {
    // Checked only when the JVM runs with assertions enabled; otherwise a null generator is stored
    // and forwarded without complaint.
    assert(ag != null);
    this.aOPFileGenerator = ag;
  }

  public void setMethodInvokerFactory(PooledMethodInvokerFactory methodInvokerFactory) {
    this.methodInvokerFactory = methodInvokerFactory;
  }

  public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
    this.stageRuntimeManager = stageRuntimeManager;
  }

  public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
    this.adapterRuntimeManager = adapterRuntimeManager;
  }

  public void setTypeRuntimeManager(TypeRuntimeManager runtimeManager) {
    this.typeRuntimeManager = runtimeManager;
  }

  public void setConversionRuntimeManager(ConversionRuntimeManager conversionRuntimeManager) {
    this.conversionRuntimeManager = conversionRuntimeManager;
  }
  
  public void setConversionConfigurationProvider(ConversionConfigurationProvider conversionConfigurationProvider) {
    this.conversionConfigurationProvider = conversionConfigurationProvider;
  }

  public void setDataMapFactory(DataMapFactory dataMapFactory) {
    this.dataMapFactory = dataMapFactory;
  }

  public void setRemoteComponentAspect(RemoteComponentAspect aspect) {
    this.remoteComponentAspect = aspect;
  }

  public void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager) {
    this.productResourceRuntimeManager = productResourceRuntimeManager;
  }

  public void setPlatformMetadataConfigurationProvider(PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider) {
    this.platformMetadataConfigurationProvider = platformMetadataConfigurationProvider;
  }

  public void setProductEventManager(ProductEventManager eventMgr) {
    this.productEventManager = eventMgr;
  }

  public void setProductSecurityManager(ProductSecurityManager securityMgr) {
    this.productSecurityManager = securityMgr;
  }

  public void setProductAclManager(ProductAclManager aclMgr) {
    this.productAclManager = aclMgr;
  }

  public void setProductServiceManager(ProductServiceManager productServiceManager) {
    this.productServiceManager = productServiceManager;
  }

  public void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory) {
    this.productScheduleManagerFactory = productScheduleManagerFactory;
  }

  public void setProductFileBrowser(FileBrowser fileBrowser) {
    this.productFileBrowser = fileBrowser;
  }


  public void setEntityCacheFactoryManager(EntityCacheFactoryManager entityCacheFactoryManager) {
    this.entityCacheFactoryManager = entityCacheFactoryManager;
  }

  public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
    this.entityManagerFactory = entityManagerFactory;
  }

  public void setRelationshipManager(RelationshipManager relationshipManager) {
    this.relationshipManager = relationshipManager;
  }

  public void setFileServerRuntimeManager(FileServerRuntimeManager mgr) {
    this.fileServerRuntimeManager = mgr;
  }
  
  public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }
  
  public void setFileServerConfigurationProvider(FileServerConfigurationProvider provider) {
    this.fileServerConfigurationProvider = provider;
  }

  public void setStreamProtocolHandlerPostProcessor(StreamProtocolHandlerPostProcessor pp) {
    this.protocolPostProcessor = pp;
  }

  public void setJdbcDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider provider) {
    this.jdbcDataSourceConfigurationProvider = provider;
  }

  public void setLicenseFactory(LicenseFactory factory) {
    this.licenseFactory = factory;
  }
  
  public void setPlatformRuntimeManager(PlatformRuntimeManager mgr) {
    this.platformRuntimeManager = mgr;
  }

  public void setAuditLogManager(AuditLogManager mgr) {
    this.auditLogManager = mgr;
  }

  public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch) {
    this.auditQuerySearch = auditQuerySearch;
  }

  public void setDataManager(DataManager dataManager) {
    this.dataManager = dataManager;
  }

  /**
   * @param applicationContextResourceManager the applicationContextResourceManager to set
   */
  public void setApplicationContextResourceManager(ApplicationContextResourceManager applicationContextResourceManager) {
    this.applicationContextResourceManager = applicationContextResourceManager;
  }
  
  public void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
    this.jsonObjectMapper = jsonObjectMapper;
  }
  
  public void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
    this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
  }

  public void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
    this.resourceConnectionProvider = resourceConnectionProvider;
  }
  public void setWebserviceAuthenticationManager(WebAuthenticationManager mgr) {
    this.webserviceAuthenticationManager = mgr;
  }

  public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher) {
    this.notificationDispatcher = notificationDispatcher;
  }

  public void setAppContextScanners(List<AppContextScanner> appContextScanners) {
    // Stored as given and not copied here, so later changes by the caller show up in deployments
    // created afterwards.
    this.appContextScanners = appContextScanners;
  }

  public void setIndexClientConfig(IndexClientConfig clientConfig) {
    this.indexClientConfig = clientConfig;
  }

  /**
   * Deprecated, yet createDeployment still forwards whatever this sets to every new deployment.
   */
  @Deprecated
  public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider productResourceConfigurationProvider) {
    this.productResourceConfigurationProvider = productResourceConfigurationProvider;
  }

  public void setGraphProvider(GraphProvider graphProvider) {
    this.graphProvider = graphProvider;
  }

  public void setSettingManager(SettingManager settingManager) {
    this.settingManager = settingManager;
  }

  public void setMetadataPersisterProvider(MetadataPersisterProvider metadataPersisterProvider) {
    this.metadataPersisterProvider = metadataPersisterProvider;
  }

  /**
   * Verifies the CAR and creates a deployment for it
   * @return the newly created deployment
   */
  @Override
  public CarDeployment createDeployment(URL url, ModuleInfo moduleInfo) throws DeploymentException {
    // Runs before the deployment object exists, so if verification throws, nothing has been built
    // yet.
    CARVerifier.verify(url);

    // Ties the deployment to this module's info and archive URL; every later step only injects
    // collaborators.
    RuntimeCarDeployment deployment = new RuntimeCarDeployment(moduleInfo, url);
    // Each call hands over the shared field value as it is; a field never set on this factory
    // arrives as null.
    deployment.setMethodInvokerFactory(methodInvokerFactory);
    deployment.setStageRuntimeManager(stageRuntimeManager);
    deployment.setAdapterRuntimeManager(adapterRuntimeManager);
    deployment.setTypeRuntimeManager(typeRuntimeManager);
    deployment.setConversionRuntimeManager(conversionRuntimeManager);
    deployment.setConversionConfigurationProvider(conversionConfigurationProvider);
    deployment.setDataMapFactory(dataMapFactory);
    deployment.setAspectGenerator(aOPFileGenerator);
    deployment.setRemoteComponentAspect(remoteComponentAspect);
    deployment.setProductResourceRuntimeManager(productResourceRuntimeManager);
    deployment.setProductEventManager(productEventManager);
    deployment.setProductSecurityManager(productSecurityManager);
    deployment.setProductAclManager(productAclManager);
    deployment.setProductServiceManager(productServiceManager);
    deployment.setProductScheduleManagerFactory(productScheduleManagerFactory);
    deployment.setEntityCacheFactoryManager(entityCacheFactoryManager);
    deployment.setEntityManagerFactory(entityManagerFactory);
    deployment.setRelationshipManager(relationshipManager);

    // A new provider for each deployment, each wrapping the same shared configuration provider.
    deployment.setFileServerMetadataProvider(new FileServerMetadataProviderImpl(fileServerConfigurationProvider));
    deployment.setFileServerRuntimeManager(fileServerRuntimeManager);
    deployment.setDataSourceFactory(dataSourceFactory);
    // Likewise, a fresh post-processor is made on each call, so no two deployments share one
    // instance.
    deployment.setFileServerPostProcessor(new FileServerPostProcessor(fileServerConfigurationProvider));
    deployment.setStreamProtocolHandlerPostProcessor(protocolPostProcessor);
    deployment.setJdbcDataSourceConfigurationProvider(jdbcDataSourceConfigurationProvider);

    deployment.setLicenseFactory(licenseFactory);
    deployment.setPlatformRuntimeManager(platformRuntimeManager);
    deployment.setAuditLogManager(auditLogManager);
    deployment.setAuditQuerySearch(auditQuerySearch);

    deployment.setProductJobExecutor(productJobExecutor);
    deployment.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
    deployment.setPlatformMetadataConfigurationProvider(platformMetadataConfigurationProvider);
    deployment.setProductFileBrowser(productFileBrowser);
    deployment.setDataManager(dataManager);

    deployment.setApplicationContextResourceManager(applicationContextResourceManager);
    
    deployment.setJsonObjectMapper(jsonObjectMapper);
    deployment.setJsonDataBeanObjectMapper(jsonDataBeanObjectMapper);
    deployment.setWebserviceAuthenticationManager(webserviceAuthenticationManager);
    deployment.setResourceConnectionProvider(resourceConnectionProvider);

    deployment.setNotificationDispatcher(notificationDispatcher);
    deployment.setIndexClientConfig(indexClientConfig);
    deployment.setAppContextScanners(appContextScanners);

    deployment.setGraphProvider(graphProvider);
    deployment.setSettingManager(settingManager);
    deployment.setMetadataPersisterProvider(metadataPersisterProvider);

    return deployment;
  }

}
