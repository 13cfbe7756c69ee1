/*
 * Builds the client-side License by walking the server licence's modules, then their features,
 * then modes, then restrictions, creating one client object per server object at each level and
 * adding it to its parent's list.
 */
package com.g1.dcg.managers.license;

import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;
import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;

/**
 * Turns the server's licence into the form clients read.
 */
public class LicenseConverter {

    public License fromInternalLicense(com.pb.spectrum.platform.server.config.api.license.License internal) {
        License license = new License();
        // A null licence, or one without a module list, yields an empty License rather than an
        // error.
        if (internal == null || internal.getModules() == null) {
            return license;
        }
        for (Module module : internal.getModules()) {
            License.Module m = new License.Module();
            m.setName(module.getName());
            for (Feature feature : module.getFeatures()) {
                License.Feature f = new License.Feature();
                f.setName(feature.getName());
                for (Mode mode : feature.getModes()) {
                    License.Mode md = new License.Mode();
                    md.setName(mode.getName());
                    for (Restriction restriction : mode.getRestrictions()) {
                        License.Restriction r = new License.Restriction();
                        // Limit and start date are copied for every restriction kind.
                        r.setLimit(restriction.getLimit());
                        r.setStartDate(restriction.getStartDate());
                        // Only usage restrictions carry a usage count. An expiration restriction
                        // is marked only by its type, and any other restriction kind gets no type
                        // set.
                        if (restriction instanceof UsageRestriction) {
                            r.setType("usage");
                            r.setUsages(((UsageRestriction) restriction).getUsages());
                        } else if (restriction instanceof ExpirationRestriction) {
                            r.setType("expiration");
                        }
                        md.getRestrictions().add(r);
                    }
                    f.getModes().add(md);
                }
                m.getFeatures().add(f);
            }
            license.getModules().add(m);
        }
        return license;
    }
}
