/*
 * Exposes per-application settings over REST under /settings. The endpoints list all settings of
 * an application, fetch one by key, store one from a JSON body, and delete one by key. Each
 * endpoint passes its path values to the injected SettingConfigurationManager and returns the
 * manager's result. Any exception from the manager is logged and rethrown as a
 * WebApplicationException carrying a 500 response whose plain-text body is the exception message.
 */
package com.pb.spectrum.platform.server.config.rest.managers.setting;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.core.setting.Setting;
import com.pb.spectrum.platform.server.config.core.setting.SettingConfigurationManager;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/settings")
@Manager
public class SettingConfigurationJAXRSService {
    private static final Logger log = LoggerFactory.getLogger(SettingConfigurationJAXRSService.class);

    private SettingConfigurationManager settingConfigurationManager;

    /**
     * Setter injection point; the manager must be set before any request is served, as every
     * endpoint calls it without a null check.
     */
    public void setSettingConfigurationManager(SettingConfigurationManager settingConfigurationManager) {
        this.settingConfigurationManager = settingConfigurationManager;
    }

    @GET
    @Path("/{application}")
    @Produces("application/json")
    public List<Setting> getSettings(@PathParam("application") String application) {
        try {
            return settingConfigurationManager.get(application);
        } catch (Exception e) {
            log.error("Error getSettings", e);
            // Wrapping the cause keeps it attached, while the prebuilt response fixes status 500
            // and a text/plain body; if the exception has no message the entity is null.
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    @GET
    @Path("/{application}/{key}")
    @Produces("application/json")
    public Setting getSetting(@PathParam("application") String application, @PathParam("key") String key) {
        try {
            return settingConfigurationManager.get(application, key);
        } catch (Exception e) {
            log.error("Error getSetting", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    @PUT
    @Path("/{application}")
    @Consumes("application/json")
    public void setSetting(@PathParam("application") String application, Setting setting) {
        try {
            settingConfigurationManager.set(application, setting);
        } catch (Exception e) {
            log.error("Error eetSetting", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    @DELETE
    @Path("/{application}/{key}")
    @Consumes("application/json")
    public void deleteSetting(@PathParam("application") String application, @PathParam("key") String key) {
        try {
            // Both identifiers come from the path, so no request body is read here.
            settingConfigurationManager.remove(application, key);
        } catch (Exception e) {
            log.error("Error deleteSetting", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

}
