/*
 * Serves entity metadata over REST: one GET returns the provider's entity type tree, copied and
 * then pruned to browseable types, and two GETs list the entities of a type, optionally for a
 * given entity id. Both collaborators arrive through setters and must be set before a request. Any
 * exception is logged and becomes a 500 response whose plain-text body is the exception's
 * localized message.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata.entitybrowser;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityBrowserProvider;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityParameter;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/entitybrowser")
@Manager
public class EntityBrowserJAXRSService {
	private static final Logger log = LoggerFactory
			.getLogger(EntityBrowserJAXRSService.class);

	/**
	 * Names of entity types that keep their place in the types response but have their children
	 * replaced by null; it must be non-null before the types endpoint runs.
	 */
	private List<String> childrenUnbrowseable;
	private EntityBrowserProvider entityBrowserProvider;

	public void setChildrenUnbrowseable(List<String> childrenUnbrowseable) {
		this.childrenUnbrowseable = childrenUnbrowseable;
	}

	public void setEntityBrowserProvider(
			EntityBrowserProvider entityBrowserProvider) {
		this.entityBrowserProvider = entityBrowserProvider;
	}

	@Path("/entitytypes")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<EntityType> getEntityTypes() {
		try {
			// Pruning calls setChildren on each type it keeps, so it runs on copies made by the
			// EntityType copy constructor rather than on the provider's returned objects.
			return getBrowseableEntityTypes(copyEntityTypes(entityBrowserProvider.listEntityTypes()));
		} catch (Exception e) {
			log.error("Error entitytypes", e);
			throw new WebApplicationException(e.getLocalizedMessage(),
					Response.status(Response.Status.INTERNAL_SERVER_ERROR)
							.entity(e.getLocalizedMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}

	@Path("/entities/{entityType}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<EntityValue> getEntities(
			@PathParam("entityType") String entityType) {
		return listEntities(entityType, null);
	}

	@Path("/entities/{entityType}/{entityId}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<EntityValue> getEntities(
			@PathParam("entityType") String entityType,
			@PathParam("entityId") String entityId) {
		return listEntities(entityType, entityId);
	}

	private Collection<EntityValue> listEntities(
			@PathParam("entityType") String entityType,
			@PathParam("entityId") String entityId) {
		try {
			// Passes 0 and Long.MAX_VALUE as the range arguments, so the request itself sets no
			// bound on how many entities come back.
			return entityBrowserProvider.listEntities(new EntityParameter(entityType, entityId), 0L, Long.MAX_VALUE);
		} catch (Exception e) {
			log.error("Error entities", e);
			throw new WebApplicationException(e.getLocalizedMessage(),
					Response.status(Response.Status.INTERNAL_SERVER_ERROR)
							.entity(e.getLocalizedMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}

	private List<EntityType> copyEntityTypes(Collection<EntityType> entities) {
		List<EntityType> copies = new ArrayList<EntityType>();
		entities.forEach(e -> {
			copies.add(new EntityType(e));
		});
		return copies;
	}

	/**
	 * Filters depth first: an unbrowseable type is dropped with its whole subtree, even browseable
	 * descendants, and each kept type gets its filtered children, or null if its name is in
	 * childrenUnbrowseable. Example: browseable A with children B (unbrowseable) and C
	 * (browseable) yields A with children [C].
	 */
	private List<EntityType> getBrowseableEntityTypes(Collection<EntityType> entities) {
		List<EntityType> browseableTypes = new ArrayList<EntityType>();
		entities.forEach(e -> {
			if (e.isBrowseable()) {
				browseableTypes.add(e);
				List<EntityType> browseableChildren = childrenUnbrowseable.contains(e.getName()) ? null : getBrowseableEntityTypes(e.getChildren());
				e.setChildren(browseableChildren);
			}
		});
		return browseableTypes;
	}
}
