/*
 * Exposes the database resource pools of product modules over JAX-RS under /resource: it lists
 * registered resource managers and creates, updates, deletes and reads configurations. Request
 * bodies arrive as DatabaseResourceConfiguration and are turned into ProductResourceConfiguration
 * by convertDbConfig before they reach the manager. Reads go back through convertProductConfig,
 * which adds product and module labels from the manager registrations and applies permissions
 * through securableUtil. Both collaborators are injected through setters and must be set before
 * any request. Every endpoint catches Throwable, logs it and rethrows it as
 * SpectrumWebApplicationException carrying only the message, while validation failures return 404,
 * 406 or 409 responses with localized error info.
 */
package com.pb.spectrum.platform.server.config.rest.managers.resource;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistrations;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.SecurableUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

@Path("/resource")
@Manager
public class ProductResourceConfigurationJAXRSService {

	private static final Logger log = LoggerFactory.getLogger(ProductResourceConfigurationJAXRSService.class);
	/**
	 * Holds every stored configuration and the registrations that supply labels and the singleton
	 * flag; it is set through its setter.
	 */
	private ProductResourceConfigurationManager productResourceConfigurationManager;
	/**
	 * Used on each Securable object that the read endpoints return.
	 */
	private SecurableUtil securableUtil;

	public void setProductResourceConfigurationManager(ProductResourceConfigurationManager configManager) {
		this.productResourceConfigurationManager = configManager;
	}

	public void setSecurableUtil(SecurableUtil securableUtil) {
		this.securableUtil = securableUtil;
	}

	@GET
	@Path("/managers")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<ProductResourceManagerRegistration> listProductResourceManagers() {
		// Unwraps the registrations holder and returns its collection as is.
		return productResourceConfigurationManager.getProductResourceManagerRegistrations().getProductResourceManagerRegistrations();
	}

