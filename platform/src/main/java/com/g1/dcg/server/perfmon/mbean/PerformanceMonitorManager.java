/*
 * Keeps a list of remote invoker controllers. Adding one also switches monitoring on in it when
 * MonitorFactory has monitoring enabled in this JVM. Removing one only drops it from the list.
 */
package com.g1.dcg.server.perfmon.mbean;

import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerController;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The remote component JVMs whose performance monitoring follows this JVM's. */
public final class PerformanceMonitorManager {
	private static final Log log = LogFactory.getLog(PerformanceMonitorManager.class);

	/**
	 * The copy-on-write list lets threads add and remove controllers without locking. A controller
	 * added twice is listed twice, and each remove takes out one entry.
	 */
	private static final List<MethodInvokerController> remoteMonitors = new CopyOnWriteArrayList<MethodInvokerController>();

	private PerformanceMonitorManager() {
	}

	/** A new remote JVM follows this JVM's current monitoring state. */
	public static void addRemoteMonitor(MethodInvokerController controller) {
		// The controller is listed before the remote call, so it stays registered even when
		// enabling it fails.
		remoteMonitors.add(controller);
		try {
			if (MonitorFactory.isEnabled()) {
				controller.enable();
			}
		} catch (RemoteException e) {
			// A failed remote enable is only logged, and the caller is not told.
			log.warn("Unable to enable monitoring in remote component", e);
		}
	}

	public static void removeRemoteMonitor(MethodInvokerController controller) {
		remoteMonitors.remove(controller);
	}
}
