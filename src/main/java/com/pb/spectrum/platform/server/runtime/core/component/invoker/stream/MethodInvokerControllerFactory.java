/*
 * Starts a separate JVM for one remote component and returns an RMI handle to the controller
 * running inside it. create builds an Environment by layering system properties, module
 * configuration files and per-module files (java.properties, env.properties, java.vmargs,
 * jdk.properties). It then puts the platform classes the child needs on a classpath, together with
 * the module's lib and types directories, and configures a JavaProcess whose main class is
 * MethodInvokerControllerImpl. It starts that process and polls the shared RMI registry until the
 * child binds itself under a unique id. The controller found this way is registered with the
 * performance monitor. Any failure along the way is wrapped in MethodInvokerSetupException.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.cdq.util.VariableSubstitution;
import com.g1.dcg.component.Initializable;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.mbean.PerformanceMonitorManager;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.common.spring.PropertyParser;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.logging.LogbackFilter;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.Environment;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerSetupException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.TimeoutException;
import com.pb.spectrum.platform.server.runtime.core.process.JDKRegistry;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcess;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessCallback;
import com.pb.spectrum.platform.server.runtime.core.rmi.RMIRegistryManager;
import com.pb.spectrum.platform.server.runtime.core.util.ClassPath;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.objectweb.asm.Type;

public class MethodInvokerControllerFactory {
        
    private static final String JDK_PROPERTIES_FILENAME = "jdk.properties";
    private static final String JAVA_SECURITY_POLICY = "java.security.policy";
    private static final String VMARGS_FILE = "java.vmargs";
    /**
     * Each attempt is followed by a 500 ms sleep, so 240 attempts × 0.5 s gives about 120 s of
     * waiting, plus the time the lookups themselves take.
     */
    private static final int MAX_ATTEMPTS = 4 * 60; // 2 minutes threshold
    private static final String RESOURCE_NAME = "resource.name";
    private static final String RESOURCE_NAME_DEFAULT = "";
    /**
     * This key is read from the module's java.properties; only a value parsed as true
     * (case-insensitive) keeps the types directory off the classpath.
     */
    private static final String TYPE_CLASSPATH_PROPERTY = "spectrum.classpath.excludeTypes";
    
    private static final Log log = LogFactory.getLog(MethodInvokerControllerFactory.class);

    public static final String LOGBACK_CONFIGURATION_FILE = "logback.configurationFile";
    
    private JDKRegistry jdkRegistry;
    private JavaProcessCallback callback;
    private RMIRegistryManager registryManager;

    /**
     * The callback is attached to every process this factory starts, and registryManager's port is
     * used both as the child's third argument and for the lookup in waitForController.
     */
    public MethodInvokerControllerFactory(JavaProcessCallback callback, RMIRegistryManager registryManager, JDKRegistry jdkRegistry) {
        this.registryManager = registryManager;
        this.callback = callback;
        this.jdkRegistry = jdkRegistry;        
    }
    
    public MethodInvokerController create(RemoteBeanMetadata remoteBeanMetadata, ModuleInfo moduleInfo,
                                        Properties userData) throws MethodInvokerSetupException {

        try {
            // Find the Directory being needed for this Module
            File moduleDir = null;
            // With no module, moduleDir stays null, and new File(null, name) resolves against the
            // current directory, so module files such as lib, java.vmargs and jdk.properties are
            // looked up there instead.
            if (remoteBeanMetadata.getModule() != null) {
                moduleDir = new File(moduleInfo.getModulePath(), remoteBeanMetadata.getModule().trim());
            }

            // Create Component Environment (Variables, working directory, etc)
            Environment env = createEnvironment(moduleInfo, moduleDir, userData);

            // Create the VMARGS
            List<String> vmargs = createVMArgs(moduleDir, env);

            // check if there is JDK properties file for the component or for the module
            Properties jdkProperties = getJdkProperties(remoteBeanMetadata.getName(), moduleDir);
            
            // The UID makes the id distinct each time the same component is launched; the same
            // string names the process, is the child's first argument and is the registry key that
            // waitForController polls for.
            String remoteComponentId = remoteBeanMetadata.getName() + new UID();
            // Create JavaProcess
            JavaProcess javaProcess = jdkRegistry.create(remoteComponentId, MethodInvokerControllerImpl.class.getName(), jdkProperties);
            javaProcess.setWorkingDirectory(new File(env.getWorkingDirectory()));
            for (String vmarg : vmargs) {
                javaProcess.addVmArg(vmarg);
            }

            // Create java classpath
            ClassPath classPath = env.getClassPath();
            // These platform, logging, bytecode, date and API classes must be reachable in the
            // child JVM; the three slf4j and logback entries are added by class name instead of by
            // Class.
            classPath.add(Monitor.class);
            classPath.add(MethodInvokerControllerImpl.class);
            classPath.add(LogbackFilter.class);
            classPath.add(Type.class);
            classPath.add(ConcurrentMap.class);
            classPath.add(Initializable.class);
            classPath.add(Date.class);
            classPath.add(LocalDate.class);
            classPath.add(Option.class);
            classPath.add(JavaProcess.class);
            classPath.add(LogFactory.class); // Apache Common Logging
            classPath.add(Log.class);
            classPath.add(ThrowableUtil.class);

            classPath.add ("org.slf4j.impl.StaticLoggerBinder");
            classPath.add ("org.slf4j.LoggerFactory");
            classPath.add ("ch.qos.logback.core.Appender");

            // The component class itself is added so the child can load it by the name passed as
            // the second argument.
            classPath.add(remoteBeanMetadata.getBeanClass());

            File file = new File(moduleDir, "lib");
            if (file.exists()) {
                classPath.addDirectoryWildcard(file);
            }

            // Add the Types Directory
            if (!excludeTypesClasspath(moduleDir)) {
                File typesDir = new File(RuntimeSystemUtils.TYPES_DIR);
                if (typesDir.exists()) {
                    classPath.addDirectoryWildcard(typesDir);
                }
            }

            javaProcess.setClassPath(classPath);

            // Set the properties from the environment
            Properties props = env.getProperties();
            @SuppressWarnings("rawtypes")
			Enumeration enumKeys = props.propertyNames();
            while (enumKeys.hasMoreElements()) {
                String key = (String) enumKeys.nextElement();
                String value = props.getProperty(key);
                javaProcess.addProperty(key, value);
            }

            javaProcess.addProperty(JAVA_SECURITY_POLICY, CommonSystemUtils.CONF_DIR + "/activation.policy");

            // Add the resource name
            javaProcess.addProperty(RESOURCE_NAME, userData.getProperty(RESOURCE_NAME, RESOURCE_NAME_DEFAULT));

            javaProcess.addProperty(LOGBACK_CONFIGURATION_FILE, RuntimeSystemUtils.CONF_DIR + "/logback.xml");
            
            // Add the Environment Variables
            javaProcess.setEnvironment(env.getVariables());

            // Add the arguments, name and the rmi port
            javaProcess.addArgument(remoteComponentId);
            javaProcess.addArgument(remoteBeanMetadata.getBeanClass().getName());
            javaProcess.addArgument(String.valueOf(registryManager.getPort()));

            // Register the process callback
            javaProcess.addCallback(callback);

            // Launch the Controller
            javaProcess.start();

            // Wait for the MethodInvokerController to come on line
            MethodInvokerController controller;
            try {
                controller = waitForController(javaProcess, remoteComponentId);
            } catch (Exception e) {
                // A child that never comes on line is stopped, so it is not left running.
                try {
                    javaProcess.close();
                } catch (IllegalStateException ended) {
                    // it has already ended
                }
                throw e;
            }
            
            PerformanceMonitorManager.addRemoteMonitor(controller);
            
            return controller;
        }
        catch (Exception e) {
            throw new MethodInvokerSetupException(e);
        }
    }

    /**
     * baseProps starts from this JVM's system properties and is overridden first by every
     * *.properties file in the modules conf directory, then by the module path and the module's
     * system properties. Both the component properties and the environment variables are resolved
     * against baseProps.
     */
    private Environment createEnvironment(ModuleInfo moduleInfo, File moduleDir, Properties userData) throws IOException {
        Environment env = new Environment();

        Properties baseProps = new Properties();
        for (Object key : System.getProperties().keySet()) {
            baseProps.setProperty(key.toString(), System.getProperty(key.toString()));
        }

        baseProps.putAll(createModuleConfProperties(RuntimeSystemUtils.CONF_MODULES_DIR));
        baseProps.put("g1.server.modules.dir", moduleInfo.getModulePath());
        baseProps.putAll(moduleInfo.getSystemProperties());
        
        Properties props = createProperties(moduleInfo, moduleDir);
        if (log.isDebugEnabled()) {
        	props.list(System.out);
        }
        PropertyParser.parse(props, baseProps, true);
        env.setProperties(props);
                
        Properties vars = createEnvironmentVariables(moduleDir);
        if (userData != null) {
        	// userData values are first substituted into the existing variables, and then userData
        	// is copied over them, so userData entries win and are not themselves substituted.
        	VariableSubstitution.substituteMapValues(vars, userData);
        	vars.putAll(userData);
        }
        PropertyParser.parse(vars, baseProps, true);
        env.setVariables(vars);

        // Set the Working Directory
        env.setWorkingDirectory(".");

        return env;
    }
    
    // check if there is JDK properties file for the component or for the module
    private Properties getJdkProperties(String componentName, File moduleDir) throws IOException {
        // check if there is component-specific jdk properties file first
        File jdkPropertiesFile = new File(moduleDir, componentName + "-" + JDK_PROPERTIES_FILENAME);
        // The component-specific file wins; for a component named Foo the lookup is
        // Foo-jdk.properties, then jdk.properties, and a null result leaves the JDK choice to the
        // registry's defaults.
        if (!jdkPropertiesFile.exists()) {
            // if not check if there is generic jdk properties file in the module directory
            jdkPropertiesFile = new File(moduleDir, JDK_PROPERTIES_FILENAME);
            if (!jdkPropertiesFile.exists()) {
                // otherwise - use default build in properties
                log.debug("Using default JDK properties");
                return null;
            }
            log.debug("Using module-specific JDK properties");
        } else {
            log.debug("Using component-specific JDK properties");
        }

        InputStream inputStream = null;
        try {
            Properties properties = new Properties();
            inputStream = new FileInputStream(jdkPropertiesFile);
            properties.load(inputStream);
            return properties;
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        
    }
    
    /**
     * Lines of java.vmargs that begin with # at column 0 are skipped, and the rest are joined with
     * spaces and split on whitespace. An argument therefore cannot contain spaces. For example,
     * "-Xmx512m" and "-Dx=${y}" on separate lines give two arguments, with ${y} replaced from the
     * environment properties.
     */
    private List<String> createVMArgs(File moduleDir, Environment env) throws IOException {
        List<String> vmargs = new ArrayList<String>();
        
        // Process User Defined VM Arguments
        File vmargsFile = new File(moduleDir, VMARGS_FILE);
        if (vmargsFile.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(vmargsFile));
            try {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith("#"))
                        builder.append(line).append(" ");
                }

                String vmargsLine = builder.toString().trim();
                if (vmargsLine.length() > 0)
                for (String vmarg : vmargsLine.split("[\\s]+")) {
                    String arg = VariableSubstitution.substitute(vmarg, env.getProperties());
                    vmargs.add(arg);
                }
            }
            finally {
                reader.close();
            }

            if (log.isDebugEnabled()) log.debug("VMARGS found at " + vmargsFile + "[" + vmargs +"]");
        }
        return vmargs;
    }

    /**
     * The module path and the module's system properties are set first, and the module's
     * java.properties is applied last, so it can override them, java.library.path included.
     */
    private Properties createProperties(ModuleInfo moduleInfo, File moduleDir) throws IOException {
        Properties props = new Properties();
        props.setProperty("g1.server.modules.dir", moduleInfo.getModulePath());
        props.putAll(moduleInfo.getSystemProperties());
        
        // If a Native Lib Directory exists, then set the JAVA_LIBRARY_PATH
        if (moduleDir != null) {
            File file = new File(moduleDir, "lib");
            if (file.exists()) {
                // For a lib directory at /m/Foo/lib and g1.server.dir set to /s, the library path
                // becomes /m/Foo/lib:/s/bin on a system that uses : as path separator.
                String libpath = file.getCanonicalFile().getAbsolutePath();

                // Create the Library path for the bin folder for libraries
                String binPath = System.getProperty("g1.server.dir") + "/bin";
                if (libpath == null) {
                    libpath = binPath;
                }
                else {
                    libpath += File.pathSeparator + binPath;
                }
                props.setProperty("java.library.path", libpath);
            }

            // Find Java.properties and add to set
            Properties javaProps = loadJavaProperties(moduleDir);
            props.putAll(javaProps);
        }
        return props;
    }
    
    /**
     * The module's env.properties, when present, overrides variables of the same name inherited
     * from this process's environment.
     */
    private Properties createEnvironmentVariables(File moduleDir) throws IOException {
        Properties env = new Properties();
        env.putAll(System.getenv());

        // Add Module Environment Variables
        if (moduleDir != null) {
            File envProperties = new File(moduleDir, "env.properties");
            if (envProperties.exists()) {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(envProperties);
                    env.load(inputStream);
                }
                finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        }
     return env;
    }
    
    private Properties createModuleConfProperties(String confPath) throws IOException {
        Properties props = new Properties();
        File modulesConfDir = new File(confPath);
        // listFiles returns null when the directory is missing, which yields empty properties. A
        // key defined in two files keeps the value of whichever file loads last, and listFiles
        // order is not specified.
        File[] propertyFiles = modulesConfDir.listFiles(PROPERTIES_FILTER);
        if (propertyFiles != null) {
            for (File propertyFile : propertyFiles) {
                FileInputStream fileStream = null;
                try {
                    fileStream = new FileInputStream(propertyFile);
                    props.load(fileStream);
                }
                finally {
                    if (fileStream != null) {
                        fileStream.close();
                    }
                }
            }
        }
        return props;
    }

    /**
     * Wait for the Controller to finish initializing and come on line.
     */
    private MethodInvokerController waitForController(JavaProcess process, String name) throws RemoteException, InterruptedException, TimeoutException {
        Registry registry = LocateRegistry.getRegistry(registryManager.getPort());
        MethodInvokerController controller = null;
        int attempts = 0;
        // Keeps trying while getExitCode returns 0 and fewer than 240 attempts have been made; a
        // not-yet-bound name just sleeps, while other lookup errors are also logged.
        while (controller == null && process.getExitCode() == 0 && attempts < MAX_ATTEMPTS) {
            try {
                attempts++;
                controller = (MethodInvokerController) registry.lookup(name);
                return controller;
            }
            catch (NotBoundException e) {
                // Continue to loop until bound
                Thread.sleep(500);
            }
            catch (Exception e) {
                log.error("Exception while waiting for controller", e);
                Thread.sleep(500);
            }
        }
        // A child that exits with a non-zero code and a child that never binds both end in this
        // same TimeoutException.
        throw new TimeoutException("Unable to contact Remote Component controller");
    }
    static private final FilenameFilter PROPERTIES_FILTER = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            // Matches by a case-sensitive suffix, so only names ending exactly in ".properties"
            // are loaded.
            return name.endsWith(".properties");
        }
        
    };

    private boolean excludeTypesClasspath(File moduleDir) throws IOException {
        // java.properties is read again from disk here, separately from the read in
        // createProperties.
        Properties properties = loadJavaProperties(moduleDir);
        String value = properties.getProperty(TYPE_CLASSPATH_PROPERTY, "false");
        return Boolean.parseBoolean(value);
    }
    
    /**
     * Returns empty properties when the module has no java.properties, so callers never need a
     * null check.
     */
    private Properties loadJavaProperties(File moduleDir) throws IOException {
        Properties javaProps = new Properties();
        File javaPropertiesFile = new File(moduleDir, "java.properties");
        if (javaPropertiesFile.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(javaPropertiesFile);
                javaProps.load(inputStream);
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        return javaProps;
    }
}
