/*
 * Immutable value key: two identifiers are equal when product and module both match, nulls
 * included, so it can key hash maps and be serialized.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import java.io.Serializable;

/** Identifies a product's resource manager by product and module. */
public class ResourceManagerIdentifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String product;
    private final String module;

    public ResourceManagerIdentifier(String product, String module) {
        this.product = product;
        this.module = module;
    }

    public String getProduct() {
        return product;
    }

    public String getModule() {
        return module;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourceManagerIdentifier)) {
            return false;
        }
        ResourceManagerIdentifier other = (ResourceManagerIdentifier) o;
        // Null-safe: two null products count as equal, a null and a non-null one do not.
        return (product == null ? other.product == null : product.equals(other.product))
                && (module == null ? other.module == null : module.equals(other.module));
    }

    @Override
    public int hashCode() {
        // For example, product "a" (hash 97) with a null module gives 97 * 31 + 0 = 3007; equal
        // identifiers always get equal hashes.
        return (product == null ? 0 : product.hashCode()) * 31 + (module == null ? 0 : module.hashCode());
    }

    @Override
    public String toString() {
        // A null part prints as "null", as in "a/null".
        return product + "/" + module;
    }
}
