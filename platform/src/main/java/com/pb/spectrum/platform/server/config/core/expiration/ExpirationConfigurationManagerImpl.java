/*
 * Holds expiry notification settings in memory and builds a preview tree of what expires, under a
 * root with two groups. The "Modules" group is built from licence modes that carry a dated
 * expiration restriction, and the "Data" group from the ExpirationInfo of every Expirable bean in
 * the Spring context. Each leaf gets its warning period from the per-resource setting keyed by
 * (leaf name, module, feature), or else the requested default. checkExpirationAsSystem reads the
 * same preview and settings and mails one line per flagged leaf to the destinations. The settings
 * share this object's lock; the preview is built outside it except for the warning-period step.
 */
package com.pb.spectrum.platform.server.config.core.expiration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;
import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;

/**
 * Expiry notification settings in memory and the expiry preview: "Modules" from the licence's
 * expiring modes, "Data" from the Expirable beans; keyed (mode, module, feature) or (product, module, name).
 */
public class ExpirationConfigurationManagerImpl implements ExpirationConfigurationManager, ApplicationContextAware {

    private static final Log log = LogFactory.getLog(ExpirationConfigurationManagerImpl.class);

    private LicenseConfigurationManager licenseConfigurationManager;
    private NotificationConfigurationProvider notificationConfigurationProvider;
    private ApplicationContext applicationContext;

    /**
     * Default warning period in days, used when a leaf has no setting of its own; setDaysToExpire
     * keeps it at zero or above.
     */
    private int daysToExpire = 30;
    private boolean enabled;
    private final List<String> destinations = new ArrayList<String>();
    /**
     * Insertion-ordered, one setting per id; setting the same id again replaces the earlier
     * setting in place.
     */
    private final Map<ProductResourceIdentifier, ExpirationConfiguration> configurations = new LinkedHashMap<ProductResourceIdentifier, ExpirationConfiguration>();

    public void setLicenseConfigurationManager(LicenseConfigurationManager licenseConfigurationManager) {
        this.licenseConfigurationManager = licenseConfigurationManager;
    }

