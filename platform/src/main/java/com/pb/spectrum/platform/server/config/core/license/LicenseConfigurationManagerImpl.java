package com.pb.spectrum.platform.server.config.core.license;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationProvider;

/**
 * The installed licence. This server has no licence installer and accepts no licence file, so no
 * licence is installed: the licence has no modules and there is no licence file to export.
 */
public class LicenseConfigurationManagerImpl implements LicenseConfigurationManager, LicenseConfigurationProvider {

    private static final Log log = LogFactory.getLog(LicenseConfigurationManagerImpl.class);

    public License getLicense() throws LicenseConfigurationException {
        return new License();
    }

    public String getLicenseXML() throws LicenseConfigurationException {
        throw new LicenseConfigurationException("No licence is installed.");
    }

    public void updateConfiguration() {
        log.info("No licence is installed; licensed modules stay unavailable.");
    }
}
