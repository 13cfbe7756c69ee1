/*
 * Serves the file server descriptors of the injected runtime provider over REST: one GET returns
 * the whole collection, the other parses its path segment as a URL and returns the matching
 * descriptor. The provider must be set through the setter before any request reaches either
 * method.
 */
package com.pb.spectrum.platform.server.config.rest.managers.fileserver;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.common.api.KeyValue;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerDescriptor;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeProvider;

import java.net.URL;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File server query service. Lists the file server descriptors and looks them up by URL.
 */
@Path("/fileservers")
@Manager
public class FileServerConfigurationJAXRSService
	{

	private static final Logger log = LoggerFactory.getLogger( FileServerConfigurationJAXRSService.class );

	/**
	 * The 404 below joins this prefix with a suffix to form the translation key
	 * "pb.datasource.connection.fileserver.unableToFindFileServer".
	 */
	public static final String TRANSLATION_PREFIX = "pb.datasource.connection.fileserver.";

	private FileServerRuntimeProvider fileServerRuntimeProvider;

	public void setFileServerRuntimeProvider( FileServerRuntimeProvider runtimeProvider )
		{
		this.fileServerRuntimeProvider = runtimeProvider;
		}

	@Path("/")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<FileServerDescriptor> listFileServerDescriptors()
		{
		return fileServerRuntimeProvider.listFileServers();
		}

	/**
	 * A template variable with no regex matches a single path segment, so a URL's slashes must
	 * arrive percent-encoded to reach this method.
	 */
	@Path("/{url}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public FileServerDescriptor getFileServerDescriptor( @PathParam(value = "url") String url )
		{
			try
				{
				return fileServerRuntimeProvider.getFileServerDescriptor( new URL( url ) );
				}
			catch ( Exception e )
				{
				log.error( "Error getFileServerDescriptor", e );
				// Any exception, including a malformed URL, is reported as not found, with no
				// placeholder arguments.
				throw new SpectrumWebApplicationException( "Unable to find file server", TRANSLATION_PREFIX + "unableToFindFileServer",
					HttpServletResponse.SC_NOT_FOUND, new KeyValue[0] );
				}
		}

	}
