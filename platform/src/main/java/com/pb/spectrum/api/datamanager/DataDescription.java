/*
 * Plain bean with no logic: each of the six string fields starts null and is only stored and
 * returned by its getter and setter. Nothing here checks or derives a value. DataManagerImpl
 * removes descriptions by a string key that deleteProductData receives as the id.
 */
package com.pb.spectrum.api.datamanager;

/**
 * A reference data set a product registered: which product and component it serves, its
 * qualifier and vintage, and where it lives.
 */
public class DataDescription {

    private String id;
    private String product;
    private String component;
    private String qualifier;
    private String vintage;
    private String location;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public String getVintage() {
        return vintage;
    }

    public void setVintage(String vintage) {
        this.vintage = vintage;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
