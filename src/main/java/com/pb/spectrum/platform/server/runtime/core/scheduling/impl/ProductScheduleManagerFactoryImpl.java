/*
 * Keeps one ProductScheduleManager per product name in an in-memory HashMap. create builds a
 * manager from the injected SchedulerProvider and the given context only when the name is new,
 * remove drops the entry and deletes all of that manager's scheduled callbacks, and get only looks
 * up. setScheduler must run before the first create, because each manager keeps the scheduler
 * reference it was built with.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.impl;

import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.runtime.api.scheduling.SchedulerProvider;
import com.pb.spectrum.platform.server.runtime.core.scheduling.ProductScheduleManagerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

public class ProductScheduleManagerFactoryImpl implements ProductScheduleManagerFactory
{
    private static final Log log = LogFactory.getLog(ProductScheduleManagerFactory.class);
    private Map<String, ProductScheduleManager> productScheduleManagers = new HashMap<String, ProductScheduleManager>();
    private SchedulerProvider scheduler;

    public void setScheduler(SchedulerProvider scheduler)
    {
        this.scheduler = scheduler;
    }

    public ProductScheduleManager create(String productName, ApplicationContext carAppContext)
    {
        if (productName == null)
        {
            throw new IllegalArgumentException("Null product name");
        }
        if (carAppContext == null)
        {
            throw new IllegalArgumentException("Null application context");
        }

        // A repeat create for the same name returns the existing manager and ignores the new
        // context; only the warning shows it.
        ProductScheduleManager result = productScheduleManagers.get(productName);
        if (result == null)
        {
            result = new ProductScheduleManagerImpl(scheduler, carAppContext, productName);
            productScheduleManagers.put(productName, result);
        }
        else
        {
            log.warn("ProductScheduleManager already exists for productName="+productName);
        }
        return result;
    }

    public void remove(String productName)
    {
        if (productName == null)
        {
            throw new IllegalArgumentException("Null product name");
        }
        ProductScheduleManager result = productScheduleManagers.get(productName);
        if (result != null)
        {
            try
            {
                // The entry is dropped before its callbacks are deleted, so if deletion throws,
                // the manager is still gone from the map and a later create builds a fresh one.
                productScheduleManagers.remove(productName);
                result.deleteScheduledCallbacks();
            }
            catch (ScheduleException e)
            {
                log.warn("Could not delete callbacks for productName="+productName, e);
            }
        }
        else
        {
            log.warn("ProductScheduleManager not found for productName="+productName);
        }
    }

    @Override
    public ProductScheduleManager get(String productName)
    {
        // Returns null for unknown names; a null name is not rejected here as it is in create and
        // remove.
        return productScheduleManagers.get(productName);
    }
}
