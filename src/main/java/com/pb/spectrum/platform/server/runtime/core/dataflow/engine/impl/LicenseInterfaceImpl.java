/*
 * The License a stage looks up on its context. A stage that names a licence module is licensed
 * only if the licence runtime covers that module; without a licence runtime it is not licensed. A
 * stage that names no module needs no licence.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.License;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeManager;

public class LicenseInterfaceImpl implements License {

    private final LicenseRuntimeManager licenseRuntimeManager;
    private final String licenseModule;
    private final String stageName;

    /**
     * For a stage without a licence module.
     */
    public LicenseInterfaceImpl() {
        this(null, null, null);
    }

    public LicenseInterfaceImpl(LicenseRuntimeManager licenseRuntimeManager, String licenseModule, String stageName) {
        this.licenseRuntimeManager = licenseRuntimeManager;
        this.licenseModule = licenseModule;
        this.stageName = stageName;
    }

    @Override
    public boolean isLicensed() {
        if (licenseModule == null) {
            return true;
        }
        return licenseRuntimeManager != null && licenseRuntimeManager.isLicensed(licenseModule);
    }

    @Override
    public String toString() {
        return "License[stage=" + stageName + ", module=" + licenseModule + "]";
    }
}
