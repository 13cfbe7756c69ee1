package com.pb.spectrum.api.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The reference data sets registered with the server, kept in memory by id.
 */
public class DataManagerImpl implements DataManager {

    private final Map<String, DataDescription> descriptions = new LinkedHashMap<String, DataDescription>();

    /** Registers a data set (given an id if it has none) and returns its id. */
    public synchronized String registerProductData(DataDescription description) {
        if (description.getId() == null) {
            description.setId(UUID.randomUUID().toString());
        }
        descriptions.put(description.getId(), description);
        return description.getId();
    }

    public synchronized Collection<DataDescription> getRegisterProductData() throws DataManagerException {
        return new ArrayList<DataDescription>(descriptions.values());
    }

    public synchronized void deleteProductData(String id) throws DataManagerException {
        if (descriptions.remove(id) == null) {
            throw new DataManagerException("No data set is registered with id " + id);
        }
    }
}
