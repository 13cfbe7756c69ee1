package com.pb.spectrum.platform.server.common.deploy.car;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.FileSystemUtils;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.deploy.car.aspects.AOPFileGenerator;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;

/**
 * A CAR (an archive or exploded folder with META-INF/car.xml, CAR-INF/spring/*.xml, classes and
 * lib/) deployed into its own Spring context; an archive is unpacked into the server's work folder
 * first, and that folder is what the CAR is read from.
 */
public abstract class CarDeployment {

    /**
     * These are resolved against root; an unpacked folder's URL ends in "/" because File.toURI
     * adds it for an existing directory, which the relative resolution needs.
     */
    public static final String METADATA_ENTRY = "META-INF/car.xml";
    public static final String SPRING_ENTRIES = "CAR-INF/spring/*.xml";
    public static final String LIB_DIR = "lib";

    private static final Log log = LogFactory.getLog(CarDeployment.class);

    private final ModuleInfo moduleInfo;
    private final URL url;
    private CarMetadata carMetadata;
    private GenericApplicationContext appContext;
    private AOPFileGenerator aspectGenerator;
    /**
     * Never null: the setter turns null into an empty list, so the loops need no check.
     */
    private List<AppContextScanner> appContextScanners = Collections.emptyList();
    private File aopDir;
    /**
     * Starts as url; unpack replaces it with the unpacked folder and deleteUnpacked restores it.
     */
    private URL root;
    /**
     * Stays null for an exploded CAR folder, which is read in place.
     */
    private File unpacked;

    public CarDeployment(ModuleInfo moduleInfo, URL url) {
        this.moduleInfo = moduleInfo;
        this.url = url;
        this.root = url;
    }

    protected abstract void deployItems(GenericApplicationContext appContext) throws DeploymentException;

    protected abstract void undeployItems(GenericApplicationContext appContext) throws DeploymentException;

    public void setAspectGenerator(AOPFileGenerator aspectGenerator) {
        this.aspectGenerator = aspectGenerator;
    }

    public void setAppContextScanners(List<AppContextScanner> appContextScanners) {
        this.appContextScanners = appContextScanners != null ? appContextScanners : Collections.<AppContextScanner>emptyList();
    }

    public ModuleInfo getModuleInfo() {
        return moduleInfo;
    }

    /** The folder the CAR is read from: the unpacked archive once deployed. */
    public URL getUrl() {
        return root;
    }

    /** The CAR metadata; read on first use. */
    public synchronized CarMetadata getCarMetadata() {
        // Cached after the first read, even across undeploy. An IOException becomes an
        // IllegalStateException, which deploy turns into a DeploymentException.
        if (carMetadata == null) {
            try (InputStream in = new URL(root, METADATA_ENTRY).openStream()) {
                carMetadata = CarMetadata.read(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + METADATA_ENTRY + " of " + url + ": " + e.getMessage(), e);
            }
        }
        return carMetadata;
    }

    public String getName() {
        return getCarMetadata().getName();
    }

    public String getProductGroup() {
        return getCarMetadata().getProductGroup();
    }

    /** The CAR's context; null before deploy and after undeploy. */
    public GenericApplicationContext getAppContext() {
        return appContext;
    }

