/*
 * Serves read-only GET endpoints under /webview that hand off to an injected
 * WebViewConfigurationProvider for product group views, one service's view and raw resources. Both
 * setters must be called and start() run before any request, because start() fills the extension
 * table used by readResource and registers a mixin on the ObjectMapper. The product group named
 * "metadata" is kept apart: the management console list leaves it out and the metadata endpoint
 * returns only it. Failed lookups become HTTP 404 or 500 responses.
 */
package com.pb.spectrum.platform.webui;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.metadata.FieldType;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.ProductGroupView;
import com.pb.spectrum.platform.server.config.api.webview.ServiceViewRegistration;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationException;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationProvider;
import com.pb.spectrum.platform.webui.marshal.FieldTypeMixin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/webview")
public class WebViewRegistrationJAXRSService {
    /**
     * The comparison is case-sensitive, so a group named "Metadata" is not treated as the metadata
     * group.
     */
    private final String METADATA = "metadata";
    private WebViewConfigurationProvider webViewConfigurationProvider;
    private ObjectMapper objectMapper;

    /**
     * Keys are lowercase extensions without the dot. Entries are added only in start(), so before
     * start() every resource is served as octet-stream.
     */
    private Map<String, MediaType> mediaTypes = new HashMap<String, MediaType>();

    public void setWebViewConfigurationManager(WebViewConfigurationProvider webViewConfigurationProvider) {
        this.webViewConfigurationProvider = webViewConfigurationProvider;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void start() {
        this.mediaTypes.put("json", MediaType.APPLICATION_JSON_TYPE);
        this.mediaTypes.put("xml", MediaType.APPLICATION_XML_TYPE);
        this.mediaTypes.put("txt", MediaType.TEXT_PLAIN_TYPE);
        this.mediaTypes.put("html", MediaType.TEXT_HTML_TYPE);
        this.mediaTypes.put("htm", MediaType.TEXT_HTML_TYPE);
        this.mediaTypes.put("js", new MediaType("application", "javascript"));
        // This throws a NullPointerException unless setObjectMapper ran first. It makes FieldType
        // values serialize as an object wrapped under their subtype name.
        this.objectMapper.addMixIn(FieldType.class, FieldTypeMixin.class);
    }

    @GET
    @Path("/products")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<ProductGroupView> getProductViews() {
        return webViewConfigurationProvider.getProductViews();
    }

    @GET
    @Path("/managementconsole")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<ProductGroupView> getManagementConsoleViews() {
        Collection<ProductGroupView> allViews = webViewConfigurationProvider.getProductViews();
        // Because equals is called on the constant, groups with a null product name are kept, not
        // rejected.
        Collection<ProductGroupView> mcViews = allViews.stream().filter(v -> !METADATA.equals(v.getProductName())).
                collect(Collectors.toList());
        return mcViews;
    }

    @GET
    @Path("/metadata")
    @Produces(MediaType.APPLICATION_JSON)
    public ProductGroupView getMetadataViews() {
        Collection<ProductGroupView> allViews = webViewConfigurationProvider.getProductViews();
        Optional<ProductGroupView> metadataView = allViews.stream().filter(v -> METADATA.equals(v.getProductName()))
                .findFirst();
        // Only the first matching group is returned, and null is returned when there is none.
        return metadataView.isPresent() ? metadataView.get() : null;
    }


    @GET
    @Path("/services/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceViewRegistration getServiceView(@PathParam("name") String name) {
        try {
            final ServiceViewRegistration serviceViewRegistration = webViewConfigurationProvider.getServiceView(name);
            // A null from the provider gives a 404 whose body is a LocalizedErrorInfo with a
            // message key. A ServiceNotFoundConfigurationException gives a 404 with no such body.
            if (serviceViewRegistration == null) {
                LocalizedErrorInfo error = new LocalizedErrorInfo("Unable to find view for service: " + name, "pb.othersServices.validation.notFoundMessage");
                throw new WebApplicationException("Unable to find view for service: " + name,
                        Response.status(Response.Status.NOT_FOUND).entity(error).build());
            } else {
                return serviceViewRegistration;
            }
        } catch (ServiceNotFoundConfigurationException e) {
            throw new WebApplicationException("Unable to find service", Response.Status.NOT_FOUND);
        } catch (WebViewConfigurationException e) {
            // Any other configuration failure is reported as a 500.
            throw new WebApplicationException("Unable to find service", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("/resources/{path:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response readResource(@PathParam("path") String path) {
        CarViewResource resource = webViewConfigurationProvider.readResource(path);
        if (resource == null) {
            throw new WebApplicationException("Unable to find resource: " + path, Response.Status.NOT_FOUND);
        } else {
            String extension = path;
            int index = path.lastIndexOf(".");
            // Using index > 0 means a name like ".js" is not split. Without a dot, the whole path
            // is the key and falls back to octet-stream. A dot in a directory name also counts:
            // "v1.2/readme" yields "2/readme".
            if (index > 0) {
                // media type keys are stored without the leading dot
                extension = path.substring(index + 1, path.length());
            }

            // For example, "ui/App.JS" yields "JS", which is lowercased to "js" and served as
            // application/javascript.
            MediaType mediaType = mediaTypes.get(extension.toLowerCase());
            if (mediaType == null) {
                mediaType = MediaType.APPLICATION_OCTET_STREAM_TYPE;
            }

            // The explicit type set here replaces the JSON type declared in @Produces.
            return Response.status(Response.Status.OK).type(mediaType).entity(resource.getResource()).build();
        }
    }
}
