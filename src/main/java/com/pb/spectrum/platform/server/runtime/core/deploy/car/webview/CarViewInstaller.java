/*
 * Deployment installer for car deployments that contain a CAR-INF/views directory. On install it
 * reads webview.json from that directory into a WebViewRegistration named after the car and
 * registers it, then walks every file under views and registers each file's text as a
 * CarViewResource; uninstall removes the car's resources and the registration. Both directions
 * first look for the directory through the deployment URL's file path, and an IOException is only
 * logged. The object mapper and the configuration provider must be set before either method runs.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.webview;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the views defined in a car file and registers those views with the
 * view configuration provider.
 * 
 */
public class CarViewInstaller implements Installer {
	private static final Logger logger = LoggerFactory
			.getLogger(CarViewInstaller.class);

	public static final String WEBVIEW_JSON = "webview.json";

	/**
	 * Server name stamped on every CarViewResource built here.
	 */
	public static final String LOCAL_SERVER_NAME = "localhost";

	private WebViewConfigurationProvider webViewConfigurationProvider;

	private ObjectMapper objectMapper;

	public void setWebViewConfigurationProvider(
			WebViewConfigurationProvider webViewConfigurationProvider) {
		this.webViewConfigurationProvider = webViewConfigurationProvider;
	}

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	/**
	 * @param objectToInstall
	 *            The object offered for installation.
	 * @return True if the object is a {@link RuntimeCarDeployment}.
	 */
	public boolean accepts(Object objectToInstall) {
		return objectToInstall instanceof RuntimeCarDeployment;
	}

	/**
	 * Load the web view from the webview.json file
	 * 
	 * @param carDeployment
	 *            The {@link RuntimeCarDeployment} instance containing the view
	 *            resources.
	 * 
	 * @throws DeploymentException
	 */
	public void install(Object carDeployment) throws DeploymentException {
		try {
			RuntimeCarDeployment runtimeCarDeployment = (RuntimeCarDeployment) carDeployment;
			// A car without a views directory is skipped entirely, so nothing is read or
			// registered for it.
			if (containsViewInfo(runtimeCarDeployment.getUrl())) {
				WebViewRegistration webViewRegistration = loadWebView(
						runtimeCarDeployment.getName(),
						runtimeCarDeployment.getUrl());
				// webview.json is optional; without it only the individual view resources are
				// registered.
				if (webViewRegistration != null) {
					webViewConfigurationProvider
							.registerWebView(webViewRegistration);
				}

				Set<CarViewResource> carViewResources = loadCarViewResources(
						runtimeCarDeployment.getProductGroup(),
						runtimeCarDeployment.getName(),
						runtimeCarDeployment.getUrl());
				webViewConfigurationProvider
						.registerCarViewResources(carViewResources);
			}
		} catch (IOException e) {
			// The IOException is logged rather than rethrown as a DeploymentException, so the car
			// deployment carries on without its views.
			logger.error(
					"Unable to deploy car view: "
							+ ((RuntimeCarDeployment) carDeployment).getName(),
					e);
		}
	}

	/**
	 * Uninstall the view from the car file.
	 * 
	 * @param carDeployment
	 *            The {@link RuntimeCarDeployment} instance containing the view
	 *            resources.
	 * @throws DeploymentException
	 */
	public void uninstall(Object carDeployment) throws DeploymentException {
		try {
			RuntimeCarDeployment existingCarDeployment = (RuntimeCarDeployment) carDeployment;
			if (containsViewInfo(existingCarDeployment.getUrl())) {
				WebViewRegistration webViewRegistration = loadWebView(
						existingCarDeployment.getName(),
						existingCarDeployment.getUrl());
				// Resources are removed by the car name, which is the product name loadFiles
				// stamped on them at install.
				webViewConfigurationProvider
						.unregisterCarViewResourcesByProduct(existingCarDeployment
								.getName());
				if (webViewRegistration != null) {
					webViewConfigurationProvider
							.unregisterWebView(webViewRegistration.getName());
				}
			}
		} catch (IOException e) {
			logger.error(
					"Unable to undeploy car view: "
							+ ((RuntimeCarDeployment) carDeployment).getName(),
					e);
		}
	}

