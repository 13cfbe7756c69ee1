package com.pb.spectrum.platform.server.config.api.license;

/**
 * A limit on the number of transactions; usages is how many have been used.
 */
public class UsageRestriction extends Restriction {

    private long usages;

    public long getUsages() {
        return usages;
    }

    public void setUsages(long usages) {
        this.usages = usages;
    }
}
