package com.pb.spectrum.platform.server.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.StreamFactory;

/**
 * The client streams (esclient: ids) of this server, for other servers and clients
 * (StreamingService): GET reads the stream of an id, POST writes it. The id must have been
 * registered here by the side that opened the other end; an unknown one is refused.
 */
@Path("/streams")
@Manager
public class StreamJAXRSService {

    private StreamFactory streamFactory;

    public void setStreamFactory(StreamFactory streamFactory) {
        this.streamFactory = streamFactory;
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public StreamingOutput read(@PathParam("id") String id) throws IOException {
        InputStream input;
        try {
            input = streamFactory.createInputStream(registered(id));
        } catch (IllegalStateException e) {
            throw new NotFoundException(e.getMessage());
        }
        return output -> {
            try (InputStream in = input) {
                IOUtils.copy(in, output);
            }
        };
    }

    @POST
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public void write(@PathParam("id") String id, InputStream body) throws IOException {
        OutputStream output;
        try {
            output = streamFactory.createOutputStream(registered(id));
        } catch (IllegalStateException e) {
            throw new NotFoundException(e.getMessage());
        }
        try (OutputStream out = output) {
            IOUtils.copy(body, out);
        }
    }

    /** The URL of an id that is not registered here by this request (QueueStreamFactory waits for it). */
    private static URL registered(String id) throws IOException {
        return new URL("esclient:" + id + "?register=false");
    }
}
