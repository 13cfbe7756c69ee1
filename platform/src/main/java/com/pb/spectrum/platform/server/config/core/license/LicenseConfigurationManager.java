package com.pb.spectrum.platform.server.config.core.license;

import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

/**
 * The installed licence, as the REST services show and export it.
 */
public interface LicenseConfigurationManager {

    License getLicense() throws LicenseConfigurationException;

    /** The licence file's contents. */
    String getLicenseXML() throws LicenseConfigurationException;
}
