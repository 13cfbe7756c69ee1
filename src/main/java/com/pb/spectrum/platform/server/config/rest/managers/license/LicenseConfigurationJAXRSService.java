/*
 * Serves the product license over REST under /license, reading it from LicenseConfigurationManager
 * each time a request comes in. It can return the whole license as JSON, as a flat list of
 * per-mode rows, or as raw XML. For the row list, getModuleInfos walks the module → feature → mode
 * → restriction tree and emits one ModuleInfo per mode. It fills in usage and expiration figures,
 * and takes warning settings from ExpirationConfigurationManager, falling back to its global
 * defaults. The managers are injected through setters and must be set before a request arrives. A
 * checked failure from them is logged and returned as a 500 response with the message as plain
 * text.
 */
package com.pb.spectrum.platform.server.config.rest.managers.license;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.manager.Manager;
import com.g1.dcg.managers.license.License;
import com.g1.dcg.managers.license.LicenseConverter;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;
import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.common.moduleinfo.ModuleInfo;
import com.pb.spectrum.platform.server.config.rest.common.moduleinfo.NotificationConfigurationService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/license")
@Manager
public class LicenseConfigurationJAXRSService
{
    private static final Logger log = LoggerFactory
            .getLogger(LicenseConfigurationJAXRSService.class);

    private static final String     USAGE_RESTRICTION      = "Usage";
    private static final String     EXPIRATION_RESTRICTION = "Expiration";

    private LicenseConfigurationManager licenseConfigManager;
    private ExpirationConfigurationManager expirationConfigurationManager;
    private NotificationConfigurationService notificationConfigurationService;

    
    /**
     * Keys are exact runtime classes, because getModuleInfos looks them up with
     * restriction.getClass(); a subclass of either restriction type would not match. The mapped
     * strings are the switch labels that getModuleInfos handles.
     */
    private Map<Class, String> restrictionNameMap = new HashMap<Class, String>();

    /**
     * @param notificationConfigurationService the notificationConfigurationService to set
     */
    public void setNotificationConfigurationService(
            NotificationConfigurationService notificationConfigurationService)
    {
        this.notificationConfigurationService = notificationConfigurationService;
    }

    public LicenseConfigurationJAXRSService()
    {
        // These two entries are the only restriction kinds that get values copied into a
        // ModuleInfo.
        restrictionNameMap.put(UsageRestriction.class, USAGE_RESTRICTION);
        restrictionNameMap.put(ExpirationRestriction.class, EXPIRATION_RESTRICTION);
    }

    public void setLicenseConfigurationManager(LicenseConfigurationManager configManager)
    {
        this.licenseConfigManager = configManager;
    }

    public void setExpirationConfigurationManager(
            ExpirationConfigurationManager expirationConfigurationManager)
    {
        this.expirationConfigurationManager = expirationConfigurationManager;
    }

