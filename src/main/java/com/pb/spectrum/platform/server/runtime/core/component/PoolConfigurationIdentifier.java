/*
 * A value key for one invoker pool, made of three strings. Equality and hashing cover all three,
 * compared null-safely, so it can be used as a map key; toString joins them with dots.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies the invoker pool of one remote component instance: product, module and instance.
 */
public class PoolConfigurationIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String product;
    private final String module;
    private final String instanceId;

    public PoolConfigurationIdentifier(String product, String module, String instanceId) {
        this.product = product;
        this.module = module;
        this.instanceId = instanceId;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is also false for null, so equals(null) returns false without a cast.
        if (!(o instanceof PoolConfigurationIdentifier)) {
            return false;
        }
        PoolConfigurationIdentifier other = (PoolConfigurationIdentifier) o;
        return Objects.equals(product, other.product) && Objects.equals(module, other.module)
                && Objects.equals(instanceId, other.instanceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal keys get equal hash codes.
        return Objects.hash(product, module, instanceId);
    }

    /** product.module.instanceId */
    @Override
    public String toString() {
        // A null part prints as "null". Different keys can give the same text: ("a.b", "c", "d")
        // and ("a", "b.c", "d") both print "a.b.c.d" but are not equal.
        return product + "." + module + "." + instanceId;
    }
}
