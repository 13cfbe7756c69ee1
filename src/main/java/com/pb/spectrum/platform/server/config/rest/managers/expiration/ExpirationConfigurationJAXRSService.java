/*
 * REST endpoints under /expiration that list module and data expirations and change notification
 * settings through ExpirationConfigurationManager. The listing endpoints take the nested
 * ExpirationInfo tree from previewExpirations and flatten it, through getModuleExpirationInfos,
 * getFeatureInfos and getModeInfos, into sorted ModuleInfo rows. NotificationConfigurationService
 * then adds notification settings to those rows. The destination endpoints read the whole email
 * list, change a copy and write all of it back with setDestinations. Both setters must be called
 * before requests arrive, and most failures become a 500 text/plain response carrying the
 * exception message.
 */
package com.pb.spectrum.platform.server.config.rest.managers.expiration;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.common.moduleinfo.ModuleInfo;
import com.pb.spectrum.platform.server.config.rest.common.moduleinfo.NotificationConfigurationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/expiration")
@Manager
public class ExpirationConfigurationJAXRSService {

    private static final Logger log = LoggerFactory.getLogger(ExpirationConfigurationJAXRSService.class);

    /**
     * Holds every expiration setting this service reads and writes: days to expire, destinations,
     * the enabled flag and per-resource configurations.
     */
    private ExpirationConfigurationManager expirationConfigurationManager;
    /**
     * Used by the listing endpoints to attach notification data to rows, and by setExpirationInfo
     * to save one row's configuration.
     */
    private NotificationConfigurationService notificationConfigurationService;

    public void setExpirationConfigurationManager(ExpirationConfigurationManager manager) {
        expirationConfigurationManager = manager;
    }

    public void setNotificationConfigurationService(NotificationConfigurationService notificationConfigurationService) {
        this.notificationConfigurationService = notificationConfigurationService;
    }

