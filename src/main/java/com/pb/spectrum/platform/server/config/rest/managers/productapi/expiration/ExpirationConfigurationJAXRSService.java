/*
 * Exposes REST endpoints that read and write the expiration notification settings of one product
 * resource, named by product, module and name in the path. Both calls build a
 * ProductResourceIdentifier from those three path values and go through the injected
 * ExpirationConfigurationManager, which must be set before any request. A read maps the stored
 * ExpirationConfiguration into a DataExpirationInfo, and a write maps the request body back into a
 * new configuration. Any failure becomes a 500 response whose plain-text body is the exception
 * message.
 */
package com.pb.spectrum.platform.server.config.rest.managers.productapi.expiration;

import com.g1.dcg.manager.ProductAPI;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains operations used to set and get the Product expiration
 * notification properties.
 */
@ProductAPI
@Path("/expiration")
public class ExpirationConfigurationJAXRSService {

    private static final Logger log = LoggerFactory.getLogger(ExpirationConfigurationJAXRSService.class);
    private ExpirationConfigurationManager expirationConfigurationManager;

    /**
     * Sets the ExpirationConfigurationManager object.
     *
     * @param manager the ExpirationConfigurationManager
     */
    public void setExpirationConfigurationManager(ExpirationConfigurationManager manager) {
        // Injection point; until this is called, both endpoints fail with a NullPointerException
        // that surfaces as a 500.
        this.expirationConfigurationManager = manager;

    }

    /**
     * Gets the DataExpirationInfo for the given product resource.
     *
     * @param product the product name.
     * @param module  the module name.
     * @param name    the resource name.
     * @return the DataExpirationInfo for the given product resource.
     */
    @GET
    @Path("/notification/{product}/{module}/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public DataExpirationInfo getProductResourceExpirationNotification(@PathParam("product") String product,
                                                                       @PathParam("module") String module,
                                                                       @PathParam("name") String name) {
        try {
            ProductResourceIdentifier id = new ProductResourceIdentifier();
            id.setProduct(product);
            id.setModule(module);
            id.setName(name);
            ExpirationConfiguration expConfig = expirationConfigurationManager.getExpirationConfiguration(id);
            DataExpirationInfo dataExpInfo = new DataExpirationInfo();

            // With no stored configuration the caller still gets an object, not a 404. Every field
            // is left unset except sendNotification, which DataExpirationInfo starts as true.
            if (expConfig != null) {
                dataExpInfo.setModule(module);
                // The product path value is reported as the database resource. No date is set
                // here, only name, warning period and notification flag.
                dataExpInfo.setDatabaseResource(product);
                dataExpInfo.setName(name);
                dataExpInfo.setWarningPeriod(expConfig.getWarningPeriod());
                dataExpInfo.setSendNotification(expConfig.getSendNotification());
            }

            return dataExpInfo;

        } catch (Throwable e) {
            log.error("Error getProductResourceExpirationNotification", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).
                    type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Sets the DataExpirationInfo for the given product resource.
     *
     * @param dataExpInfo the expiration notification settings.
     * @param product     the product name.
     * @param module      the module name.
     * @param name        the resource name.
     */
    @PUT
    @Path("/notification/{product}/{module}/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setProductResourceExpirationNotification(DataExpirationInfo dataExpInfo,
                                                             @PathParam("product") String product,
                                                             @PathParam("module") String module,
                                                             @PathParam("name") String name) {
        try {
            ProductResourceIdentifier id = new ProductResourceIdentifier();
            id.setProduct(product);
            id.setModule(module);
            id.setName(name);
            // Only sendNotification and warningPeriod are taken from the body; module, name, date
            // or resource in the body are ignored, because the path alone identifies the resource.
            ExpirationConfiguration expConfig = new ExpirationConfiguration();
            expConfig.setId(id);
            // A body without sendNotification keeps the true default from the no-arg constructor,
            // so notifications are switched on. A missing body leaves dataExpInfo null and ends in
            // a 500.
            expConfig.setSendNotification(dataExpInfo.getSendNotification());
            expConfig.setWarningPeriod(dataExpInfo.getWarningPeriod());
            expirationConfigurationManager.setExpirationConfiguration(expConfig);
            // Answers 200 with no entity once the manager returns.
            return Response.ok().build();
        } catch (Throwable e) {
            log.error("Error setProductResourceExpirationNotification", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).
                    type(MediaType.TEXT_PLAIN).build());
        }
    }

}
