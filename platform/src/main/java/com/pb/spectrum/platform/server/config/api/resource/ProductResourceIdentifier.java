/*
 * Names a product resource by three strings: product, module and resource name. Two identifiers
 * are equal exactly when all three strings are equal, and null counts as equal only to null.
 * Because the setters change the same fields that equals and hashCode use, an identifier must not
 * be changed while it is a key in a hash map or set.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a product resource: product, module (resource manager) and resource name.
 */
public class ProductResourceIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private String product;
    private String module;
    private String name;

    public ProductResourceIdentifier() {
    }

    public ProductResourceIdentifier(String product, String module, String name) {
        this.product = product;
        this.module = module;
        this.name = name;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Also rejects null, since null is never an instance of this class.
        if (!(o instanceof ProductResourceIdentifier)) {
            return false;
        }
        ProductResourceIdentifier other = (ProductResourceIdentifier) o;
        // Objects.equals compares nulls without throwing, so an identifier that is entirely unset
        // equals another entirely unset one.
        return Objects.equals(product, other.product) && Objects.equals(module, other.module) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal identifiers always share a hash code.
        return Objects.hash(product, module, name);
    }

    @Override
    public String toString() {
        // For example, ("p", "m", "r") gives "p/m/r", and an unset module gives "p/null/r".
        return product + "/" + module + "/" + name;
    }
}
