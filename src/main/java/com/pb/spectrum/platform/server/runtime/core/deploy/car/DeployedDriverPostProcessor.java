/*
 * Turns each DeployedJdbcDriver bean created in a module's Spring context into a read-only
 * DataSourceDriver and registers it with the JDBC data source configuration provider, then
 * unregisters it by name when the bean is destroyed. Placeholders in the driver jar paths are
 * resolved against system and module properties, and each path becomes a file URI that feeds the
 * driver's class loader. When no paths are given, the class loader passed to the constructor is
 * used instead. A bad path is logged and the driver skipped, so context startup goes on.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.api.datasource.DeployedJdbcDriver;
import com.pb.spectrum.common.spring.PropertyParser;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class DeployedDriverPostProcessor implements DestructionAwareBeanPostProcessor {
	private static final Log log = LogFactory.getLog(DeployedDriverPostProcessor.class);
	/**
	 * Fallback class loader, used only for drivers that declare no driver paths.
	 */
	private ClassLoader cl;
	private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider;
	private ModuleInfo moduleInfo;

	public DeployedDriverPostProcessor(ClassLoader cl, JdbcDataSourceConfigurationProvider provider, ModuleInfo moduleInfo) {
		this.cl = cl;
		jdbcDataSourceConfigurationProvider = provider;
		this.moduleInfo = moduleInfo;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if (bean instanceof DeployedJdbcDriver) {
			DeployedJdbcDriver deployedDriver = (DeployedJdbcDriver) bean;

			try {
				// convert the deployed driver to a data source driver
				DataSourceDriver dataSourceDriver = new DataSourceDriver();
				// A fresh random id on every call, so no two beans ever share an id; undeploy
				// below matches on the driver name, not on this id.
				dataSourceDriver.setId("Deployed-" + UUID.randomUUID().toString());
				dataSourceDriver.setConnectionStringTemplate(deployedDriver.getConnectionStringTemplate());
				dataSourceDriver.setJdbcDriverClassName(deployedDriver.getJdbcDriverClassName());
				dataSourceDriver.setName(deployedDriver.getName());
				dataSourceDriver.setReadOnly(true);
				dataSourceDriver.setStoredProcedureClassName(deployedDriver.getStoredProcedureClassName());

				// A null path list and an empty one both take the else branch.
				if (deployedDriver.getDriverPaths() != null && deployedDriver.getDriverPaths().size() > 0) {
					List<DataSourceDriverURL> dataSourceUrls = new ArrayList<>();

					// Resolve property placeholders in the driver paths
					// using system and module properties.
					Properties props = new Properties();
					props.putAll(System.getProperties());
					// putAll overwrites on key clashes, so a module property wins over a system
					// property of the same name when placeholders are resolved.
					props.putAll(moduleInfo.getSystemProperties());

					for (String path : deployedDriver.getDriverPaths()) {
						String convertedPath = PropertyParser.parseValue(path, props);

						File file = new File(convertedPath);
						// The first missing file stops the whole driver: the exception is caught
						// below, nothing is deployed, and later paths are never checked.
						if (!file.exists()) {
							throw new IllegalArgumentException("Specified JDBC driver file does not exist: " + file.getAbsolutePath());
						}
						DataSourceDriverURL driverUrl = new DataSourceDriverURL(file.toURI().toString());
						dataSourceUrls.add(driverUrl);
					}

					dataSourceDriver.setDriverURLs(dataSourceUrls);

					// Built from the URLs set on the line above, so these two calls must stay in
					// this order.
					dataSourceDriver.setClassLoader(dataSourceDriver.urls());
				} else {
					// We don't have any paths, so just reference the supplied class loader.
					dataSourceDriver.setClassLoader(cl);
				}

				List<DataSourceDriverParameter> params = new ArrayList<>();
				for (DeployedJdbcDriver.Parameter param : deployedDriver.getParameters()) {
					params.add(new DataSourceDriverParameter(param.getName(), param.getToken()));
				}
				dataSourceDriver.setParameters(params);

				// deploy driver
				jdbcDataSourceConfigurationProvider.deployDriver(dataSourceDriver);
			} catch (MalformedURLException | IllegalArgumentException e) {
				// Only the message is logged. The bean is still returned unchanged, and the
				// context goes on starting.
				log.error("Unable to deploy JDBC Driver " + deployedDriver.getName() + ": " + e.getMessage());
			}
		}
		return bean;
	}

	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
		// Removal is keyed by driver name rather than by the generated id used at deploy time.
		if (bean instanceof DeployedJdbcDriver) {
			DeployedJdbcDriver deployedDriver = (DeployedJdbcDriver) bean;

			// undeploy driver
			jdbcDataSourceConfigurationProvider.undeployDriver(deployedDriver.getName());
		}
	}
}
