/*
 * Keeps the alternate JDKs read from jdks.properties in the conf directory, and launches
 * JavaProcess instances with the chosen JDK. start must run first: it groups properties by the
 * suffix after their last dot, so that one JDKInfo per suffix collects its executable and VM
 * arguments. create selects a JDK by jdk.id, then by jdk.arch.data.model, then by the running
 * JVM's own data model, and registers the process as active. A destroy callback removes the
 * process again. stop clears the definitions and closes whatever processes are still registered.
 */
package com.pb.spectrum.platform.server.runtime.core.process;

import com.g1.cdq.util.NamedThreadFactory;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * The JDK registry is responsible for maintaining the list of alternate JDKs as
 * defined in the jdks.properties file of the conf directory. The registry is also
 * responsible for creating Java processes specified with a valid JDK
 * specification. This class requires the Spring framework to invoke its start
 * and stop methods. The start method is responsible for reading the
 * jdks.properties file and constructing the list of JDK definitions. The stop
 * method releases the list and closes any existing Java processes.
 */
@ManagedResource(objectName="com.pb.spectrum.platform.runtime:manager=JDKRegistry", description="JDK Registry")
public class JDKRegistry {
	public static final String JDK_ID_KEY = "jdk.id"; // Reference a JDK by id.
	private static final String JDK_ARCH_DATA_MODEL = "jdk.arch.data.model"; // Reference a JDK by architecture data model.
	private static final String JDK_JAVA_EXE = "jdk.java.exe"; // Parameter used when starting JDK defined in jdks.properties
	private static final String JDK_VM_ARGS = "jdk.vm.args"; // Parameter used when starting JDK defined in jdks.properties
	private static final String JAVA_PROCESS_NAME = "JavaProcess"; 
	/**
	 * The default id is "64" or "32", taken from the JVM running this code. It is computed once,
	 * when the class loads.
	 */
	private static final String JDK_ID_DEFAULT = JDKRegistry.readArchDataModel(); // Default JDK id.
	private static final String JDKS_PROPERTIES_FILENAME = "/jdks.properties";
	private static final Log log = LogFactory.getLog(JDKRegistry.class);
	private static final java.util.Properties DEFAULT_JDK_PROPERTIES = new java.util.Properties();
	static {
		// These properties are used when a caller passes none, and they select the JDK whose
		// suffix matches the running JVM's data model.
		DEFAULT_JDK_PROPERTIES.setProperty(JDK_ID_KEY, JDK_ID_DEFAULT);
	}
	/**
	 * Processes are added in create and removed by their destroy callback, so the set is
	 * synchronized to allow both without extra locking.
	 */
	private Collection<JavaProcess> activeProcesses = Collections
			.synchronizedSet(new HashSet<JavaProcess>());
	/**
	 * Keys are property-name suffixes such as "64". The same suffix is stored as the JDK's arch
	 * data model, so a jdk.id lookup and an arch lookup match the same strings.
	 */
	private Map<String, JDKInfo> jdks = new HashMap<String, JDKInfo>();
	/**
	 * All processes share one cached pool, whose threads are named through the thread factory.
	 */
	private Executor executor = Executors.newCachedThreadPool(new NamedThreadFactory(JAVA_PROCESS_NAME));

	/**
	 * Called by Spring to initialize the JDK registry. The method reads the
	 * jdks.properties file from the conf directory.
	 */
	public void start() throws Exception {
		try {
			Properties jdksProperties = loadJdkProperties();
			for (Object objName : jdksProperties.keySet()) {
				String propertyName = (String) objName;
				String value = jdksProperties.getProperty(propertyName);
				// For example, "jdk.java.exe.64" and "jdk.vm.args.64" both map to key "64" and
				// fill the same JDKInfo.
				String key = parseKey(propertyName);
				JDKInfo jdkInfo = jdks.get(key);
				// The entry is created before the property name is checked, so an unrecognized
				// property still leaves a JDKInfo with no executable.
				if (jdkInfo == null) {
					jdkInfo = new JDKInfo();
					jdkInfo.setArchDataModel(key);
					jdks.put(key, jdkInfo);
				}
				if (propertyName.startsWith(JDK_JAVA_EXE)) {
					jdkInfo.setJavaExe(value);
				} else if (propertyName.startsWith(JDK_VM_ARGS)) {
					jdkInfo.setVmArgs(value);
				} else {
					log.error("Unrecognized property in jdks.properties: "
							+ propertyName + "=" + value);
				}
			}
		} catch (FileNotFoundException fnfe) {
			log.info("No alternate JDKs defined");
		}
	}

	/**
	 * Called by Spring to destroy the JDK registry. The method closes any
	 * active JavaProcess objects and removes the list of alternate JDKs.
	 */
	public void stop() {
		jdks.clear();
		for (JavaProcess activeProcess : activeProcesses) {
			try {
				activeProcess.close();
			} catch (JavaProcessException jpe) {
				log.warn("Error stopping process", jpe);
			}
		}
	}

	/**
	 * Returns the list of JDKs defined in jdks.properties.
	 */
	@ManagedAttribute(description="List of JDKs")
	public Collection<JDKInfo> getJDKs() {
		// This is a read-only view of the live map, so it reflects later changes, including the
		// clear in stop.
		return Collections.unmodifiableCollection(jdks.values());
	}
	
