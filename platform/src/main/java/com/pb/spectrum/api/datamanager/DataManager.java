package com.pb.spectrum.api.datamanager;

import java.util.Collection;

/**
 * The reference data sets products have registered with the server.
 */
public interface DataManager {

    Collection<DataDescription> getRegisterProductData() throws DataManagerException;

    /** Removes the registration of the data set of that id. */
    void deleteProductData(String id) throws DataManagerException;
}