    @GET
    @Path("/")
    @Produces("application/json")
    public License getLicense()
    {
        try
        {
            // This is the internal config-API license; LicenseConverter turns it into the public
            // License type that is serialized as JSON.
            com.pb.spectrum.platform.server.config.api.license.License internalLicense = licenseConfigManager.getLicense();
            // public API Licence
            return new LicenseConverter().fromInternalLicense(internalLicense);
        }
        catch (LicenseConfigurationException e)
        {
            log.error("Error getLicense", e);
            // The exception is kept as the cause, and the response carries a 500 status with
            // e.getMessage() as a text/plain body.
            throw new WebApplicationException(e,
                    Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    @GET
    @Path("/modules")
    @Produces("application/json")
    public List<ModuleInfo> getModuleLicense()
    {
        try
        {
            com.pb.spectrum.platform.server.config.api.license.License internalLicense = licenseConfigManager.getLicense();
            // getModuleInfos also reads expiration settings, which is why
            // ExpirationConfigurationException is caught here as well.
            return getModuleInfos(internalLicense);
        }
        catch (LicenseConfigurationException | ExpirationConfigurationException e)
        {
            log.error("Error getModuleLicense", e);
            throw new WebApplicationException(e,
                    Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    @GET
    @Path("/license.lic")
    @Produces("application/xml")
    public Response exportLicense()
    {
        try
        {
            String license = licenseConfigManager.getLicenseXML();
            // The Content-Disposition attachment header makes a browser save the XML body as a
            // file named license.lic instead of showing it.
            return Response
                    .ok(license)
                    .header("Content-Disposition", "attachment; filename=license.lic").build();
        }
        catch (LicenseConfigurationException e)
        {
            log.error("Error exportLicense", e);
            throw new WebApplicationException(e,
                    Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    @GET
    @Path("/export")
    @Produces("application/xml")
    public String exportLicenseString()
    {
        try
        {
            // Returns the same XML as exportLicense, but as a bare string body with no download
            // header.
            return licenseConfigManager.getLicenseXML();
        }
        catch (LicenseConfigurationException e)
        {
            log.error("Error exportLicenseString", e);
            throw new WebApplicationException(e,
                    Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    private List<ModuleInfo> getModuleInfos(com.pb.spectrum.platform.server.config.api.license.License license)
            throws ExpirationConfigurationException
    {
        // The defaults are read before the null checks, so a failure here is thrown even when the
        // license is empty. They apply to any mode that has no expiration configuration of its
        // own.
        boolean defaultSendNotification = expirationConfigurationManager.getEnabled();
        int defaultWarningPeriod = expirationConfigurationManager.getDaysToExpire();
        List<ModuleInfo> moduleInfos = new ArrayList<>();
        // A null license, null modules or an empty module list gives an empty list, not an error.
        if(license == null)
        {
            return moduleInfos;
        }
        List<Module> modules = license.getModules();
        if (modules == null || modules.isEmpty())
        {
            return moduleInfos;
        }
        for (Module module : modules)
        {
            List<Feature> features = module.getFeatures();
            // Modules with no features, and features with no modes, contribute no rows.
            if (features == null || features.isEmpty())
            {
                continue;
            }
            for (Feature feature : features)
            {
                List<Mode> modes = feature.getModes();
                if (modes == null || modes.isEmpty())
                {
                    continue;
                }
                for (Mode mode : modes)
                {
                    ModuleInfo moduleInfo = new ModuleInfo();
                    moduleInfo.setModuleName(module.getName());
                    moduleInfo.setFeatureName(feature.getName());
                    moduleInfo.setModeName(mode.getName());

                    List<Restriction> restrictions = mode.getRestrictions();
                    // The row is added before its restrictions are examined, so a mode without
                    // restrictions still appears, with only its three names set.
                    moduleInfos.add(moduleInfo);
                    if (restrictions == null || restrictions.isEmpty())
                    {
                        continue;
                    }
                    for (Restriction restriction : restrictions)
                    {
                        String restrictionName = restrictionNameMap.get(restriction.getClass());
                        switch (restrictionName)
                        {
                        case USAGE_RESTRICTION:
                            long limit = restriction.getLimit();
                            long usage = ((UsageRestriction) restriction).getUsages();
                            moduleInfo.setTransactionLimit(limit);
                            // Remaining is limit minus usages with no clamping: a limit of 1000
                            // with 250 usages gives 750, and usage above the limit gives a
                            // negative value.
                            moduleInfo.setTransactionRemaining(limit - usage);
                            break;
                        case EXPIRATION_RESTRICTION:
                            // For an expiration restriction, the limit is a number of days counted
                            // from the start date.
                            limit = restriction.getLimit();
                            moduleInfo.setExpirationLimit(limit);

                            // Without a start date, only the expiration limit is set; warning
                            // period, days to expire, expiry date and status stay unset.
                            if(restriction.getStartDate() != null)
                            {
                                ExpirationConfiguration expConfig = expirationConfigurationManager.getExpirationConfiguration(
                                        mode.getName(), module.getName(), feature.getName());
                                // A per-mode ExpirationConfiguration, looked up by mode, module
                                // and feature name, overrides both global defaults.
                                int warningPeriod = expConfig != null ? expConfig.getWarningPeriod() : defaultWarningPeriod;
                                boolean sendNotification = expConfig != null ? expConfig.getSendNotification() : defaultSendNotification;
                                moduleInfo.setWarningPeriod(warningPeriod);
                                moduleInfo.setSendNotification(sendNotification);
                                // exp becomes the start date plus limit days; only its year, month
                                // and day are used below.
                                Calendar exp = Calendar.getInstance();
                                exp.setTime(restriction.getStartDate());
                                exp.add(Calendar.DAY_OF_YEAR, (int)restriction.getLimit());
                                Calendar now = Calendar.getInstance();
                                // Calendar.MONTH is zero-based, so 1 is added before building the
                                // date-only value for today.
                                Date startDate = new Date(now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, now.get(Calendar.DATE));
                                Calendar then = Calendar.getInstance();
                                then.setTime(exp.getTime());
                                Date endDate = new Date(then.get(Calendar.YEAR), then.get(Calendar.MONTH)+1, then.get(Calendar.DATE));
                                // Both endpoints are date-only values, so the time of day does not
                                // affect the day count between today and the expiry day.
                                long daysRemaining = startDate.daysBetween(endDate);
                                moduleInfo.setDaysToExpire(daysRemaining);
                                // This is the same expiry moment as exp, but kept with the start
                                // date's time of day for display.
                                java.util.Date expiryDate = addDays(restriction.getStartDate(), (int)limit);
                                moduleInfo.setExpirationDate(expiryDate);
                                // With a warning period of 14: 0 or fewer days remaining gives
                                // EXPIRED, 1 to 14 gives WARNING, and 15 or more gives OKAY.
                                if(daysRemaining <= 0){
                                    moduleInfo.setStatus(Expirable.STATUS.EXPIRED);
                                }else if(daysRemaining <=  warningPeriod){
                                    moduleInfo.setStatus(Expirable.STATUS.WARNING);
                                }else{
                                    moduleInfo.setStatus(Expirable.STATUS.OKAY);
                                }
                            }
                            break;
                        default:
                            break;
                        }
                    }                    
                }
            }            
        }
        // Row order is whatever ModuleInfo.defaultComparator defines, not the order of the license
        // tree.
        Collections.sort(moduleInfos, ModuleInfo.defaultComparator);
        return moduleInfos;
    }

    /**
     * Calendar.add rolls over month and year boundaries, for example Jan 25 plus 10 days gives Feb
     * 4; a negative count moves backwards.
     */
    private java.util.Date addDays(java.util.Date startDate, int days)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }
    
}
