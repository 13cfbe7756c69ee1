/*
 * Value key built from the three parts, equal whenever all three are equal.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import java.util.Objects;

/**
 * Key of a context resource: its name, the XML resource it was built from and its product.
 */
class ContextResourceKey {

    private final String name;
    private final String resourceName;
    private final String productName;

    ContextResourceKey(String name, String resourceName, String productName) {
        this.name = name;
        this.resourceName = resourceName;
        this.productName = productName;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check also makes equals(null) return false.
        if (!(o instanceof ContextResourceKey)) {
            return false;
        }
        ContextResourceKey other = (ContextResourceKey) o;
        // Objects.equals lets any part be null: two keys that both have a null productName and
        // equal other parts are equal.
        return Objects.equals(name, other.name) && Objects.equals(resourceName, other.resourceName)
                && Objects.equals(productName, other.productName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys land in the same hash
        // bucket.
        return Objects.hash(name, resourceName, productName);
    }
}
