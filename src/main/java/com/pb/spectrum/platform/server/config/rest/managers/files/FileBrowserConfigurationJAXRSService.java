package com.pb.spectrum.platform.server.config.rest.managers.files;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.common.InetUtil;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.core.fileserver.FileServerConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;

/**
 * File Browser Query  Service. This implements the various end-points to list files on the system or file repositories.
 */
@Path("/filesystem")
@Manager
public class FileBrowserConfigurationJAXRSService
	{

	private static final Logger log = LoggerFactory.getLogger( FileBrowserConfigurationJAXRSService.class );

	public static final String PLATFORM = "Spectrum Technology Platform";
	public static final String SERVER = "Server";
	public static final String RESTRICTED = "restricted";
	public static final String ESFILE_URL ="esfile://";

	public static final String FILE_DELIMITER = "/";
	public static final String FILENAME_PATTERN = "*";

	private FileServerConfigurationManager fileServerConfigurationManager;
	private FileServerRuntimeProvider fileServerRuntimeProvider;

	private static final Segment rootItem = new Segment(PLATFORM, Type.ROOT , "");

	public void setFileServerConfigurationManager( FileServerConfigurationManager fileServerConfigurationManager )
		{
		this.fileServerConfigurationManager = fileServerConfigurationManager;
		}

	public void setFileServerRuntimeProvider( FileServerRuntimeProvider fileServerRuntimeProvider )
		{
		this.fileServerRuntimeProvider = fileServerRuntimeProvider;
		}


	/**
	 * Get the list of servers at the system root.
	 *
	 * @param serverOnly if only the server path is needed
	 * @return list of directory items.
	 */
	@Path("/list")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Directory list(@QueryParam(value = "serverOnly") boolean serverOnly )
		{
		try
			{
			List<Item> items = new ArrayList<>();

			try {
				// Add the default server descriptor, unless access to it is denied
				FileServerConnection connection = fileServerConfigurationManager.getDefaultConnection();
				items.add( new Item( connection.getId(), SERVER, Type.SERVER , true,
					!connection.getUrl().endsWith( FILE_DELIMITER ) ? connection.getUrl() + FILE_DELIMITER : connection.getUrl() ) );
			}
			catch(AccessDeniedException e) {
			}

			if ( ! serverOnly ) {
				// Add all file server connections
				for ( FileServerConnection connection : fileServerConfigurationManager.getAllFileServerConnections() ) {
					items.add( new Item( connection.getId(), connection.getName() , Type.SERVER , true ,
						ESFILE_URL  + connection.getName() + FILE_DELIMITER ) );
				}
			}

			List<Segment> hierarchy = new ArrayList<>();
			hierarchy.add(rootItem);

			return new Directory( Type.ROOT, items, hierarchy );
			}
		catch ( Throwable e )
			{
			log.error( "Error list", e );
			throw new WebApplicationException( e.getLocalizedMessage(),
				Response.status( Status.INTERNAL_SERVER_ERROR ).entity( e.getLocalizedMessage() ).type( MediaType.TEXT_PLAIN )
					.build() );
			}
		}

	/**
	 * Get the list of file directory items - the restricted flag controls the
	 * file system access.
	 *
	 * @param path       the system or data server path
	 * @param restricted whether to use restricted instead of administrative access
	 * @param includeFiles if files should be retrieved
	 * @return list of directory items.
	 */
	@Path("/list/{path:.*}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Directory list(@PathParam(value = "path") String path, @QueryParam(value = "restricted") boolean restricted, @QueryParam(value = "includeFiles") boolean includeFiles )
		{
		try
			{
			String adjustedPath = path.replace('\\','/');

			URL url = new URL( adjustedPath );

			// Get the root URL and the path after it
			URL rootURL = createRootURL(url);
			String filePath = getFilePath(rootURL, url);

			// Get directory items
			List<DirectoryItem> directoryItems = getDirectoryItems(rootURL, filePath, restricted);
			List<Segment> segments = getHierarchy( url );

			List<Item> pathItems = new ArrayList<>();
			// Check if we are ignoring files
			if ( ! includeFiles )
				directoryItems = filterFiles(directoryItems);
			// Transform to item for display
			for ( DirectoryItem directoryItem : directoryItems )
				{
				String pathURL = ! adjustedPath.endsWith( FILE_DELIMITER ) && ! directoryItem.getName().startsWith( FILE_DELIMITER ) ? adjustedPath + FILE_DELIMITER + directoryItem.getName() : adjustedPath + directoryItem.getName();
				pathItems.add( new Item( null, directoryItem.getName(), directoryItem.isDirectory() ? Type.FOLDER : Type.FILE, directoryItem.isDirectory(), pathURL ) );
				}


			return new Directory( Type.FOLDER, pathItems, segments );

			}
		catch ( Throwable e )
			{
			log.error( "Error list", e );
			throw new WebApplicationException( e.getLocalizedMessage(),
				Response.status( Status.INTERNAL_SERVER_ERROR ).entity( e.getLocalizedMessage() ).type( MediaType.TEXT_PLAIN )
					.build() );
			}
		}

	/**
	 * Find the file path '/' is assumed to be the root.
	 *
	 * @param rootUrl root path
	 * @param url     path
	 * @return file path after root
	 */
	private String getFilePath( URL rootUrl, URL url )
		{
		String rootString  = rootUrl != null ? rootUrl.toString() : "";
		String urlString = url != null ? url.toString() : "";
		String filePath =  FILE_DELIMITER;
		if ( urlString.length() > rootString.length() )
			filePath = urlString.substring( rootString.length() );
		if ( !filePath.startsWith( FILE_DELIMITER ) )
			filePath = FILE_DELIMITER + filePath;
		return filePath;
		}

	private List<DirectoryItem> getDirectoryItems( URL rootURL, String path, boolean  restricted )
		{
		List<DirectoryItem> directoryItems;
		//get the list of directory items
		if ( restricted )
			directoryItems = fileServerRuntimeProvider.findDirectoryItems( rootURL.toString(), path, FILENAME_PATTERN);
		else
			directoryItems = fileServerRuntimeProvider.administrativeFindDirectoryItems( rootURL.toString(), path, FILENAME_PATTERN);
		return directoryItems;
		}


	private URL createRootURL( URL url ) throws MalformedURLException
			{
			String rootURL = url.getProtocol() + "://" + url.getHost();
			if ( url.getPort() > 0 )
				rootURL += ":" + url.getPort();
			return new URL( rootURL + "/" );
			}



	/**
	 * Calculate the hierarchy for the path so it can be used for navigation.
	 * @param url the system or data server path.
	 * @return the directory segments for the path.
	 */
	private List<Segment> getHierarchy( URL url ) throws IOException
			{

				List<Segment> segments = new ArrayList<>();

				// Get root server and path past server
				URL serverURL = createRootURL(url);
				String filePath = getFilePath( serverURL, url );

				// Add the root items
				segments.add( rootItem);
				String serverName = getServerName( url );
				segments.add( new Segment(serverName , Type.SERVER, serverURL.toString() ));


				// Tokenize the path to create the various folders
				StringTokenizer tokenizer = new StringTokenizer( filePath, FILE_DELIMITER  );

				// Add folders
				String currentURL = serverURL.toString();
				while( tokenizer.hasMoreTokens() )
					{
					String element = tokenizer.nextToken();
					currentURL += element + FILE_DELIMITER;
					Segment segment = new Segment( element, Type.FOLDER, currentURL );
					segments.add( segment );
					}

				return segments;
			}

	private String getServerName( URL url )
		{
		if ( InetUtil.isLocal( url.getHost() ) )
			return SERVER;
		else
			return url.getHost();
		}

	private List<DirectoryItem> filterFiles( List<DirectoryItem> allItems )
		{
		List<DirectoryItem> directoryItems = new ArrayList<>();
		for( DirectoryItem directoryItem : allItems )
			{
			if ( directoryItem.isDirectory() )
				directoryItems.add( directoryItem );
			}
		return directoryItems;
		}


  enum Type
  	{
  	ROOT, SERVER, FOLDER, FILE
  	}

	static class Item
		{
		private String id;
		private String name;
		private Type type;
		private boolean directory;
		private String url;

		public Item()
			{
			}

		public Item( String id, String name, Type type, boolean directory, String url )
			{
			this.id = id;
			this.name = name;
			this.type = type;
			this.directory = directory;
			this.url = url;
			}

		public String getId()
			{
			return id;
			}

		public void setId( String id )
			{
			this.id = id;
			}

		public String getName()
			{
			return name;
			}

		public void setName( String name )
			{
			this.name = name;
			}

		public Type getType()
			{
			return type;
			}

		public void setType( Type type )
			{
			this.type = type;
			}

		public boolean isDirectory()
			{
			return directory;
			}

		public void setDirectory( boolean directory )
			{
			this.directory = directory;
			}

		public String getUrl()
			{
			return url;
			}

		public void setUrl( String url )
			{
			this.url = url;
			}
		}

	static class Segment
		{
		private String name;
		private Type type;
		private String url;

		public Segment()
			{
			}

		public Segment( String name, Type type, String url )
			{
			this.name = name;
			this.type = type;
			this.url = url;
			}

		public String getName()
			{
			return name;
			}

		public void setName( String name )
			{
			this.name = name;
			}

		public Type getType()
			{
			return type;
			}

		public void setType( Type type )
			{
			this.type = type;
			}

		public String getUrl()
			{
			return url;
			}

		public void setUrl( String url )
			{
			this.url = url;
			}
		}

	static class Directory
	{
		private	Type type;
		private List<Item> pathItems;
		private List<Segment> segments;

    public Directory()
      {
      }

    public Directory( Type type, List<Item> pathItems, List<Segment> segments )
      {
      this.type = type;
      this.pathItems = pathItems;
      this.segments = segments;
      }

		public Type getType()
    	{
			return type;
    	}

		public void setType( Type type )
    	{
			this.type = type;
    	}

		public List<Item> getPathItems()
			{
			return pathItems;
			}

		public void setPathItems( List<Item> pathItems )
			{
			this.pathItems = pathItems;
			}

		public List<Segment> getSegments()
			{
			return segments;
			}

		public void setSegments( List<Segment> segments )
			{
			this.segments = segments;
			}
    }


	}
