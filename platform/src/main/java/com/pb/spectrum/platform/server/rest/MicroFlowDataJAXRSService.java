/*
 * Serves the files of a micro-flow batch over HTTP. Each request's four path segments become a
 * MicroFlowIdentifier and a file name for the injected MicroFlowFileFactory, which get reads
 * through and delete removes through.
 */
package com.pb.spectrum.platform.server.rest;

import java.io.File;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowFileFactory;

/** The batch files of distributed stages at the URLs MicroFlowFileURLGenerator makes: read, then deleted. */
@Path("/microflowdata/{flowId}/{stageId}/{requestId}/{filename}")
@Manager
public class MicroFlowDataJAXRSService {

    /**
     * Set once through the setter. Both handlers go through it, so a request that arrives before
     * it is set fails with a NullPointerException.
     */
    private MicroFlowFileFactory microFlowFileFactory;

    public void setMicroFlowFileFactory(MicroFlowFileFactory microFlowFileFactory) {
        this.microFlowFileFactory = microFlowFileFactory;
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public File get(@PathParam("flowId") String flowId, @PathParam("stageId") String stageId,
            @PathParam("requestId") String requestId, @PathParam("filename") String filename) {
        File file = microFlowFileFactory.getFile(new MicroFlowIdentifier(flowId, stageId, requestId), filename).getFile();
        // isFile is false both for a missing path and for a directory, so either case answers 404
        // instead of streaming something that is not a file.
        if (!file.isFile()) {
            throw new NotFoundException("No micro-flow file " + flowId + "/" + stageId + "/" + requestId + "/" + filename);
        }
        return file;
    }

    @DELETE
    public void delete(@PathParam("flowId") String flowId, @PathParam("stageId") String stageId,
            @PathParam("requestId") String requestId, @PathParam("filename") String filename) {
        // Unlike get, nothing is checked here first; how a missing file is handled is left to
        // deleteFile.
        microFlowFileFactory.deleteFile(new MicroFlowIdentifier(flowId, stageId, requestId), filename);
    }
}
