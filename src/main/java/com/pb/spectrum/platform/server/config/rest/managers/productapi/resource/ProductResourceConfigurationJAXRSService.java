/*
 * Serves the database resource pools of product modules over REST, converting between
 * DatabaseResourceConfiguration objects on the wire and the ProductResourceConfiguration objects
 * held by the configuration manager. Each write first checks through isResourceExist whether the
 * pool named by product, module and name exists. It answers 404, 409 or 406 with a plain-text
 * message before changing anything. Updates then list the pools of the product and module again
 * and change the first one whose name matches without regard to case. Any
 * ProductResourceConfigurationException from the manager is logged and turned into a 500 response
 * carrying its message.
 */
package com.pb.spectrum.platform.server.config.rest.managers.productapi.resource;

import com.g1.dcg.manager.ProductAPI;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ProductAPI
@Path("/resource")
public class ProductResourceConfigurationJAXRSService {

    private static final Logger log = LoggerFactory.getLogger(ProductResourceConfigurationJAXRSService.class);
    /**
     * Set through its setter before any request is served; every endpoint reads and writes pools
     * through it.
     */
    private ProductResourceConfigurationManager productResourceConfigurationManager;

    public void setProductResourceConfigurationManager(ProductResourceConfigurationManager configManager) {
        this.productResourceConfigurationManager = configManager;
    }

    //	====================================================================================================
    // 	API save and update
    //	====================================================================================================
    
