package com.pb.spectrum.platform.server.common.deploy.car;

import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Looks through the beans of a deployed CAR context after it starts and before it stops.
 */
public interface AppContextScanner {

    void scanDeploy(ListableBeanFactory beanFactory);

    void scanUndeploy(ListableBeanFactory beanFactory);
}