	@POST
	@Path("/dbresources")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createProductConfigurations(List<DatabaseResourceConfiguration> configurations) {
		try {
			// validate all entries before creating any of them
			for (DatabaseResourceConfiguration configuration : configurations) {
				// The clash check looks only at stored resources, not at other entries of the same
				// list. isResourceExist is false when product, module or name is empty, so such
				// entries pass this check.
				if (isResourceExist(configuration.getProduct(), configuration.getModule(), configuration.getName())) {
					LocalizedErrorInfo error = new LocalizedErrorInfo("Resource with this name already exists",
							"pb.database.resources.create.nameClashErrorMessage",
							Collections.emptyMap());
					return Response.status(Status.CONFLICT)
							.entity(error).build();
				}
				// Only zero is rejected; negative values pass. Because the loop returns on the
				// first bad entry, a list whose second entry has maxActive 0 creates nothing, not
				// even the valid first entry.
				if (configuration.getMaxActive() == 0) {
					LocalizedErrorInfo error = new LocalizedErrorInfo("Invalid value for max active",
							"pb.database.resources.edit.invalidMaxActiveValue",
							Collections.emptyMap());
					return Response.status(Status.NOT_ACCEPTABLE)
							.entity(error).build();
				}
			}
			// Reached only when every entry passed both checks; entries are created in request
			// order.
			for (DatabaseResourceConfiguration configuration : configurations) {
				ProductResourceConfiguration prConfig = convertDbConfig(configuration);
				productResourceConfigurationManager.create(prConfig);
			}
			return Response.ok().build();
		} catch (Throwable e) {
			log.error("Error createProductConfigurations", e);
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage());
			throw new SpectrumWebApplicationException(error);
		}
	}

	@PUT
	@Path("/dbresources/{product}/{module}/{name}/poolsize")
	public Response updateMaxActive(@PathParam("product") String product,
									@PathParam("module") String module,
									@PathParam("name") String name,
									String size) {
		// The body is the new pool size as plain text, for example "10". A non-numeric body makes
		// Integer.parseInt throw NumberFormatException, which the catch below wraps.
		try {
			// A resource that is not stored, or an empty path segment, gives 404 with no body.
			if (!isResourceExist(product, module, name)) {
				return Response.status(Status.NOT_FOUND).build();
			}
			if (Integer.parseInt(size) == 0) {
				LocalizedErrorInfo error = new LocalizedErrorInfo("Invalid value for max active",
						"pb.database.resources.edit.invalidMaxActiveValue",
						Collections.emptyMap());
				return Response.status(Status.NOT_ACCEPTABLE)
						.entity(error).build();
			}
			// Scans the module's configurations for the matching name and stops at the first
			// match. Only maxActive is changed on it, so its stored properties are kept.
			Collection<ProductResourceConfiguration> prConfigs = productResourceConfigurationManager.listProductResourceConfigurations(product, module);
			for (ProductResourceConfiguration config : prConfigs) {
				if (config.getId().getName().equals(name)) {
					config.setMaxActive(Integer.parseInt(size));
					productResourceConfigurationManager.update(config);
					break;
				}
			}
			return Response.ok().build();
		} catch (Throwable e) {
			log.error("Error updateMaxActive", e);
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage());
			throw new SpectrumWebApplicationException(error);
		}
	}

	@PUT
	@Path("/dbresources")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateConfigurations(List<DatabaseResourceConfiguration> configurations) {
		try {
			// Follows the same two passes as create: every entry must exist and have a nonzero
			// maxActive before any update runs, so one bad entry leaves all stored configurations
			// untouched.
			for (DatabaseResourceConfiguration configuration : configurations) {
				if (!isResourceExist(configuration.getProduct(), configuration.getModule(), configuration.getName())) {
					LocalizedErrorInfo error = new LocalizedErrorInfo("Resource not found",
							"pb.database.resources.update.unableToFindResourceMessage",
							Collections.emptyMap());
					return Response.status(Status.NOT_FOUND)
							.entity(error).build();
				}
				if (configuration.getMaxActive() == 0) {
					LocalizedErrorInfo error = new LocalizedErrorInfo("Invalid value for max active",
							"pb.database.resources.edit.invalidMaxActiveValue",
							Collections.emptyMap());
					return Response.status(Status.NOT_ACCEPTABLE)
							.entity(error).build();
				}
			}
			// Each entry lists its own product and module again, since entries in one request may
			// belong to different modules.
			for (DatabaseResourceConfiguration configuration : configurations) {
				Collection<ProductResourceConfiguration> prConfigs = productResourceConfigurationManager.listProductResourceConfigurations(configuration.getProduct(),
						configuration.getModule());
				for (ProductResourceConfiguration config : prConfigs) {
					if (config.getId().getName().equals(configuration.getName())) {
						// Sets maxActive and a copy of the request's property map on the stored
						// configuration. A null map makes the HashMap constructor throw
						// NullPointerException, which ends in the wrapped error.
						config.setMaxActive(configuration.getMaxActive());
						config.setProperties(new HashMap<>(configuration.getProperties()));
						productResourceConfigurationManager.update(config);
						break;
					}
				}
			}
			return Response.ok().build();
		} catch (Throwable e) {
			log.error("Error updateConfigurations", e);
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage());
			throw new SpectrumWebApplicationException(error);
		}
	}

	@DELETE
	@Path("/dbresources/{product}/{module}/{name}")
	public Response deleteConfiguration(@PathParam("product") String product,
										@PathParam("module") String module,
										@PathParam("name") String name) {
		try {
			// The existence check gives a plain 404 before delete is called for a resource that is
			// not stored.
			if (!isResourceExist(product, module, name)) {
				return Response.status(Status.NOT_FOUND).build();
			}
			// The identifier is rebuilt from the three path segments, which together address one
			// configuration.
			ProductResourceIdentifier id = new ProductResourceIdentifier();
			id.setModule(module);
			id.setName(name);
			id.setProduct(product);
			productResourceConfigurationManager.delete(id);
			return Response.ok().build();
		} catch (Throwable e) {
			log.error("Error deleteConfiguration", e);
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage());
			throw new SpectrumWebApplicationException(error);
		}
	}

	@GET
	@Path("/dbresources")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<ProductResourceSpecification> listProductConfigurations(){
		try {
			Collection<ProductResourceSpecification> productResourceSpecifications = new ArrayList<ProductResourceSpecification>();
			ProductResourceManagerRegistrations productResourceManagerRegistrations = productResourceConfigurationManager.getProductResourceManagerRegistrations();
			Collection<ProductResourceConfiguration> productResourceConfigurations = productResourceConfigurationManager.listProductResourceConfigurations();
			for (ProductResourceConfiguration productResourceConfiguration : productResourceConfigurations) {
				ProductResourceIdentifier identifier = productResourceConfiguration.getId();
				// Configurations whose product and module pair is registered as singleton are
				// skipped, so the result can be shorter than the stored list.
				boolean isSingleton = productResourceManagerRegistrations.isSingleton(identifier.getProduct(), identifier.getModule());
				if (!isSingleton) {
					String productLabel = productResourceManagerRegistrations.getProductLabel(identifier.getProduct());
					String moduleLabel = productResourceManagerRegistrations.getModuleLabel(identifier.getProduct(), identifier.getModule());
					// The additional field is always the empty string here; labels come from the
					// registrations.
					ProductResourceSpecification productResourceSpecification = new ProductResourceSpecification(identifier.getName(),
							identifier.getProduct(), productLabel, identifier.getModule(), moduleLabel, "");
					// Permissions are set on each entry before it is added, so every returned
					// specification carries them.
					securableUtil.setPermissions(productResourceSpecification);
					productResourceSpecifications.add(productResourceSpecification);
				}
			}
			return productResourceSpecifications;
		} catch (Throwable e) {
			log.error("Error listProductConfigurations", e);
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage());
			throw new SpectrumWebApplicationException(error);
		}
	}

	@GET
	@Path("/dbresources/{product}/{module}/names")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<String> listProductConfigurationNames(@PathParam("product") String product,
														   @PathParam("module") String module) {
		try {
			// Returns just the names of the module's configurations, in the order the manager
			// lists them.
			return (Collection<String>) productResourceConfigurationManager.listProductResourceConfigurations(product, module).stream()
					.map(resource -> resource.getId().getName())
					.collect(Collectors.toList());
		} catch (Throwable e) {
			log.error("Error listProductConfigurationNames", e);
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage());
			throw new SpectrumWebApplicationException(error);
		}
	}

	@GET
	@Path("/dbresources/descriptors/{product}/{module}")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<ProductResourceDescriptor> getProductDescriptors(@PathParam("product") String product,
																	   @PathParam("module") String module){
		try {
			// Passes the manager's descriptors through unchanged; only errors are wrapped.
			return productResourceConfigurationManager.listProductResourceDescriptors(product, module);
		} catch (Throwable e) {
			log.error("Error getProductDescriptors", e);
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage());
			throw new SpectrumWebApplicationException(error);
		}
	}



	@GET
	@Path("/dbresources/{product}/{module}")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<DatabaseResourceConfiguration> getProductConfigurations(@PathParam("product") String product,
																			  @PathParam("module") String module){
		try {
			Collection<ProductResourceConfiguration> prConfigs = productResourceConfigurationManager.listProductResourceConfigurations(product, module);
			// A null collection from the manager becomes an empty list in
			// convertProductConfigList.
			return convertProductConfigList(prConfigs);
		} catch (Throwable e) {
			log.error("Error getProductConfigurations", e);
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage());
			throw new SpectrumWebApplicationException(error);
		}
	}


	@GET
	@Path("/dbresources/{product}/{module}/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public DatabaseResourceConfiguration getProductConfiguration(@PathParam("product") String product,
																 @PathParam("module") String module,
																 @PathParam("name") String name){
		try {
			Collection<ProductResourceConfiguration> prConfigs = productResourceConfigurationManager.listProductResourceConfigurations(product, module);
			// A null list and a list with no matching name both fall through to the 404 below.
			if (prConfigs != null) {
				for (ProductResourceConfiguration config : prConfigs) {
					if (config.getId().getName().equals(name)) {
						return convertProductConfig(config);
					}
				}
			}
			throw new WebApplicationException(Response.status(Status.NOT_FOUND).build());
		} catch (WebApplicationException e) {
			throw e;
		} catch (Throwable e) {
			log.error("Error getProductConfiguration", e);
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage());
			throw new SpectrumWebApplicationException(error);
		}
	}

	/**
	 * Treats an empty or null product, module or name as not existing without asking the manager.
	 * Callers then answer 404, or in the case of create, let the entry through the clash check.
	 */
	private boolean isResourceExist(String product, String module, String name) throws ProductResourceConfigurationException {
		if (StringUtils.isEmpty(product)
				|| StringUtils.isEmpty(module)
				|| StringUtils.isEmpty(name))
			return false;
		return productResourceConfigurationManager.isProductResourceConfigurationExist(product, module, name);
	}

	/**
	 * Converts each configuration in order; a null input yields an empty list rather than null.
	 */
	private Collection<DatabaseResourceConfiguration> convertProductConfigList(
			Collection<ProductResourceConfiguration> productResourceConfigurations)
					throws ProductResourceConfigurationException {
		Collection<DatabaseResourceConfiguration> dbConfigs = new ArrayList<DatabaseResourceConfiguration>();
		if (productResourceConfigurations != null) {
			for (ProductResourceConfiguration prConfig : productResourceConfigurations) {
				DatabaseResourceConfiguration dbConfig = convertProductConfig(prConfig);
				dbConfigs.add(dbConfig);
			}
		}
		return dbConfigs;
	}

	/**
	 * With a null identifier, product, module, name and both labels stay null. Properties are
	 * copied into a new HashMap only when present; otherwise the empty default map remains. Labels
	 * are looked up through the registrations on every call.
	 */
	private DatabaseResourceConfiguration convertProductConfig(ProductResourceConfiguration configuration)
			throws ProductResourceConfigurationException {
		DatabaseResourceConfiguration dbConfig = new DatabaseResourceConfiguration();
		if (configuration.getId() != null) {
			String product = configuration.getId().getProduct();
			String module = configuration.getId().getModule();
			dbConfig.setModule(module);
			dbConfig.setModuleLabel(productResourceConfigurationManager.getProductResourceManagerRegistrations().getModuleLabel(product, module));
			dbConfig.setProduct(product);
			dbConfig.setProductLabel(productResourceConfigurationManager.getProductResourceManagerRegistrations().getProductLabel(product));
			dbConfig.setName(configuration.getId().getName());
		}
		if (configuration.getProperties() != null) {
			dbConfig.setProperties(new HashMap<>(configuration.getProperties()));
		}
		dbConfig.setMaxActive(configuration.getMaxActive());
		// Permissions are applied only after all fields are filled, including moduleLabel, which
		// getType reads.
		securableUtil.setPermissions(dbConfig);
		return dbConfig;
	}

	/**
	 * Builds the manager's form of a request entry: the three identifying fields go into a
	 * ProductResourceIdentifier, and the property map and maxActive are set directly. Labels are
	 * not carried over.
	 */
	private ProductResourceConfiguration convertDbConfig(DatabaseResourceConfiguration configuration) {
		ProductResourceConfiguration prConfig = new ProductResourceConfiguration();
		ProductResourceIdentifier prId = new ProductResourceIdentifier();
		prId.setModule(configuration.getModule());
		prId.setName(configuration.getName());
		prId.setProduct(configuration.getProduct());
		prConfig.setId(prId);
		prConfig.setProperties(configuration.getProperties());
		prConfig.setMaxActive(configuration.getMaxActive());
		return prConfig;
	}

	/**
	 * A read-only summary of one resource as built by listProductConfigurations. Its identifier is
	 * the name, and its type string is built from the module label the same way as in
	 * DatabaseResourceConfiguration.
	 */
	public static class ProductResourceSpecification extends Securable {

		private String name;
		private String product;
		private String productLabel;
		private String module;
		private String moduleLabel;
		private String additional;

		/**
		 * The no-argument constructor leaves every field null.
		 */
		public ProductResourceSpecification () {

		}

		public ProductResourceSpecification (String name, String product, String productLabel, String module, String moduleLabel, String additional) {
			this.name = name;
			this.product = product;
			this.productLabel = productLabel;
			this.module = module;
			this.moduleLabel = moduleLabel;
			this.additional = additional;
		}

		public String getName() {
			return name;
		}

		public String getProduct() {
			return product;
		}

		public String getProductLabel() {
			return productLabel;
		}

		public String getModule() {
			return module;
		}

		public String getModuleLabel() {
			return moduleLabel;
		}

		public String getAdditional() {
			return additional;
		}

		@Override
		public Serializable getIdentifier() {
			return this.name;
		}

		@Override
		public String getType() {
			return "DB Resource." + moduleLabel;
		}
	}
}
