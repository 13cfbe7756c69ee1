/*
 * Exposes the remote stage runtime over REST. A JSON start request is handed to the injected
 * RemoteStageRuntimeProvider and its response goes back as JSON, while a DELETE carrying the
 * request id asks the provider to clean that run up. The provider must be set before the first
 * request. A RemoteStageException from start leaves the method unchanged, for the JAX-RS layer to
 * turn into a response.
 */
package com.pb.spectrum.platform.server.rest;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartResponse;
import com.pb.spectrum.platform.server.runtime.api.dataflow.remote.RemoteStageRuntimeProvider;

/** Where another server's RemoteStage starts a stage here and ends its run. */
@Path("/remotestage")
@Manager
public class RemoteStageJAXRSService {

    private RemoteStageRuntimeProvider remoteStageRuntimeProvider;

    public void setRemoteStageRuntimeProvider(RemoteStageRuntimeProvider remoteStageRuntimeProvider) {
        this.remoteStageRuntimeProvider = remoteStageRuntimeProvider;
    }

    @POST
    @Path("/start")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public RemoteStageStartResponse start(RemoteStageStartRequest startRequest) throws RemoteStageException {
        return remoteStageRuntimeProvider.start(startRequest);
    }

    /**
     * The requestId is passed on as given; nothing here checks that a run with that id was ever
     * started.
     */
    @DELETE
    @Path("/cleanup/{requestId}")
    public void cleanup(@PathParam("requestId") String requestId) {
        remoteStageRuntimeProvider.cleanup(requestId);
    }
}