	/**
	 * Canonicalizes the URL's file path and appends a slash when it lacks one, so CAR-INF/views/
	 * is resolved correctly whether or not the URL ends in a separator.
	 */
	private boolean containsViewInfo(URL url) throws IOException {
		File carFileViewDirectory = new File(url.getFile());
		String carFileViewPath = carFileViewDirectory.getCanonicalPath();
		if (!carFileViewPath.endsWith("/")) {
			carFileViewPath += "/";
		}

		File carFileViews = new File(carFileViewPath + "CAR-INF/views/");
		return carFileViews.exists();
	}

	private WebViewRegistration loadWebView(String productName, URL url)
			throws IOException {
		InputStream metadataStream = null;
		try {
			// Like containsViewInfo, this resolves the views directory under url.getFile()
			// whether or not the URL path ends in a slash.
			File webViewFile = new File(url.getFile(), "CAR-INF/views/" + WEBVIEW_JSON);
			if (!webViewFile.exists()) {
				return null;
			}
			metadataStream = new FileInputStream(webViewFile);
			WebViewRegistration registration = objectMapper.readValue(
					metadataStream, WebViewRegistration.class);
			// The car name replaces whatever name the JSON held; uninstall later unregisters by
			// this name.
			registration.setName(productName);
			return registration;
		} finally {
			if (metadataStream != null) {
				metadataStream.close();
			}
		}
	}

	private Set<CarViewResource> loadCarViewResources(String productGroup,
			String productName, URL url) throws IOException {
		File webViewDirectory = new File(url.getFile(), "CAR-INF/views/");
		if (!webViewDirectory.exists()) {
			return null;
		}

		// use default product group if the product group isn't over-ridden in the car file.
		productGroup = productGroup != null ? productGroup : "Other Services";
		return loadFiles(productGroup, productName, webViewDirectory, webViewDirectory);
	}

	/**
	 * Recursively collects every regular file under dir, keeping root fixed so each path is
	 * relative to the views directory. For root /car/CAR-INF/views and file
	 * /car/CAR-INF/views/js/app.js the path is /js/app.js, with any backslashes turned into
	 * forward slashes. A directory whose listFiles returns null contributes nothing.
	 */
	private Set<CarViewResource> loadFiles(String productGroup, String productName, File root, File dir) throws IOException {
		assert (dir != null) : "dir cannot be null";
		Set<CarViewResource> carViewResources = new HashSet<CarViewResource>();

		File[] files = dir.listFiles();
		if (files == null) {
			return Collections.emptySet();
		}

		for (File f : files) {
			if (!f.isDirectory()) {
				String path = f.getCanonicalPath().substring(root.getCanonicalPath().length()).replace('\\', '/');
				String contents = readResource(f);
				CarViewResource resource =
						new CarViewResource(productName, productGroup,
								LOCAL_SERVER_NAME,
								path,
								contents);
				logger.debug("Adding resource: {}", resource);
				carViewResources.add(resource);
			} else {
				Set<CarViewResource> subResources = loadFiles(productGroup, productName, root, f);
				carViewResources.addAll(subResources);
			}
		}

		return carViewResources;
	}

	/**
	 * Files whose names end in .json, in any case, are decoded as UTF-8, and all others through
	 * FileReader with the platform default charset. The whole file comes back as one string, and
	 * the reader is closed quietly even when reading fails.
	 */
	private String readResource(File file) throws IOException {
		final String JSON_EXTENSION = ".json";
		final String UTF_8 = "UTF-8";
		Reader reader = null;
		try {
			if (file.getName().toLowerCase().endsWith(JSON_EXTENSION)) {
				reader = new InputStreamReader(new FileInputStream(file), UTF_8);
			} else {
				reader = new FileReader(file);
			}
			Writer writer = new StringWriter();
			IOUtils.copy(reader, writer);
			return writer.toString();
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}
}
