/*
 * Publishes the monitor URLs of a RuntimeCarDeployment into an injected map keyed by a short name,
 * and removes those keys again on uninstall. Install and uninstall both build the key through
 * getKey, so uninstall looks up exactly the keys install wrote. The map is held outside this class
 * and has to be set before install runs.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.monitor;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;

import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for (un)installing Monitors contained alongside
 * application deployments when they're deployed/undeployed.
 *
 */
public class MonitorInstaller implements Installer {
    private static final Log log = LogFactory.getLog(MonitorInstaller.class);
    /**
     * Keys are monitor file names without their directory or .xml suffix; a later monitor with the
     * same key replaces the earlier entry, because Map.put overwrites.
     */
    private Map<String,URL> monitorMap;


    public void setMonitorMap(Map<String, URL> monitorMap) {
        this.monitorMap = monitorMap;
    }


    /*
     * (non-Javadoc)
     * @see com.g1.dcg.server.deploy.Installer#accepts(java.lang.Object)
     */
    @Override
    public boolean accepts(Object o) {
        return (o instanceof RuntimeCarDeployment);
    }


    @SystemMethod
    @Override
    public void install(Object o) throws DeploymentException {
        assert (o instanceof RuntimeCarDeployment);
        RuntimeCarDeployment rcd = (RuntimeCarDeployment)o;
        Collection<URL> monitors = rcd.getMonitors();
        // A deployment without monitors returns null, and then the map is left unchanged.
        if (monitors != null) {
            for (URL monitor : monitors) {
                log.trace("Installing Monitor: "+monitor);
                String key = getKey(monitor);
                monitorMap.put(key, monitor);
                log.trace("Installed Monitor:  "+monitor);
            }
        }
    }

    @Override
    public void uninstall(Object o) throws DeploymentException {
        assert (o instanceof RuntimeCarDeployment);
        RuntimeCarDeployment rcd = (RuntimeCarDeployment)o;
        Collection<URL> monitors = rcd.getMonitors();
        if (monitors != null) {
            for (URL monitor : monitors) {
                log.trace("Uninstalling Monitor: "+monitor);
                String key = getKey(monitor);
                monitorMap.remove(key);
                log.trace("Uninstalled Monitor:  "+monitor);
            }
        }

    }

    /**
     * Takes the URL's file part, keeps what follows the last slash and drops a trailing .xml; for
     * example /conf/monitors/cpu.xml gives cpu, while cpu.json is kept whole because only the .xml
     * suffix is cut.
     */
    private String getKey(URL monitor) {
        String key = monitor.getFile();
        int dot = key.lastIndexOf("/");
        if (dot >= 0) {
            key = key.substring(dot+1);
        }
        if (key.endsWith(".xml")) {
            key = key.substring(0, key.length()-4);
        }
        return key;
    }
}