	/**
	 * Creates a new JavaProcess to execute the specified class name using the JDK
	 * selected by the given properties, or the default JDK if none are given.
	 * @param name
	 * @param className
	 * @param jdkProperties
	 * @return the created process
	 * @throws JavaProcessException
	 */
	public JavaProcess create(String name, String className, java.util.Properties jdkProperties) throws JavaProcessException {
		// The process is created before the JDK is resolved. If findJDK throws, the process is
		// never added to activeProcesses.
		final JavaProcess javaProcess = new JavaProcess(name, className, executor);
		if (jdkProperties == null) {
			jdkProperties = DEFAULT_JDK_PROPERTIES;
		}
		JDKInfo info = findJDK(jdkProperties);
		// When no JDK resolves, for example when no entry exists for the default id, the
		// executable and VM arguments are left unset on the process.
		File javaExecutableFile = info != null ? info.getJavaExecutable() : null;
		String javaExecutable = javaExecutableFile != null ? javaExecutableFile.getAbsolutePath() : null;
		if (javaExecutable != null) {
			if(log.isDebugEnabled()){
				log.debug("Java Executable: "+javaExecutable);
			}
			javaProcess.setJavaExecutable(javaExecutable);
		}
		List args = info != null ? info.getVmArgs() : null;
		if (args != null) {
			for(Object arg : args){
				javaProcess.addVmArg((String)arg);
			}
		}
		// Removing the process on destroy keeps activeProcesses limited to live processes, which
		// are the ones stop will close.
		final JavaProcessCallback callback = new JavaProcessCallback(){
			@Override
			public void onProcessDestroy(JavaProcess javaProcess)
					throws JavaProcessException {
				activeProcesses.remove(javaProcess);		
			}
		};
		javaProcess.addCallback(callback);
		activeProcesses.add(javaProcess);
		return javaProcess;
	}

	private JDKInfo findJDK(Properties jdkProperties) throws JavaProcessException {
		// An explicit id takes precedence. An id with no matching entry fails, and the lookup does
		// not fall back to arch or default.
		String jdkId = jdkProperties.getProperty(JDK_ID_KEY);
		if (jdkId != null) {
			JDKInfo info = jdks.get(jdkId);
			if (info == null) {
				throw new JavaProcessException(
						"Unable to locate JDK for id: " + jdkId);
			}
			log.debug("Resolved to JDK: " + info);
			return info;
		}
		String archDataModel = jdkProperties.getProperty(JDK_ARCH_DATA_MODEL);
		if (archDataModel != null) {
			// The first entry in map iteration order with a matching model wins. getArchDataModel
			// is never null here, because every entry gets its suffix as its model at creation.
			Collection<JDKInfo> infos = jdks.values();
			for (JDKInfo info : infos) {
				if (info.getArchDataModel().equals(archDataModel)) {
					if (log.isDebugEnabled()) {
						log.debug("Resolved to JDK: " + info);
					}
					return info;
				}
			}
			throw new JavaProcessException(
					"Unable to locate valid JDK for arch data model: "
							+ archDataModel);
		}
		log.debug("Resolving to default JDK");
		// This may return null, which create treats as using the process's own defaults.
		return jdks.get(JDK_ID_DEFAULT);
	}
	
	private Properties loadJdkProperties() throws IOException{
		InputStream inputStream = null;
		try{
			// The file path is CONF_DIR followed by "/jdks.properties". A missing file raises
			// FileNotFoundException, which start handles.
			File jdksFile = new File(CommonSystemUtils.CONF_DIR+JDKS_PROPERTIES_FILENAME);
			java.util.Properties jdks = new java.util.Properties();
			inputStream = new FileInputStream(jdksFile);
			jdks.load(inputStream);
			return jdks;
		}finally{
			// The stream is closed in finally even if load fails. A close error would then replace
			// the original exception.
			if (inputStream != null){
				inputStream.close();
			}
		}
		
	}

	/**
	 * Returns the text after the last dot, for example "jdk.vm.args.32" gives "32". A name without
	 * a dot is returned unchanged.
	 */
	private static String parseKey(String propertyName) {
		String retValue = propertyName;
		int offset = propertyName.lastIndexOf('.');
		if (offset != -1) {
			retValue = propertyName.substring(offset + 1);
		}
		return retValue;
	}

	private static String readArchDataModel() {
		try {
			// Integer.getInteger returns 0 when the property is absent or not an integer, which
			// triggers the VM-name fallback.
			int bits = Integer.getInteger("sun.arch.data.model", 0);
			if (bits == 0) {
				String vmName = System.getProperty("java.vm.name");
				// If the VM name contains "64", for example "OpenJDK 64-Bit Server VM", the result
				// is "64". Otherwise it is "32".
				return vmName.toLowerCase().contains("64") ? "64" : "32";
			} else {
				// Any nonzero value other than 64 is reported as "32".
				return bits == 64 ? "64" : "32";
			}
		} catch (Throwable t) {
			// Any failure, such as a null VM name, falls back to "32".
			return "32";
		}
	}

}