    @POST
    @Path("/dbresources")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createProductConfigurations(List<DatabaseResourceConfiguration> configurations) {
        // Every entry is checked before the first is created, so a request that fails a check
        // creates nothing. Once creation starts, this method does not remove entries already
        // created if a later create throws; the caller then gets a 500.
        try {
            // validate all entries before creating any of them
            for (DatabaseResourceConfiguration configuration : configurations) {
                // An entry with an empty product, module or name is never reported as existing, so
                // it passes this check.
                if (isResourceExist(configuration.getProduct(), configuration.getModule(), configuration.getName())) {
                    return Response.status(Status.CONFLICT).entity("Resource with this name already exists")
                            .type(MediaType.TEXT_PLAIN).build();
                }
                // Only exactly zero is turned away here; a DatabaseResourceConfiguration whose
                // maxActive was never set holds zero.
                if (configuration.getMaxActive() == 0) {
                    return Response.status(Status.NOT_ACCEPTABLE).entity("Invalid value for max active")
                            .type(MediaType.TEXT_PLAIN).build();
                }
            }
            for (DatabaseResourceConfiguration configuration : configurations) {
                ProductResourceConfiguration prConfig = convertDbConfig(configuration);
                productResourceConfigurationManager.create(prConfig);
            }
            return Response.ok().build();
        } catch (ProductResourceConfigurationException e) {
            log.error("Error createProductConfigurations", e);
            Response res = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage())
                    .type(MediaType.TEXT_PLAIN).build();
            // Throwing WebApplicationException with a built Response makes JAX-RS send that
            // response: status 500 with the manager's message as plain text.
            throw new WebApplicationException(res);
        }
    }

    @PUT
    @Path("/dbresources/{product}/{module}/{name}/poolsize")
    public Response updateMaxActive(@PathParam("product") String product, @PathParam("module") String module,
            @PathParam("name") String name, String size) {
        try {
            if (!isResourceExist(product, module, name)) {
                return Response.status(Status.NOT_FOUND).entity("Resource not found").type(MediaType.TEXT_PLAIN)
                        .build();
            }
            // The body is the new pool size as plain text, e.g. "20". A body that is not an
            // integer, including one with surrounding spaces or a newline, makes parseInt throw
            // NumberFormatException, which the catch below does not handle.
            if (Integer.parseInt(size) == 0) {
                return Response.status(Status.NOT_ACCEPTABLE).entity("Invalid value for max active")
                        .type(MediaType.TEXT_PLAIN).build();
            }
            Collection<ProductResourceConfiguration> prConfigs = productResourceConfigurationManager
                    .listProductResourceConfigurations(product, module);

            for (ProductResourceConfiguration config : prConfigs) {
                // Names match without regard to case, as in isResourceExist, so a path name of
                // POOL finds a pool named pool. The break stops after the first match.
                if (config.getId().getName().equalsIgnoreCase(name)) {
                    config.setMaxActive(Integer.parseInt(size));
                    productResourceConfigurationManager.update(config);
                    break;
                }
            }
            // Returns 200 whether or not the loop found a match.
            return Response.ok().build();
        } catch (ProductResourceConfigurationException e) {
            log.error("Error updateMaxActive", e);
            Response res = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage())
                    .type(MediaType.TEXT_PLAIN).build();
            throw new WebApplicationException(res);
        }
    }

    @PUT
    @Path("/dbresources")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateConfigurations(List<DatabaseResourceConfiguration> configurations) {
        try {
            // As in create, all entries are checked before any is changed.
            for (DatabaseResourceConfiguration configuration : configurations) {
                if (!isResourceExist(configuration.getProduct(), configuration.getModule(), configuration.getName())) {
                    return Response.status(Status.NOT_FOUND).entity("Resource not found").type(MediaType.TEXT_PLAIN)
                            .build();
                }
                if (configuration.getMaxActive() == 0) {
                    return Response.status(Status.NOT_ACCEPTABLE).entity("Invalid value for max active")
                            .type(MediaType.TEXT_PLAIN).build();
                }
            }
            for (DatabaseResourceConfiguration configuration : configurations) {
                Collection<ProductResourceConfiguration> prConfigs = productResourceConfigurationManager
                        .listProductResourceConfigurations(configuration.getProduct(), configuration.getModule());

                for (ProductResourceConfiguration config : prConfigs) {
                    if (config.getId().getName().equalsIgnoreCase(configuration.getName())) {
                        config.setMaxActive(configuration.getMaxActive());
                        // Both maxActive and properties are replaced; the pool's properties are
                        // set to a copy of the request's map, so the stored configuration does not
                        // share it.
                        config.setProperties(new HashMap<>(configuration.getProperties()));
                        productResourceConfigurationManager.update(config);
                        break;
                    }
                }
            }

            return Response.ok().build();
        } catch (ProductResourceConfigurationException e) {
            log.error("Error updateConfigurations", e);
            Response res = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage())
                    .type(MediaType.TEXT_PLAIN).build();
            throw new WebApplicationException(res);
        }
    }

    @DELETE
    @Path("/dbresources/{product}/{module}/{name}")
    public Response deleteConfiguration(@PathParam("product") String product, @PathParam("module") String module,
            @PathParam("name") String name) {
        try {
            if (!isResourceExist(product, module, name)) {
                return Response.status(Status.NOT_FOUND).entity("Resource not found").type(MediaType.TEXT_PLAIN)
                        .build();
            }
            // The existence check ignores case, but the identifier passed to delete carries
            // product, module and name exactly as written in the path.
            ProductResourceIdentifier id = new ProductResourceIdentifier();
            id.setModule(module);
            id.setName(name);
            id.setProduct(product);
            productResourceConfigurationManager.delete(id);
            return Response.ok().build();
        } catch (ProductResourceConfigurationException e) {
            log.error("Error deleteConfiguration", e);
            Response res = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage())
                    .type(MediaType.TEXT_PLAIN).build();
            throw new WebApplicationException(res);
        }
    }

