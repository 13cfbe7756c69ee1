/*
 * Reads and replaces the system-wide sort configuration over REST at /sorting/configuration,
 * passing JSON to and from the injected SortConfigurationManager. The GET handler returns the
 * manager's object directly and has no error handling, so any exception reaches the JAX-RS
 * runtime. The PUT handler answers 200 on success and logs a SortException before answering with a
 * bodiless 500. Exceptions of any other type propagate.
 */
package com.pb.spectrum.platform.server.config.rest.managers.sorting;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;
import com.pb.spectrum.platform.server.config.core.sort.SortConfigurationManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/sorting")
@Manager
public class SortConfigurationJAXRSService {

	private static final Logger logger = LoggerFactory.getLogger(SortConfigurationJAXRSService.class);

	private SortConfigurationManager sortConfigurationManager;

	public void setSortConfigurationManager(SortConfigurationManager sortConfigurationManager) {
		this.sortConfigurationManager = sortConfigurationManager;
	}

	@GET
	@Path("/configuration")
	@Produces(MediaType.APPLICATION_JSON)
	public SortConfiguration getSortConfiguration() {
		// No try block here, unlike the update path, so failures surface however the runtime maps
		// them.
		return sortConfigurationManager.getSystemSortConfiguration();
	}

	@PUT
	@Path("/configuration")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateSortConfiguration(SortConfiguration sortConfiguration) {
		try {
			sortConfigurationManager.setSystemSortConfiguration(sortConfiguration);
			// An empty 200 is returned rather than echoing the stored configuration.
			return Response.ok().build();
		} catch (SortException e) {
			logger.error("Exception while persisting sort configuration", e);
			return Response.serverError().build();
		}
	}
}
