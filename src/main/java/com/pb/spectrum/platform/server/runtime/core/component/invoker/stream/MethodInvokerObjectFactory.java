/*
 * Supplies MethodInvoker objects to a Commons Pool. makeObject asks the RemoteComponentBean for a
 * new invoker whenever the pool needs one, and destroyObject closes the invoker after the base
 * class handling. Both methods are synchronized on the factory, so creating and destroying
 * invokers never overlap across the threads that use the pool.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.runtime.core.component.RemoteComponentBean;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;

public class MethodInvokerObjectFactory extends BasePoolableObjectFactory<MethodInvoker> {

    private static final Log log = LogFactory.getLog(MethodInvokerObjectFactory.class);

    private RemoteComponentBean remoteComponentBean;

    public MethodInvokerObjectFactory(RemoteComponentBean remoteComponentBean) {
        this.remoteComponentBean = remoteComponentBean;
    }

    @Override
    public synchronized MethodInvoker makeObject() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("makeObject()");
        }
        return remoteComponentBean.createMethodInvoker();
    }

    @Override
    public synchronized void destroyObject(MethodInvoker o) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("destroyObject()");
        }
        // The base implementation runs first, and then the invoker is closed to release what it
        // holds.
        super.destroyObject(o);
        MethodInvoker methodInvoker = o;
        methodInvoker.close();
    }

}
