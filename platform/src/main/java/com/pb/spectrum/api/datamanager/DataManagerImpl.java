/*
 * Holds data descriptions in an insertion-ordered map guarded by the instance lock. Listing
 * returns a copy of the values, and deleting an unknown id fails.
 */
package com.pb.spectrum.api.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reference data sets registered with the server, kept in memory by id.
 */
public class DataManagerImpl implements DataManager {

    private final Map<String, DataDescription> descriptions = new LinkedHashMap<String, DataDescription>();

    public synchronized Collection<DataDescription> getRegisterProductData() throws DataManagerException {
        // A fresh list in insertion order, so callers can iterate over it while another thread
        // deletes.
        return new ArrayList<DataDescription>(descriptions.values());
    }

    public synchronized void deleteProductData(String id) throws DataManagerException {
        // Map.remove returns null for an absent key, so an unknown id throws instead of passing
        // silently.
        if (descriptions.remove(id) == null) {
            throw new DataManagerException("No data set is registered with id " + id);
        }
    }
}