    public void setNotificationConfigurationProvider(NotificationConfigurationProvider notificationConfigurationProvider) {
        this.notificationConfigurationProvider = notificationConfigurationProvider;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public ExpirationInfo previewExpirations() throws ExpirationConfigurationException {
        // Reads the default under the lock and then builds the preview with that value, so a
        // concurrent setDaysToExpire does not change a preview already under way.
        return previewExpirations(getDaysToExpire());
    }

    /**
     * Builds Expirations > Modules > module > feature > mode. Every module and feature is added
     * even when none of its modes expires, so the tree can hold empty branches.
     */
    public ExpirationInfo previewExpirations(int daysToExpire) throws ExpirationConfigurationException {
        ExpirationInfo root = new ExpirationInfo("Expirations");
        ExpirationInfo modules = new ExpirationInfo("Modules");
        try {
            for (Module module : licenseConfigurationManager.getLicense().getModules()) {
                ExpirationInfo moduleInfo = new ExpirationInfo(module.getName());
                for (Feature feature : module.getFeatures()) {
                    ExpirationInfo featureInfo = new ExpirationInfo(feature.getName());
                    for (Mode mode : feature.getModes()) {
                        for (Restriction restriction : mode.getRestrictions()) {
                            // Only expiration restrictions with a start date give a dated leaf; a
                            // mode with two such restrictions gets two leaves of the same name.
                            if (restriction instanceof ExpirationRestriction && restriction.getStartDate() != null) {
                                Calendar expiry = Calendar.getInstance();
                                expiry.setTime(restriction.getStartDate());
                                // Expiry is the start date plus the limit taken as whole days: a
                                // limit of 30 gives a date 30 calendar days after the start.
                                expiry.add(Calendar.DATE, (int) restriction.getLimit());
                                ExpirationInfo modeInfo = new ExpirationInfo(mode.getName());
                                modeInfo.setDate(expiry.getTime());
                                // Licence expiries are marked fatal; the Data leaves keep whatever
                                // flag their beans set.
                                modeInfo.setExpirationFatal(true);
                                featureInfo.add(modeInfo);
                            }
                        }
                    }
                    moduleInfo.add(featureInfo);
                }
                modules.add(moduleInfo);
            }
        } catch (LicenseConfigurationException e) {
            // A licence read failure is rethrown as an ExpirationConfigurationException that keeps
            // the cause, and no partial preview is returned.
            throw new ExpirationConfigurationException(e.getMessage(), e);
        }
        ExpirationInfo data = new ExpirationInfo("Data");
        // Each Expirable bean contributes its own subtree as built; a bean returning null is left
        // out.
        for (Expirable expirable : applicationContext.getBeansOfType(Expirable.class).values()) {
            ExpirationInfo info = expirable.getExpirationInfo();
            if (info != null) {
                data.add(info);
            }
        }
        root.add(modules);
        root.add(data);
        // Warning periods are applied last, after both groups exist, so Data leaves get them too.
        // Only nodes at the fourth level below the root are touched, so shallower Data subtrees
        // keep what their beans set.
        applyWarningPeriods(root, daysToExpire);
        return root;
    }

    /** Gives each mode-level item (group, module, feature, item) its own warning period or the default. */
    private synchronized void applyWarningPeriods(ExpirationInfo root, int defaultDays) {
        for (ExpirationInfo group : root.getExpirationInfo()) {
            for (ExpirationInfo module : group.getExpirationInfo()) {
                for (ExpirationInfo feature : module.getExpirationInfo()) {
                    for (ExpirationInfo item : feature.getExpirationInfo()) {
                        ExpirationConfiguration configuration = configurations.get(
                                new ProductResourceIdentifier(item.getName(), module.getName(), feature.getName()));
                        item.setWarningPeriod(configuration != null ? configuration.getWarningPeriod() : defaultDays);
                    }
                }
            }
        }
    }

    public synchronized int getDaysToExpire() throws ExpirationConfigurationException {
        return daysToExpire;
    }

    public synchronized void setDaysToExpire(int daysToExpire) throws ExpirationConfigurationException {
        // Zero is allowed; a negative value is refused and the old value stays.
        if (daysToExpire < 0) {
            throw new ExpirationConfigurationException("Days to expire must not be negative: " + daysToExpire);
        }
        this.daysToExpire = daysToExpire;
    }

    public synchronized boolean getEnabled() throws ExpirationConfigurationException {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) throws ExpirationConfigurationException {
        this.enabled = enabled;
    }

    public synchronized List<String> getDestinations() throws ExpirationConfigurationException {
        // Returns a copy, so callers can change it without touching the stored list.
        return new ArrayList<String>(destinations);
    }

    public synchronized void setDestinations(List<String> destinations) throws ExpirationConfigurationException {
        // Replaces the whole list; a null argument leaves it empty.
        this.destinations.clear();
        if (destinations != null) {
            this.destinations.addAll(destinations);
        }
    }

    public synchronized Collection<ExpirationConfiguration> listExpirationConfigurations() throws ExpirationConfigurationException {
        return new ArrayList<ExpirationConfiguration>(configurations.values());
    }

    public synchronized ExpirationConfiguration getExpirationConfiguration(ProductResourceIdentifier id) throws ExpirationConfigurationException {
        return configurations.get(id);
    }

    public ExpirationConfiguration getExpirationConfiguration(String mode, String module, String feature) throws ExpirationConfigurationException {
        return getExpirationConfiguration(new ProductResourceIdentifier(mode, module, feature));
    }

    public synchronized void setExpirationConfiguration(ExpirationConfiguration configuration) throws ExpirationConfigurationException {
        // A null id is refused because the id is the map key that every lookup and replacement
        // uses.
        if (configuration.getId() == null) {
            throw new ExpirationConfigurationException("An expiration setting needs an id.");
        }
        configurations.put(configuration.getId(), configuration);
    }

    /** Mails the destinations a line for each item that has expired or is in its warning period. */
    public void checkExpirationAsSystem() throws ExpirationConfigurationException {
        List<String> to = getDestinations();
        // Nothing is built or sent when notifications are off or no destination is set.
        if (!getEnabled() || to.isEmpty()) {
            return;
        }
        StringBuilder message = new StringBuilder();
        for (ExpirationInfo group : previewExpirations().getExpirationInfo()) {
            for (ExpirationInfo module : group.getExpirationInfo()) {
                for (ExpirationInfo feature : module.getExpirationInfo()) {
                    for (ExpirationInfo item : feature.getExpirationInfo()) {
                        ExpirationConfiguration configuration = getExpirationConfiguration(item.getName(), module.getName(), feature.getName());
                        Expirable.STATUS status = item.getStatus();
                        // A leaf is reported when its status is not OKAY and it either has no
                        // setting of its own or has one that asks for notification, so a setting
                        // with sendNotification false silences just that leaf.
                        if (status != Expirable.STATUS.OKAY && (configuration == null || configuration.getSendNotification())) {
                            message.append(group.getName()).append(": ").append(module.getName()).append(" / ")
                                    .append(feature.getName()).append(" / ").append(item.getName()).append(" ")
                                    .append(status).append(" (expiry ").append(item.getDate()).append(")\n");
                        }
                    }
                }
            }
        }
        // With nothing to report no mail is sent, and a missing notification provider only raises
        // an error once there is something to send.
        if (message.length() == 0) {
            return;
        }
        if (notificationConfigurationProvider == null) {
            throw new ExpirationConfigurationException("No mail server is set up to send expiry notifications.");
        }
        Notification notification = new Notification();
        notification.setSubject("Expiry notification");
        notification.setMessage(message.toString());
        notification.setDestinations(to);
        try {
            // A failed send is rethrown as ExpirationConfigurationException, so the success log
            // line is written only after send returns.
            notificationConfigurationProvider.send(notification);
            log.info("Expiry notification sent to " + to);
        } catch (NotificationConfigurationException e) {
            throw new ExpirationConfigurationException(e.getMessage(), e);
        }
    }
}
