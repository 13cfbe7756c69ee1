package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Releases the idle connections of a pooled data source when its cache entry is removed,
 * expires or is evicted, so a changed or deleted connection leaves no open sessions behind.
 */
public class DataSourceCacheEventListener implements CacheEventListener {

    private static final Log log = LogFactory.getLog(DataSourceCacheEventListener.class);

    @Override
    public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
        release(element);
    }

    @Override
    public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
        // a new pool needs nothing
    }

    @Override
    public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
        // the replaced value is not passed to listeners
    }

    @Override
    public void notifyElementExpired(Ehcache cache, Element element) {
        release(element);
    }

    @Override
    public void notifyElementEvicted(Ehcache cache, Element element) {
        release(element);
    }

    @Override
    public void notifyRemoveAll(Ehcache cache) {
        // the removed entries are not passed to listeners
    }

    @Override
    public void dispose() {
        // holds no resources
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private void release(Element element) {
        Object value = element != null ? element.getObjectValue() : null;
        if (value instanceof PoolingCloseableDataSource) {
            try {
                ((PoolingCloseableDataSource) value).forceEviction();
            } catch (Exception e) {
                log.warn("Unable to close the connections of data source " + element.getObjectKey(), e);
            }
        }
    }
}
