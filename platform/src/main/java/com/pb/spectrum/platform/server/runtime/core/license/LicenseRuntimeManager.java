/*
 * Answers whether the installed licences cover a licence module, for stages that name one.
 */
package com.pb.spectrum.platform.server.runtime.core.license;

public interface LicenseRuntimeManager {

    boolean isLicensed(String licenseModule);
}
