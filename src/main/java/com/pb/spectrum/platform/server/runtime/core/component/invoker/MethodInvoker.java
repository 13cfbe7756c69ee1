package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.lang.reflect.Method;

/**
 * Calls methods of a (usually out-of-process) component.
 */
public interface MethodInvoker {

    Object invoke(Method method, Object[] params) throws Exception;

    void close() throws Exception;
}
