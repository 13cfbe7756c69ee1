/*
 * Serves registered product data descriptions as JSON under /datamanager and deletes product data
 * by id, all through the injected DataManager. Each GET path adds one more segment, and each extra
 * segment narrows the list by one more field: product, then component, qualifier and vintage.
 * Every GET reads the full list from getRegisterProductData and keeps the entries whose fields
 * equal the path values. setDataManager must be called before any request, because every endpoint
 * dereferences the field. Failures are logged and rethrown as WebApplicationException, which
 * JAX-RS turns into a 500 response.
 */
package com.pb.spectrum.platform.server.config.rest.managers.datamanager;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.api.datamanager.DataManagerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/datamanager")
@Manager
public class DataManagerJAXRSService {

    private static final Logger log = LoggerFactory.getLogger(DataManagerJAXRSService.class);

    /**
     * Set only through setDataManager; every endpoint reads the data list and deletes through it.
     */
    private DataManager dataManager;

    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * Does nothing; no start-up work is needed because all state arrives through the setter.
     */
    public void start() {
    }

	@GET
	@Path("/")
	@Produces({MediaType.APPLICATION_JSON })
	public Collection<DataDescription> getDescriptions() { 
		try {
			// A new list is built and returned, so the caller never gets the collection object
			// that getRegisterProductData returned.
			List<DataDescription> dataDescriptions = new ArrayList<DataDescription>();
			for (final DataDescription dataDescription : this.dataManager.getRegisterProductData()) {
				dataDescriptions.add(dataDescription);
			}
			return dataDescriptions;
		} catch (final Exception e) {
			log.error("Error get Data Description", e);
			// WebApplicationException built from only a cause maps to HTTP 500, and the log line
			// above keeps the stack trace on the server.
			throw new WebApplicationException(e);
		}
		
	}

	@GET
	@Path("/{product}")
	@Produces({MediaType.APPLICATION_JSON })
	public Collection<DataDescription> getDescriptions(@PathParam("product") String product) { 
		try {
			// The comparison is exact and case-sensitive, so /datamanager/X matches product "X"
			// but not "x". No match gives an empty JSON array, not a 404.
			return this.dataManager.getRegisterProductData().stream().filter(d -> d.getProduct().equals(product)).collect(Collectors.toList());
		} catch (final Exception e) {
			log.error("Error get Data Description for product", e);
			throw new WebApplicationException(e);
		}
		
	}
	
	@GET
	@Path("/{product}/{component}")
	@Produces({MediaType.APPLICATION_JSON })
	public Collection<DataDescription> getDescriptions(@PathParam("product") String product, @PathParam("component") String component) { 
		try {
			List<DataDescription> dataDescriptions = new ArrayList<DataDescription>();
			for (final DataDescription dataDescription : this.dataManager.getRegisterProductData()) {
				// Both fields must be equal. A description with the right product but another
				// component is left out.
				if (dataDescription.getProduct().equals(product) &&
					dataDescription.getComponent().equals(component) ) {
						dataDescriptions.add(dataDescription);
				}
			}
			return dataDescriptions;
		} catch (final Exception e) {
			log.error("Error get Data Description for product component", e);
			throw new WebApplicationException(e);
		}
		
	}
	
	@GET
	@Path("/{product}/{component}/{qualifier}")
	@Produces({MediaType.APPLICATION_JSON })
	public Collection<DataDescription> getDescriptions(@PathParam("product") String product, @PathParam("component") String component, @PathParam("qualifier") String qualifier) { 
		try {
			List<DataDescription> dataDescriptions = new ArrayList<DataDescription>();
			for (final DataDescription dataDescription : this.dataManager.getRegisterProductData()) {
				// Same filter as the two-segment path, with the qualifier as a third required
				// match.
				if (dataDescription.getProduct().equals(product) &&
					dataDescription.getComponent().equals(component) &&
					dataDescription.getQualifier().equals(qualifier) ) {
						dataDescriptions.add(dataDescription);
				}
			}
			return dataDescriptions;
		} catch (final Exception e) {
			log.error("Error get Data Description for product component qualifier", e);
			throw new WebApplicationException(e);
		}
		
	}
	
	@GET
	@Path("/{product}/{component}/{qualifier}/{vintage}")
	@Produces({MediaType.APPLICATION_JSON })
	public Collection<DataDescription> getDescriptions(@PathParam("product") String product, @PathParam("component") String component, @PathParam("qualifier") String qualifier, @PathParam("vintage") String vintage) { 
		try {
			List<DataDescription> dataDescriptions = new ArrayList<DataDescription>();
			for (final DataDescription dataDescription : this.dataManager.getRegisterProductData()) {
				// All four fields must match. With /A/B/C/D, only entries whose product,
				// component, qualifier and vintage are exactly A, B, C and D are returned.
				if (dataDescription.getProduct().equals(product) &&
					dataDescription.getComponent().equals(component) &&
					dataDescription.getQualifier().equals(qualifier) &&
					dataDescription.getVintage().equals(vintage)) {
						dataDescriptions.add(dataDescription);
				}
			}
			return dataDescriptions;
		} catch (final Exception e) {
			log.error("Error get Data Description for product component qualifier vintage", e);
			throw new WebApplicationException(e);
		}
	}
	
	/**
	 * DELETE uses a single-segment path like GET /{product}. The HTTP method decides which of the
	 * two is called.
	 */
	@DELETE
    @Path("/{id}")
	@Produces({MediaType.APPLICATION_JSON })
	public void deleteDatabase(@PathParam("id") String id) {
		try {
			this.dataManager.deleteProductData(id);
		} catch (DataManagerException e) {
			log.error("Error delete Data Description", e);
			throw new WebApplicationException(e);
		}
	}

}