    @GET
    @Path("/modules")
    @Produces({ MediaType.APPLICATION_JSON })
    public List<ModuleInfo> listModuleExpirationInfo() {
        try {
            // "Modules" selects the child of the preview tree whose name is exactly that string.
            // Rows from other groups are dropped.
            List<ModuleInfo> items = getModuleExpirationInfos(expirationConfigurationManager.previewExpirations(), "Modules");
            notificationConfigurationService.setNotificationsForModuleInfos(items);
            return items;
        } catch (Exception e) {
            log.error("Error listModuleExpirationInfo", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @GET
    @Path("/databases")
    @Produces({ MediaType.APPLICATION_JSON })
    public List<ModuleInfo> listDataExpirationInfo(@QueryParam("daysToExpire") String daysToExpire) {
        try {
            // With no query parameter, the configured window is used. ?daysToExpire=30 previews
            // with 30. A non-numeric value throws NumberFormatException, which the catch below
            // turns into a 500.
            int actualDaysToExpire = daysToExpire == null ? expirationConfigurationManager.getDaysToExpire() : Integer.parseInt(daysToExpire);
            // Same flattening as the module list, but only the child named "Data" is kept.
            List<ModuleInfo> items = getModuleExpirationInfos(expirationConfigurationManager.previewExpirations(actualDaysToExpire), "Data");
            notificationConfigurationService.setNotificationsForModuleInfos(items);
            return items;
        } catch (Exception e) {
            log.error("Error listDataExpirationInfo", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("/expirationinfo")
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response setExpirationInfo(ModuleInfo expirationInfo) {
        try {
            // The service method takes a list, so the single body item is wrapped in a one-element
            // list.
            List<ModuleInfo> expInfos = new ArrayList<ModuleInfo>();
            expInfos.add(expirationInfo);
            notificationConfigurationService.setExpirationConfigurations(expInfos);
            return Response.ok().build();
        } catch (ExpirationConfigurationException e) {
            log.error("Error setExpirationInfo", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }

    }

    @GET
    @Path("/daystoexpire")
    public int getDaysToExpire() {
        try {
            return expirationConfigurationManager.getDaysToExpire();
        } catch (Exception e) {
            log.error("Error  getDaysToExpire", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("/daystoexpire")
    public Response setDaysToExpire(String daysToExpire) {
        try {
            // The body is a bare string. Integer.valueOf does not trim, so "30" is accepted, but "
            // 30" or "abc" throws and becomes a 500.
            expirationConfigurationManager.setDaysToExpire(Integer.valueOf(daysToExpire));

            return Response.ok().build();
        } catch (Exception e) {
            log.error("Error  setDaysToExpire", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @GET
    @Path("/destinations")
    @Produces({ MediaType.APPLICATION_JSON })
    public List<String> getDestinations() {
        try {
            List<String> emails = expirationConfigurationManager.getDestinations();
            if (emails != null && !emails.isEmpty()) {
                // Sorts in place the list object returned by the manager. A null list is returned
                // as null, and an empty list as empty.
                Collections.sort(emails);
            }
            return emails;
        } catch (Exception e) {
            log.error("Error getDestinations", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("/destinations")
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response setDestinations(List<String> list) {
        try {
            expirationConfigurationManager.setDestinations(list);
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Error setDestinations", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("/destinations/{email}")
    public Response addDestination(@PathParam("email") String email) {
        try {
            List<String> emails = expirationConfigurationManager.getDestinations();
            // An address already in the list gives 409 Conflict, and nothing is written back.
            if (emails != null && emails.contains(email)) {
                return Response.status(Response.Status.CONFLICT).build();
            }
            // The new entry goes into a copy, so the list object returned by getDestinations is
            // not changed. A null list starts the copy empty.
            List<String> newEmails = (emails != null) ? new ArrayList<String>(emails) : new ArrayList<String>();
            newEmails.add(email);
            expirationConfigurationManager.setDestinations(newEmails);
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Error addDestination", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @DELETE
    @Path("/destinations/{email}")
    public Response deleteDestination(@PathParam("email") String email) {
        try {
            List<String> emails = expirationConfigurationManager.getDestinations();
            // A null list or a missing address gives 404, and nothing is written back.
            if (emails == null || !emails.contains(email)) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            List<String> newEmails = new ArrayList<String>(emails);
            // remove(Object) removes only the first equal entry, so if an address was stored
            // twice, one copy remains.
            newEmails.remove(email);
            expirationConfigurationManager.setDestinations(newEmails);
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Error deleteDestination", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("/notification")
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response setNotificationConfiguration(NotificationConfiguration config) {
        try {
            List<String> emails = config.getDestinationEmails();
            if (emails != null && !emails.isEmpty()) {
                // Duplicates are counted after trimming, so ["a@x", " a@x"] becomes a set of size
                // 1 against a list of size 2 and is refused with 400. The list saved below is the
                // original, untrimmed one.
                Set<String> uniqueEmails = emails.stream().map(String::trim).collect(Collectors.toSet());
                if (uniqueEmails.size() != emails.size()) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Duplicate emails found.").type(MediaType.TEXT_PLAIN).build());
                }
            }
            // The three settings are written one at a time. If a later call throws, the earlier
            // ones stay applied.
            expirationConfigurationManager.setDestinations(emails);
            expirationConfigurationManager.setDaysToExpire(config.getDaysToExpire());
            expirationConfigurationManager.setEnabled(config.getNotificationEnabled());
            return Response.ok().build();
        } catch (WebApplicationException e) {
            log.error("Error setNotificationConfiguration", e);
            throw e;
        } catch (Exception e) {
            log.error("Error setNotificationConfiguration", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @GET
    @Path("/notification")
    @Produces({ MediaType.APPLICATION_JSON })
    public NotificationConfiguration getNotificationConfiguration() {
        try {
            NotificationConfiguration config = new NotificationConfiguration();
            config.setNotificationEnabled(expirationConfigurationManager.getEnabled());
            config.setDaysToExpire(expirationConfigurationManager.getDaysToExpire());
            List<String> emails = expirationConfigurationManager.getDestinations();
            // A null list becomes empty, so the response always has an array. The sort reorders
            // the manager's list object in place.
            emails = emails == null ? new ArrayList<>() : emails;
            Collections.sort(emails);
            config.setDestinationEmails(emails);
            return config;
        } catch (Exception e) {
            log.error("Error getNotificationConfiguration", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @GET
    @Path("/destinations/enabled")
    public boolean isEnabled() {
        try {
            return expirationConfigurationManager.getEnabled();
        } catch (Exception e) {
            log.error("Error isEnabled", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("/destinations/enabled")
    public Response setEnabled(boolean enabled) {
        try {
            expirationConfigurationManager.setEnabled(enabled);
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Error setEnabled", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @GET
    @Path("/notification/{product}/{module}/{name}")
    @Produces({ MediaType.APPLICATION_JSON })
    public DataExpirationInfo getProductResourceExpirationNotification(@PathParam("product") String product, @PathParam("module") String module,
            @PathParam("name") String name) {
        try {
            ProductResourceIdentifier id = new ProductResourceIdentifier();
            id.setProduct(product);
            id.setModule(module);
            id.setName(name);
            ExpirationConfiguration expConfig = expirationConfigurationManager.getExpirationConfiguration(id);
            DataExpirationInfo info = new DataExpirationInfo();
            // With no stored configuration, the result has null module, resource and name, and
            // sendNotification keeps its default of true.
            if (expConfig != null) {
                info.setModule(module);
                // The product path segment is reported as the database resource.
                info.setDatabaseResource(product);
                info.setName(name);
                info.setWarningPeriod(expConfig.getWarningPeriod());
                info.setSendNotification(expConfig.getSendNotification());
                info.setWarningPeriod(expConfig.getWarningPeriod());
            }
            return info;
        } catch (Throwable e) {
            log.error("Error getProductResourceExpirationNotification", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("/notification/{product}/{module}/{name}")
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response setProductResourceExpirationNotification(DataExpirationInfo info, @PathParam("product") String product,
            @PathParam("module") String module, @PathParam("name") String name) {
        try {
            ProductResourceIdentifier id = new ProductResourceIdentifier();
            id.setProduct(product);
            id.setModule(module);
            id.setName(name);
            // Only sendNotification and warningPeriod are taken from the body. The identifier
            // comes from the path, and the body's module, name and date are not used.
            ExpirationConfiguration expConfig = new ExpirationConfiguration();
            expConfig.setId(id);
            expConfig.setSendNotification(info.getSendNotification());
            expConfig.setWarningPeriod(info.getWarningPeriod());
            expirationConfigurationManager.setExpirationConfiguration(expConfig);
            return Response.ok().build();
        } catch (Throwable e) {
            log.error("Error setProductResourceExpirationNotification", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Walks the tree root → group → module → feature → mode and adds one ModuleInfo per mode under
     * the group with the given name. For example, group "Data" with module M, feature F and modes
     * A and B gives the rows (M,F,A) and (M,F,B). A null root or null top-level list gives an
     * empty result, and the rows are finally sorted with ModuleInfo.defaultComparator.
     */
    private List<ModuleInfo> getModuleExpirationInfos(ExpirationInfo expirationInfo, final String group) {
        final List<ModuleInfo> returnValue = new ArrayList<>();
        if (expirationInfo != null && expirationInfo.getExpirationInfo() != null) {
            for (ExpirationInfo info : expirationInfo.getExpirationInfo()) {
                if (group.equals(info.getName())) {
                    for (ExpirationInfo moduleInfo : info.getExpirationInfo()) {
                        getFeatureInfos(returnValue, moduleInfo);
                    }
                }
            }
        }
        Collections.sort(returnValue, ModuleInfo.defaultComparator);
        return returnValue;
    }

    private void getFeatureInfos(List<ModuleInfo> returnValue, ExpirationInfo moduleInfo) {
        // A module with no child list adds no rows.
        if (moduleInfo.getExpirationInfo() != null) {
            for (ExpirationInfo featureInfo : moduleInfo.getExpirationInfo()) {
                getModeInfos(returnValue, moduleInfo, featureInfo);
            }
        }
    }

    private void getModeInfos(List<ModuleInfo> returnValue, ExpirationInfo moduleInfo, ExpirationInfo featureInfo) {
        // A feature with no child list adds no rows. Otherwise each mode becomes one row carrying
        // its module and feature names.
        if (featureInfo.getExpirationInfo() != null) {
            for (ExpirationInfo modeInfo : featureInfo.getExpirationInfo()) {
                ModuleInfo newInfo = new ModuleInfo();
                newInfo.setModuleName(moduleInfo.getName());
                newInfo.setFeatureName(featureInfo.getName());
                newInfo.setModeName(modeInfo.getName());
                newInfo.setDaysToExpire(modeInfo.getDaysToExpire());
                // The date is copied only when present, so a mode without a date leaves the row's
                // expiration date at ModuleInfo's own default.
                if (modeInfo.getDate() != null) {
                    newInfo.setExpirationDate(modeInfo.getDate());
                }
                newInfo.setStatus(modeInfo.getStatus());
                returnValue.add(newInfo);
            }
        }
    }
}
