/*
 * Creates, looks up and removes one ProductScheduleManager per product name, each built against
 * that product's Spring application context; BEAN_NAME gives the factory's bean name.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling;

import com.pb.spectrum.api.scheduling.ProductScheduleManager;

import org.springframework.context.ApplicationContext;

public interface ProductScheduleManagerFactory
{
    public static final String BEAN_NAME = "Product.ProductScheduleManagerFactory";
    public ProductScheduleManager create(String productName, ApplicationContext carAppContext);
    public void remove(String productName);
    public ProductScheduleManager get(String productName);
}
