package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;

/**
 * A product resource as listed to users: its identifier and the labels of its product and module.
 */
public class ProductResourceDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private ProductResourceIdentifier id;
    private String productLabel;
    private String moduleLabel;

    public ProductResourceIdentifier getId() {
        return id;
    }

    public void setId(ProductResourceIdentifier id) {
        this.id = id;
    }

    public String getProductLabel() {
        return productLabel;
    }

    public void setProductLabel(String productLabel) {
        this.productLabel = productLabel;
    }

    public String getModuleLabel() {
        return moduleLabel;
    }

    public void setModuleLabel(String moduleLabel) {
        this.moduleLabel = moduleLabel;
    }
}
