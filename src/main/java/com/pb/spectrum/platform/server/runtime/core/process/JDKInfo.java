/*
 * Holds one JDK definition that JDKRegistry builds from properties: an executable path, an
 * architecture data model and a raw VM argument string. The registry fills it through the setters,
 * and then reads it when configuring a JavaProcess. The argument string is kept whole and split
 * only when requested.
 */
package com.pb.spectrum.platform.server.runtime.core.process;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Where alternate JDKs are defined in the jdks.properties file a new instance of this class
 * will be created to hold the JDK definition.
 */
public class JDKInfo {
	private File javaExe;
	private String archDataModel;
	private String vmArgs;

    /**
     * Called by the {@link JDKRegistry} to set the location of the Java executable.
     * @param javaExe
     */
	public void setJavaExe(String javaExe) {
		// The path is only wrapped in a File. Its existence is not checked here.
		this.javaExe = new File(javaExe);
	}

    /**
     * Called by the {@link JDKRegistry} to set the JDK architecture data model e.g. 32, 64
     * @param archDataModel
     */
	public void setArchDataModel(String archDataModel) {
		this.archDataModel = archDataModel;
	}

    /**
     * Called by the {@link JDKRegistry} to set the JDK specific VM arguments e.g. -Xss1m -Xms32M -Xmx2G
     * @param vmArgs
     */
	public void setVmArgs(String vmArgs) {
		this.vmArgs= vmArgs;
	}
	
	/**
	 * @return List of JDK specific VM arguments, or null if none have been configured.
	 */
	public List<String> getVmArgs() {
		List<String> result = null;
        if (vmArgs != null) {
        	// The split is on each single whitespace character, so repeated or leading spaces
        	// produce empty entries. For example, "-Xss1m  -Xmx2G" with two spaces gives
        	// ["-Xss1m", "", "-Xmx2G"]. The returned list cannot be modified.
        	result = Collections.unmodifiableList(Arrays.asList(vmArgs.split("\\s")));
        }
		return result;
	}

    /**
     * @return The path to the Java executable
     */
	public File getJavaExecutable(){
		return javaExe;
	}

	/**
	 * @return The architecture data model. A value of 64 indicates that the JDK supports 64-bit Java processes.
	 */
	public String getArchDataModel() {
		return archDataModel;
	}

	@Override
	public String toString() {
		// The raw argument string is printed as configured, not the split list.
		return "JDKInfo [archDataModel=" + archDataModel + ", javaExe=" + javaExe + ", vmArgs="+ vmArgs +"]";
	}

}