//	====================================================================================================
    // End API save and update
    //	====================================================================================================

    @GET
    @Path("/dbresources/{product}/{module}/names")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<String> listProductConfigurationNames(@PathParam("product") String product,
           @PathParam("module") String module) {
        
        try {
            // Returns only the names, in the order the manager lists the pools.
            return productResourceConfigurationManager.listProductResourceConfigurations(product, module).stream()
                            .map(resource -> resource.getId().getName())
                            .collect(Collectors.toList());
   
        } catch (ProductResourceConfigurationException e) {
            log.error("Error listProductConfigurationNames", e);
            Response res = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage())
                    .type(MediaType.TEXT_PLAIN).build();
            throw new WebApplicationException(res);
        }
    }
    
    @GET
    @Path("/dbresources/{product}/{module}")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<DatabaseResourceConfiguration> getProductConfigurations(@PathParam("product") String product, @PathParam("module") String module) {
        try {
            Collection<ProductResourceConfiguration> prConfigs = productResourceConfigurationManager.listProductResourceConfigurations(product, module);
            return convertProductConfigList(prConfigs);            
        } catch (ProductResourceConfigurationException e) {
            log.error("Error getProductConfigurations", e);
            Response res = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage())
                    .type(MediaType.TEXT_PLAIN).build();
            throw new WebApplicationException(res);
        }
    }

    @GET
    @Path("/dbresources/{product}/{module}/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public DatabaseResourceConfiguration getProductConfiguration(@PathParam("product") String product, @PathParam("module") String module, @PathParam("name") String name) {
        try {
            Collection<ProductResourceConfiguration> prConfigs = productResourceConfigurationManager.listProductResourceConfigurations(product, module);
            if (prConfigs != null) {
                for (ProductResourceConfiguration config : prConfigs) {
                    // Here the name must match exactly, case included, unlike the update and
                    // delete endpoints. A name those endpoints accept in another case therefore
                    // gets 404 here.
                    if (config.getId().getName().equals(name)) {
                        return convertProductConfig(config);
                    }
                }
            }
            // This WebApplicationException is not a ProductResourceConfigurationException, so it
            // passes through the catch below unchanged as a 404.
            Response res = Response.status(Status.NOT_FOUND).entity("Resource not found").type(MediaType.TEXT_PLAIN).build();
            throw new WebApplicationException(res);            
        } catch (ProductResourceConfigurationException e) {
            log.error("Error getProductConfiguration", e);
            Response res = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage())
                    .type(MediaType.TEXT_PLAIN).build();
            throw new WebApplicationException(res);
        }
    }

    /**
     * A null or empty product, module or name yields false without asking the manager. The lookup
     * goes through getProductConfigurations, so a manager failure there arrives as a
     * WebApplicationException with status 500, not as the declared checked exception.
     */
    private boolean isResourceExist(String product, String module, String name)
			throws ProductResourceConfigurationException {

		if (StringUtils.isEmpty(product) || StringUtils.isEmpty(module) || StringUtils.isEmpty(name)) {
			return false;
		}

		Collection<DatabaseResourceConfiguration> dbConfigs = getProductConfigurations(product, module);
		if (dbConfigs != null && !dbConfigs.isEmpty()) {
			for (DatabaseResourceConfiguration dbConfig : dbConfigs) {
				// Case is ignored, e.g. a request for Pool1 finds an existing pool1.
				if (name.equalsIgnoreCase(dbConfig.getName())) {
					return true;
				}
			}
		}
		return false;
	}

    private Collection<DatabaseResourceConfiguration> convertProductConfigList(Collection<ProductResourceConfiguration> productResourceConfigurations) throws ProductResourceConfigurationException {
        Collection<DatabaseResourceConfiguration> dbConfigs = new ArrayList<>();
        // A null list from the manager yields an empty collection.
        if (productResourceConfigurations != null) {
	        for (ProductResourceConfiguration prConfig : productResourceConfigurations) {
	            DatabaseResourceConfiguration dbConfig = convertProductConfig(prConfig);
	            dbConfigs.add(dbConfig);
	        }
        }
        return dbConfigs;
    }
    
    private DatabaseResourceConfiguration convertProductConfig(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        DatabaseResourceConfiguration dbConfig = new DatabaseResourceConfiguration();
        // A configuration without an identifier gives an object whose product, module and name
        // stay null.
        if (configuration.getId() != null) {
            String product = configuration.getId().getProduct();
            String module = configuration.getId().getModule();
            dbConfig.setModule(module);
            dbConfig.setProduct(product);
            dbConfig.setName(configuration.getId().getName());
        }
        // Properties are copied; when they are absent, the new object keeps its own empty map.
        if (configuration.getProperties() != null) {
        	dbConfig.setProperties(new HashMap<>(configuration.getProperties()));
        }
        dbConfig.setMaxActive(configuration.getMaxActive());
        return dbConfig;
    }

    private ProductResourceConfiguration convertDbConfig(DatabaseResourceConfiguration configuration) {
    	 
    	ProductResourceConfiguration prConfig = new ProductResourceConfiguration();
		ProductResourceIdentifier prId = new ProductResourceIdentifier();
		prId.setModule(configuration.getModule());
		prId.setName(configuration.getName());
		prId.setProduct(configuration.getProduct());
		prConfig.setId(prId);				
        // The request's map is passed on as is, not copied, unlike in the update path.
        prConfig.setProperties(configuration.getProperties());
        prConfig.setMaxActive(configuration.getMaxActive());
        return prConfig;
    }

  

}
