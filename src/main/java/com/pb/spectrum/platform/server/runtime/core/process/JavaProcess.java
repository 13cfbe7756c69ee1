/*
 * Launches a separate JVM that runs a given main class and waits for it to exit. Callers set the
 * executable, VM arguments, classpath, system properties, environment, working directory and
 * program arguments. They then call execute on their own thread, or call start to run execute on
 * the supplied Executor. execute builds the command line and starts the child with stderr merged
 * into stdout. It can drain that output on the executor, blocks until the child exits, records
 * exitCode or the throwable, and notifies callbacks. The process field is non-null only between
 * launch and the end of execute or close.
 */
package com.pb.spectrum.platform.server.runtime.core.process;

import com.pb.spectrum.platform.server.runtime.core.util.ClassPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaProcess {

    public static final int SUCCESSFUL_RETURN_CODE = 0;
    /**
     * Stored in exitCode when building, launching or waiting on the child throws, instead of the
     * child's own exit status.
     */
    public static final int EXCEPTION_RETURN_CODE = -1;
    private static final Log log = LogFactory.getLog(JavaProcess.class);
    private static final String CLASSPATH_PARAMETER = "-cp";
    private static final String DEFAULT_JAVA_EXECUTABLE = System.getProperty("java.home") + "/bin/java";
    /**
     * One instance is shared by every JavaProcess that keeps the default, so getClassPath on any
     * of them returns that same object.
     */
    private static final ClassPath DEFAULT_CLASSPATH = new ClassPath();
    private static final File DEFAULT_WORKING_DIR = new File(".");

    private String name;
    private String className;
    private Executor executor;
    private boolean consumeOutputStream = true;

    private String javaExecutable = DEFAULT_JAVA_EXECUTABLE;
    private List<String> vmArgs = new ArrayList<>();
    private ClassPath classPath = DEFAULT_CLASSPATH;
    private Properties properties = new Properties();
    /**
     * Defaults to this server's environment; execute copies these entries over ProcessBuilder's
     * inherited environment, so matching keys are replaced.
     */
    private Map<String, String> environment = System.getenv();
    private File workingDirectory = DEFAULT_WORKING_DIR;
    private int exitCode = SUCCESSFUL_RETURN_CODE;
    private List<String> arguments = new ArrayList<>();
    private volatile Process process;
    /**
     * A synchronized list, so addCallback from other threads does not corrupt it while
     * notifyCallbacks reads it.
     */
    private Collection<JavaProcessCallback> callbacks = Collections.synchronizedList(new ArrayList<JavaProcessCallback>());
    private Throwable throwable;

    public JavaProcess(String name, String className, Executor executor) {
        this(name, className, executor, true);
    }

    public JavaProcess(String name, String className, Executor executor, boolean consumeOutputStream) {
        this.name = name;
        this.className = className;
        this.executor = executor;
        this.consumeOutputStream = consumeOutputStream;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public ClassPath getClassPath() {
        return classPath;
    }

    public void setConsumeOutputStream(boolean consumeOutputStream) {
        this.consumeOutputStream = consumeOutputStream;
    }

    public String getJavaExecutable() {
        return javaExecutable;
    }

    public void setJavaExecutable(String javaExecutable) {
        this.javaExecutable = javaExecutable;
    }

    public List<String> getVmArgs() {
        // A read-only view; use addVmArg to change the list, which ignores null.
        return Collections.unmodifiableList(vmArgs);
    }

    public void addVmArg(String arg) {
        if (arg != null) {
            vmArgs.add(arg);
        }
    }

    public Properties getProperties() {
        return properties;
    }

    public void addProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public void setClassPath(ClassPath classPath) {
        this.classPath = classPath;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public void setEnvironment(Map p_envp) {
        environment = p_envp;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(File p_cwd) {
        workingDirectory = p_cwd;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void addArgument(String p_arg) {
        // Unlike addVmArg this accepts null, and ProcessBuilder.start then throws
        // NullPointerException, so execute records EXCEPTION_RETURN_CODE.
        arguments.add(p_arg);
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void addCallback(JavaProcessCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public InputStream getInputStream() {
        // Reads the child's merged stdout and stderr; process is null before launch and after
        // execute or close, so this only works while the child runs.
        return process.getInputStream();
    }

    public void start() {
        // Only a child launched by this instance that is still running is detected; the launch
        // itself happens later on the executor thread.
        if (process != null) {
            throw new IllegalStateException("Process is already running");
        }
        executor.execute(new JavaProcessRunnable(this));
    }

    public void execute() throws JavaProcessException {
        if (className != null && !className.equals("")) {
            // Reset so a reused instance does not report the previous run's code.
            exitCode = SUCCESSFUL_RETURN_CODE;
            throwable = null;
            List<String> p_tokenList = new ArrayList<String>();
            // JAVA COMMAND
            p_tokenList.add(javaExecutable);
            // VM ARGS
            for (String vmArg : vmArgs) {
                p_tokenList.add(vmArg);
            }
            // ADD CLASSPATH
            String cp = classPath.toString();
            // With an empty classpath string -cp is left out, and the child uses the java
            // launcher's own default.
            if (cp != null && !cp.equals("")) {
                p_tokenList.add(CLASSPATH_PARAMETER);
                p_tokenList.add(cp);
            }
            //ADD SYSTEM PROPERTIES
            for (Enumeration enumKeys = properties.propertyNames();
                    enumKeys.hasMoreElements(); ) {
                String key = (String) enumKeys.nextElement();
                String value = properties.getProperty(key);
                // For key "mode" and value "fast" the token is "-Dmode=fast"; an empty value gives
                // just "-Dmode".
                if (value.length() > 0) {
                    p_tokenList.add("-D" + key + "=" + value);
                } else {
                    p_tokenList.add("-D" + key);
                }
            }
            //Class to be executed
            p_tokenList.add(className);
            //ARGS
            for (String argument : arguments) {
                p_tokenList.add(argument);
            }

            if (log.isDebugEnabled()) {
                String line = "";
                for (String arg : p_tokenList) {
                    line += arg + " ";
                }
                log.debug("Command Line: " + line);
            }

            try {
                ProcessBuilder processBuilder = new ProcessBuilder(p_tokenList);
                processBuilder = processBuilder.directory(workingDirectory);
                // Merging stderr into stdout lets a single reader drain both streams.
                processBuilder = processBuilder.redirectErrorStream(true);
                Map<String, String> env = processBuilder.environment();
                env.putAll(environment);

                process = processBuilder.start();
                if (consumeOutputStream) {
                    StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "<REMOTE>");
                    // The gobbler uses the same executor. When execute runs there via start, the
                    // executor needs a second free thread, or the output is not read while waitFor
                    // blocks.
                    executor.execute(outputGobbler);
                }
                // Blocks the calling thread until the child exits.
                exitCode = process.waitFor();
            } catch (Throwable t) {
                // Catches every Throwable, including an interrupt while waiting, so callbacks
                // still run and the caller sees -1 and getThrowable.
                exitCode = EXCEPTION_RETURN_CODE;
                throwable = t;
                if (t instanceof InterruptedException) {
                    Process p = process;
                    if (p != null) {
                        p.destroy();
                    }
                    Thread.currentThread().interrupt();
                }
                String line = "";
                for (String arg : p_tokenList) {
                    line += arg + " ";
                }
                log.error("Exception during java process execution of command line: " + line, t);
            } finally {
                // Runs after a normal exit and after a failure, so callbacks are told in both
                // cases.
                process = null;
                notifyCallbacks();
            }
        } else {
            throw new IllegalStateException("className cannot be null");
        }
    }

    public void close() throws JavaProcessException {
        Process p = process;
        if (p != null) {
            // After destroy, waitFor in execute returns and its finally block runs
            // notifyCallbacks.
            p.destroy();
            process = null;
        } else {
            throw new IllegalStateException("Unable to stop process since it is not running");
        }
    }

    private void notifyCallbacks() {
        // Each callback's exception is logged and skipped, so later callbacks still run.
        for (JavaProcessCallback callback : callbacks) {
            if (callback != null) {
                try {
                    callback.onProcessDestroy(this);
                } catch (Exception e) {
                    log.warn("Error in process completion callback", e);
                }
            }
        }
    }

    /**
     * Copies each line of the stream to System.out, prefixed with type and ">" (for example
     * "<REMOTE>>Started"). It stops at end of stream, which comes when the child closes its
     * output, and prints any IOException.
     */
    class StreamGobbler implements Runnable {
        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type) {
            this.is = is;
            this.type = type;
        }

        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null)
                    System.out.println(type + ">" + line);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
