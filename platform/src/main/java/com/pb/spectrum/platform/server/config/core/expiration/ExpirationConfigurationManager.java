package com.pb.spectrum.platform.server.config.core.expiration;

import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.util.Collection;
import java.util.List;

/**
 * Expiry notification settings: the default warning period, whether notifications are sent, the
 * addresses, per-resource settings; and the preview of what expires ("Modules" for licences,
 * "Data" for data resources).
 */
public interface ExpirationConfigurationManager extends ExpirationConfigurationProvider {

    ExpirationInfo previewExpirations() throws ExpirationConfigurationException;

    ExpirationInfo previewExpirations(int daysToExpire) throws ExpirationConfigurationException;

    int getDaysToExpire() throws ExpirationConfigurationException;

    void setDaysToExpire(int daysToExpire) throws ExpirationConfigurationException;

    boolean getEnabled() throws ExpirationConfigurationException;

    void setEnabled(boolean enabled) throws ExpirationConfigurationException;

    List<String> getDestinations() throws ExpirationConfigurationException;

    void setDestinations(List<String> destinations) throws ExpirationConfigurationException;

    Collection<ExpirationConfiguration> listExpirationConfigurations() throws ExpirationConfigurationException;

    /** The setting of a resource, or null. */
    ExpirationConfiguration getExpirationConfiguration(ProductResourceIdentifier id) throws ExpirationConfigurationException;

    /** The setting of a licensed mode of a module's feature, or null. */
    ExpirationConfiguration getExpirationConfiguration(String mode, String module, String feature) throws ExpirationConfigurationException;

    void setExpirationConfiguration(ExpirationConfiguration configuration) throws ExpirationConfigurationException;
}
