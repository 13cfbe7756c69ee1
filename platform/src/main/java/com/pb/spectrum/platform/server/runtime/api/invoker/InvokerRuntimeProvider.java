package com.pb.spectrum.platform.server.runtime.api.invoker;

import org.springframework.integration.annotation.Header;

/**
 * Calls a method of a bean of a deployed CAR.
 */
public interface InvokerRuntimeProvider {

    Object invoke(@Header("beanName") String id, @Header("method") String method, Object... args)
            throws NoSuchMethodException, IllegalAccessException;
}
