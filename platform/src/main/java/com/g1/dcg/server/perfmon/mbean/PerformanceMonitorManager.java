package com.g1.dcg.server.perfmon.mbean;

import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerController;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performance monitoring of this JVM and of the remote component JVMs it started: switching it on
 * or off, resetting it and reading the metrics applies to all of them.
 */
public final class PerformanceMonitorManager {
	private static final Log log = LogFactory.getLog(PerformanceMonitorManager.class);

	private static final List<MethodInvokerController> remoteMonitors = new CopyOnWriteArrayList<MethodInvokerController>();

	private PerformanceMonitorManager() {
	}

	/** A new remote JVM follows this JVM's current monitoring state. */
	public static void addRemoteMonitor(MethodInvokerController controller) {
		remoteMonitors.add(controller);
		try {
			if (MonitorFactory.isEnabled()) {
				controller.enable();
			}
		} catch (RemoteException e) {
			log.warn("Unable to enable monitoring in remote component", e);
		}
	}

	public static void removeRemoteMonitor(MethodInvokerController controller) {
		remoteMonitors.remove(controller);
	}

	public static void enable() {
		MonitorFactory.enable();
		for (MethodInvokerController c : remoteMonitors) {
			try {
				c.enable();
			} catch (RemoteException e) {
				log.warn("Unable to enable monitoring in remote component", e);
			}
		}
	}

	public static void disable() {
		MonitorFactory.disable();
		for (MethodInvokerController c : remoteMonitors) {
			try {
				c.disable();
			} catch (RemoteException e) {
				log.warn("Unable to disable monitoring in remote component", e);
			}
		}
	}

	public static void reset() {
		MonitorFactory.reset();
		for (MethodInvokerController c : remoteMonitors) {
			try {
				c.reset();
			} catch (RemoteException e) {
				log.warn("Unable to reset monitoring in remote component", e);
			}
		}
	}

	/** The metrics of this JVM followed by those of each remote JVM. */
	public static List<String> getMonitorMetrics() {
		List<String> metrics = new ArrayList<String>(MonitorFactory.getMonitorMetrics());
		for (MethodInvokerController c : remoteMonitors) {
			try {
				for (Object line : c.getMonitorMetrics()) {
					metrics.add(String.valueOf(line));
				}
			} catch (RemoteException e) {
				log.warn("Unable to read monitoring metrics of remote component", e);
			}
		}
		return metrics;
	}
}