    /**
     * Builds and starts the CAR's context.
     */
    public synchronized void deploy() throws DeploymentException {
        // A second deploy without an undeploy in between is refused.
        if (appContext != null) {
            throw new DeploymentException("CAR already deployed: " + url);
        }
        try {
            unpack();
            // Reading the metadata now makes a missing or unreadable car.xml fail before any class
            // loader or context exists; getName below also needs it.
            getCarMetadata();
        } catch (IOException e) {
            deleteUnpacked();
            throw new DeploymentException("Cannot unpack CAR " + url + ": " + e.getMessage(), e);
        } catch (IllegalStateException e) {
            deleteUnpacked();
            // Passes on the message built in getCarMetadata, with the IOException as cause.
            throw new DeploymentException(e.getMessage(), e.getCause());
        }
        ClassLoader cl;
        try {
            cl = createClassLoader();
        } catch (DeploymentException e) {
            // createClassLoader may already have generated the aop folder before it failed.
            deleteAopDir();
            deleteUnpacked();
            throw e;
        }
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.setClassLoader(cl);
        ctx.setId("CAR:" + getName());
        ctx.setDisplayName(getName());
        // Registered as a singleton, so the CAR's beans can refer to it by the name
        // "CAR.ModuleInfo".
        ctx.getBeanFactory().registerSingleton("CAR.ModuleInfo", moduleInfo);

        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // While the XML is read, the items are deployed and the context is refreshed, the CAR
        // loader is the thread's context loader, so code that loads classes through it finds the
        // CAR's classes; finally restores the previous loader.
        Thread.currentThread().setContextClassLoader(cl);
        try {
            XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(ctx);
            reader.setBeanClassLoader(cl);
            // Every XML file matching the pattern under root is loaded, in the order the resolver
            // returns them.
            Resource[] resources = new PathMatchingResourcePatternResolver(cl).getResources(new URL(root, SPRING_ENTRIES).toString());
            for (Resource resource : resources) {
                reader.loadBeanDefinitions(resource);
            }
            // Set before deployItems and refresh so getAppContext returns the context during them;
            // fail resets it to null.
            appContext = ctx;
            deployItems(ctx);
            // Refresh comes after deployItems, so definitions the subclass adds are created along
            // with the rest.
            ctx.refresh();
            for (AppContextScanner scanner : appContextScanners) {
                scanner.scanDeploy(ctx.getBeanFactory());
            }
        } catch (DeploymentException e) {
            // A DeploymentException is passed on unchanged; any other failure below is wrapped
            // with the CAR's url.
            fail(ctx);
            throw e;
        } catch (Exception e) {
            fail(ctx);
            throw new DeploymentException("Error deploying CAR: " + url, e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * Stops and closes the CAR's context.
     */
    public synchronized void undeploy() throws DeploymentException {
        GenericApplicationContext ctx = appContext;
        // Returns at once when not deployed, so a second undeploy does nothing.
        if (ctx == null) {
            return;
        }
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ctx.getClassLoader());
        try {
            for (AppContextScanner scanner : appContextScanners) {
                scanner.scanUndeploy(ctx.getBeanFactory());
            }
            undeployItems(ctx);
        } finally {
            // Reached even when a scanner or undeployItems throws; everything is still released
            // and the exception then propagates.
            ctx.close();
            appContext = null;
            // The class loader is closed only after the context, so beans can still load classes
            // while they shut down.
            closeClassLoader(ctx.getClassLoader());
            deleteAopDir();
            deleteUnpacked();
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private void fail(GenericApplicationContext ctx) {
        appContext = null;
        try {
            // Only an active context is closed, since failures can happen before refresh has run.
            if (ctx.isActive()) {
                ctx.close();
            }
        } catch (RuntimeException e) {
            log.warn("Error closing context of failed CAR " + url, e);
        }
        closeClassLoader(ctx.getClassLoader());
        deleteAopDir();
        deleteUnpacked();
    }

    /** Unpacks an archive CAR into a new folder below the server's work folder. */
    private void unpack() throws IOException {
        File archive;
        try {
            // toURI decodes escapes such as %20 in the path; the fallback takes the URL's raw path
            // instead.
            archive = new File(url.toURI());
        } catch (java.net.URISyntaxException | IllegalArgumentException e) {
            archive = new File(url.getFile());
        }
        // A folder (an exploded CAR) or a missing file is not unpacked, and root stays url.
        if (!archive.isFile()) {
            return;
        }
        Files.createDirectories(Paths.get(CommonSystemUtils.TMP_DIR));
        // The archive name is the prefix and a random suffix follows, so repeated deploys of one
        // archive get different folders.
        unpacked = Files.createTempDirectory(Paths.get(CommonSystemUtils.TMP_DIR), "car-" + archive.getName()).toFile();
        try (JarFile jar = new JarFile(archive)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                Path target = unpacked.toPath().resolve(entry.getName()).normalize();
                // Each entry path is normalized and must stay inside the folder; an entry such as
                // ../x is rejected, and deploy then deletes the partial folder.
                if (!target.startsWith(unpacked.toPath().normalize())) {
                    throw new IOException("Entry outside of CAR folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = jar.getInputStream(entry)) {
                        // Files.copy without REPLACE_EXISTING throws if the target already exists,
                        // for example on a duplicated entry name.
                        Files.copy(in, target);
                    }
                }
            }
        }
        // root moves to the unpacked folder only after every entry is written.
        root = unpacked.toURI().toURL();
    }

    private static void closeClassLoader(ClassLoader cl) {
        // Only a URLClassLoader can be closed here; closing it releases the jar files it opened
        // before the folders are deleted.
        if (cl instanceof java.net.URLClassLoader) {
            try {
                ((java.net.URLClassLoader) cl).close();
            } catch (IOException e) {
                log.warn("Error closing CAR class loader", e);
            }
        }
    }

    private void deleteUnpacked() {
        if (unpacked != null) {
            FileSystemUtils.deleteRecursively(unpacked);
            unpacked = null;
            // Restores root to the original url, so getUrl and a later deploy start from the
            // archive again.
            root = url;
        }
    }

    private void deleteAopDir() {
        if (aopDir != null) {
            FileSystemUtils.deleteRecursively(aopDir);
            aopDir = null;
        }
    }

    /**
     * The CAR root and its lib/*.jar, plus the folder of the generated META-INF/aop.xml when a
     * generator is set; the AspectJ weaver agent of the server JVM weaves the CAR's classes by it.
     */
    private ClassLoader createClassLoader() throws DeploymentException {
        List<URL> urls = new ArrayList<>();
        urls.add(root);
        try {
            // A root that is not a file URL, such as an http one, makes new File throw
            // IllegalArgumentException, which becomes a DeploymentException.
            File lib = new File(new File(root.toURI()), LIB_DIR);
            File[] jars = lib.listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars != null) {
                // Jars are added in file-name order, and among the CAR's own URLs the first one
                // holding a class supplies it.
                java.util.Arrays.sort(jars);
                for (File jar : jars) {
                    urls.add(jar.toURI().toURL());
                }
            }
        } catch (MalformedURLException | java.net.URISyntaxException | IllegalArgumentException e) {
            throw new DeploymentException("Invalid CAR location: " + url, e);
        }
        if (aspectGenerator != null) {
            try {
                // The aop folder goes into the JVM's default temporary folder, not the server's
                // TMP_DIR, and whatever folder generate returns is kept for later deletion.
                aopDir = aspectGenerator.generate(Files.createTempDirectory("car-aop").toFile());
                urls.add(aopDir.toURI().toURL());
            } catch (IOException e) {
                throw new DeploymentException("Cannot write aop.xml for CAR: " + url, e);
            }
        }
        // The parent is the loader of CarDeployment, so server classes resolve through it first.
        return new java.net.URLClassLoader(urls.toArray(new URL[0]), CarDeployment.class.getClassLoader());
    }
}
