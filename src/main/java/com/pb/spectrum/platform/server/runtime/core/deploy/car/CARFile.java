/*
 * Opens a CAR, either an unpacked directory or an archive, and turns its contents into deployable
 * objects: stage specifications, dataflow and report templates, a data schema, resource connection
 * metadata, entity type definitions and monitor URLs. The constructor reads the manifest for
 * version and vendor, then runs the build steps in a fixed order. Entry paths are collected first
 * because the schema, spec and template steps read those lists, and the schema is built before the
 * specs because each stage takes a subset of it. Results are kept in fields and returned by the
 * getters without further work, except getMonitorMap, which builds a new map on each call.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.report.ReportType;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.config.api.stage.Version;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.Builder;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.component.ComponentDeployment;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.component.ComponentDeploymentBuilderFactory;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.connection.metadata.ResourceConnectionMetadata;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.DeployedStageSpecification;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class CARFile
{
    /**
     * Relative path prefixes used both to classify entries in processEntry and to resolve fixed
     * files against baseURL.
     */
    private static final String META_DIR				    = "META-INF" + File.separator;
    private static final String CONNECTION_META_DIR			= "META-INF" + File.separator + "services" + File.separator;
    private static final String ENTITY_TYPE_META_DIR	    = "CAR-INF" + File.separator + "entitytypes" + File.separator;
	private static final String SPEC_DIR				    = "CAR-INF" + File.separator + "components" + File.separator;
	private static final String MONITOR_DIR				    = "CAR-INF" + File.separator + "monitor" + File.separator;
	private static final String TEMPLATES_DIR		        = "CAR-INF" + File.separator + "templates" + File.separator;
	private static final String REPORT_DIR				    = "CAR-INF" + File.separator + "reports" + File.separator;
	
	private static final String DATAFLOW_EXTENSION			= ".df";
	private static final String REPORT_TEMPLATE_EXTENSION	= ".jrxml";
	private static final String TABLES_FILE					= "tables.xml";
	
	private static final String IMPLEMENTATION_VERSION		= "Implementation-Version";
	private static final String IMPLEMENTATION_VENDOR		= "Implementation-Vendor";
	/**
	 * Used when the manifest has no Implementation-Version; the vendor fallback is the literal
	 * UNKNOWN instead.
	 */
	private static final String UNKNOWN_VERSION	= "Unknown";
	
	private static final Log log = LogFactory.getLog(CARFile.class);
	
	// Car Information
	private String 			name;
	/**
	 * Version and vendor are set only when a manifest is found; otherwise they stay null.
	 */
	private Version			version;
	private String 			vendor;
	/**
	 * Root that every relative entry path is resolved against: the directory URL itself, or a jar:
	 * URL ending in the archive separator for packed CARs.
	 */
	private URL 			baseURL;
	private Manifest 		manifest;
	private CarMetadata 	carMetaData;
	private ResourceConnectionMetadata resourcConnectionMetadata;
    private List<EntityType> entityTypesDefinition = null;

	// these point to the various entries inside the car
	private List<String> specEntries 	    = new ArrayList<>();
	private List<String> monitorEntries 	= new ArrayList<>();
	private List<String> dataflowTemplateEntries = new ArrayList<>();
	private List<String> reportTemplateEntries 	 = new ArrayList<>();
	/**
	 * Path of the last tables.xml found under the reports directory, or null when there is none.
	 */
	private String carSchemaEntry;
	
	// all stage specifications
	private List<DeployedStageSpecification> 	stageSpecList;
	
	// all dataflow templates
	private List<DataflowTemplateSpecification> dataflowTemplateList;
	
	// all report templates
	private List<ReportTemplateSpecification> reportTemplateList;
	
	private DataSchema carSchema;
	private File carFile;
	/**
	 * Handed to every report template as its template class loader.
	 */
	private ClassLoader carClassLoader;
	private ObjectMapper objectMapper;


	/**
	 * Any failure while reading the manifest or in a build step is rethrown as DeploymentException
	 * naming the URL, so the constructor either completes every step or throws.
	 */
	public CARFile(CarMetadata carMetadata, URL url, ClassLoader cl, ObjectMapper objectMapper) throws DeploymentException
	{
		try
		{
			carMetaData = carMetadata;
            this.objectMapper = objectMapper;
			carClassLoader = cl;
			
			carFile = new File(url.getFile());
			if (carFile.isDirectory())
			{
				baseURL = url;
				File manifestFile = new File(carFile, META_DIR + "MANIFEST.MF");
				if (manifestFile.exists())
				{
					InputStream inputStream = null;
					try
					{
						inputStream = new FileInputStream(manifestFile);
						manifest = new Manifest(inputStream);
					}
					finally
					{
						if (inputStream != null)
							inputStream.close();
					}
				}
			}
			else
			{
				// For a packed CAR the base becomes jar:<url>!/, so new URL(baseURL,
				// path) addresses an entry inside the archive.
				baseURL = new URL("jar", "", url + "!/");
				JarFile jarFile = null;
                try
                {
				    jarFile = new JarFile(carFile);
				    // Only the manifest is read here; the JarFile is closed in finally and the
				    // entries are enumerated again later in buildEntryLists.
				    manifest = jarFile.getManifest();
                }
                finally
                {
                    if (jarFile != null)
                        jarFile.close();
                }
            }
			
			if (manifest != null)
			{
				String versionString = manifest.getMainAttributes().getValue(IMPLEMENTATION_VERSION);
                // A manifest version equal to CommonSystemUtils.VERSION is replaced with
                // CommonSystemUtils.DISPLAY_VERSION before being parsed.
                if (CommonSystemUtils.VERSION.equals(versionString))
                    versionString = CommonSystemUtils.DISPLAY_VERSION;
				version = versionString != null ? new Version(versionString) : new Version(UNKNOWN_VERSION);
				
				String vendorString = manifest.getMainAttributes().getValue(IMPLEMENTATION_VENDOR);
				vendor = vendorString != null ? vendorString : "UNKNOWN";
			}
			
			// The name comes from the supplied metadata, not from the manifest.
			name = carMetaData.getName();
			if(log.isDebugEnabled())
				log.debug("CAR Name=" + name);

			// buildConnection and buildEntityTypesDefinition look only at fixed paths under
			// baseURL; the template steps read the version and vendor set from the manifest above.
			buildConnection();
			buildEntryLists();
			buildSchema();
			buildSpecLists();
			buildTemplateList();
			buildReportTemplateList();
            buildEntityTypesDefinition();
		}
		catch(Exception e)
		{
			throw new DeploymentException("Error creating CAR: " + url, e);
		}
	}
	
	public String getName()
    {
		return name;
	}
	
	public DataSchema getDataSchema() 
	{
		return carSchema;
	}

	/**
     * Reads zip entries and builds various lists used in other methods.
     * 
     * @throws IOException
     */
	private void buildEntryLists() throws IOException 
	{
		if (carFile.isDirectory())
		{
			// Root path length plus one for the separator, so substring leaves a path relative to
			// the CAR root; for root /opt/app.car, /opt/app.car/CAR-INF/reports/tables.xml becomes
			// CAR-INF/reports/tables.xml.
			int pos = carFile.getCanonicalPath().length()+1;
			
			List<File> fileList = getFileListing(carFile);
			for (File entry : fileList)
			{
				String path = entry.getCanonicalPath().substring(pos);
				// getFileListing also returns directories; only regular files are classified.
				if (entry.isFile())
					processEntry(path);
			}
		}
		else
		{
			JarFile file = new JarFile(carFile);
			Enumeration e = file.entries();
			while(e.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) e.nextElement();
				if (entry.isDirectory())
					continue;
				String path = entry.getName();
				// Archive entry names are passed unchanged to processEntry.
				processEntry(path);
			}
			file.close();
		}
	}
	
	private void processEntry(String path)
	{
		// Branches are tried in order and the first matching prefix wins; paths matching none of
		// them are ignored. Prefixes are matched in platform separator form, while the stored
		// path keeps its original form.
		String name = path.replace('/', File.separatorChar);
		if (name.startsWith(SPEC_DIR))
			specEntries.add(path);
		else if (name.startsWith(MONITOR_DIR))
			monitorEntries.add(path);
		else if (name.startsWith(TEMPLATES_DIR) && path.endsWith(DATAFLOW_EXTENSION))
			dataflowTemplateEntries.add(path);
		else if (name.startsWith(REPORT_DIR))
		{
			if (path.endsWith(REPORT_TEMPLATE_EXTENSION))
				reportTemplateEntries.add(path);
			else if (path.endsWith(TABLES_FILE))
				carSchemaEntry = path;
		}
	}
	
	/**
	 * @return Returns the DeployedStageSpecifications
	 */
	public List<DeployedStageSpecification> getStageSpecs() 
	{
		return stageSpecList;
	}

	/**
	 * @return Returns the Collection of Dataflow Templates
	 */
	public List<DataflowTemplateSpecification> getDataflowTemplates() 
	{
		return dataflowTemplateList;
	}

	/**
	 * @return Returns the Collection of Report Templates
	 */
	public List<ReportTemplateSpecification> getReportTemplates() 
	{
		return reportTemplateList;
	}


	/**
	 * @return Returns the resourcConnectionMetadata.
	 */
	public ResourceConnectionMetadata getResourceConnectionMetadata() {
		return resourcConnectionMetadata;
	}

    public List<EntityType> getEntityTypesDefinition() {
        return entityTypesDefinition;
    }
    
    private void buildTemplateList() 
	{
		// Each template is read on its own: a failure is logged and that file skipped, so one bad
		// template does not stop the CAR from deploying.
		dataflowTemplateList = new ArrayList<>();
		for(String path : dataflowTemplateEntries)
		{
            InputStream input = null;
			try 
			{
				URL url = new URL(baseURL, path);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
                input = url.openStream();
				IOUtils.copy(input, baos);
	            // The bytes are decoded as UTF-8 and passed as XML text to the specification.
	            String xml = new String(baos.toByteArray(),"UTF-8");
	            DataflowTemplateSpecification dataflowTemplate = new DataflowTemplateSpecification(xml);
	            dataflowTemplate.setVendor(vendor);
	            // Every template carries the CAR's manifest vendor and version, or the unknown
	            // version when there is no manifest.
	            dataflowTemplate.setVersion((version != null ? version : new Version(UNKNOWN_VERSION)).getVersion());
	            dataflowTemplateList.add(dataflowTemplate);
			} 
			catch (Exception e) 
			{
				log.error("Error reading dataflow file", e);
			}
            finally
            {
                // closeQuietly also accepts the null left when opening the stream fails.
                IOUtils.closeQuietly(input);
            }
        }
	}
	
	private void buildReportTemplateList() 
	{
		// Same per-file skipping as the dataflow templates, but the entry is opened through
		// url.openStream and kept as raw bytes.
		reportTemplateList = new ArrayList<>();
		for (String path : reportTemplateEntries)
		{
			try 
			{
				URL url = new URL(baseURL, path);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				try (InputStream input = url.openStream())
				{
					IOUtils.copy(input, output);
				}
				ReportTemplateSpecification rptSpec = new ReportTemplateSpecification();
				rptSpec.setTemplate(output.toByteArray());
				rptSpec.setTemplateClassLoader(carClassLoader);
				// Every template loaded from a CAR is tagged ReportType.Deployed.
				rptSpec.setType(ReportType.Deployed);
				reportTemplateList.add(rptSpec);
			} 
			catch (Exception e) 
			{
				log.error("Error reading report template file", e);
			}
		}
	}
	
	private void buildSchema() throws IOException
	{
		// Without a tables.xml the schema stays null and updateDataSchema leaves stage schemas
		// untouched; a read failure here aborts the whole CAR through the constructor.
		if (carSchemaEntry != null)
		{
			URL url = new URL(baseURL, carSchemaEntry);
			carSchema = new DataSchema(url.openStream());
		}
	}
	
	/**
	 * Unlike the template steps, any failure loading a spec entry propagates and aborts
	 * construction. One entry may yield several stage specifications, each of which gets the CAR
	 * version and, when available, a schema subset.
	 */
	private synchronized void buildSpecLists() throws MalformedURLException, CARException, BuildException 
	{
		stageSpecList = new ArrayList<>();

		for(String specEntry : specEntries)
		{
			ComponentDeployment componentDeployment = loadCARDeployment(specEntry);
            for (Iterator itr = componentDeployment.getStageSpecifications().iterator(); itr.hasNext();) 
            {
                DeployedStageSpecification stageSpec = (DeployedStageSpecification) itr.next();
                stageSpec.getMetadata().setVersion(version);
                updateDataSchema(stageSpec);
                stageSpecList.add(stageSpec);
            }
		}
	}
	
	private void buildConnection() throws MalformedURLException, JAXBException
	{
		// Connection metadata is optional: only rcm.xml under the services metadata directory is
		// looked at, and when that file is absent the field stays null.
		URL connectionMetadataUrl = new URL(baseURL, (CONNECTION_META_DIR + "rcm.xml").replace(File.separatorChar, '/'));
		if (urlExists(connectionMetadataUrl))
		{
			JAXBContext ctx = JAXBContext.newInstance(ResourceConnectionMetadata.class);
			Unmarshaller unmarshaller = ctx.createUnmarshaller();
			// JAXB unmarshals the whole file into a single ResourceConnectionMetadata.
			resourcConnectionMetadata = (ResourceConnectionMetadata) unmarshaller.unmarshal(connectionMetadataUrl);
		}
	}

    private void buildEntityTypesDefinition() throws IOException {
        URL entityTypesUrl = new URL(baseURL, (ENTITY_TYPE_META_DIR + "entities.json").replace(File.separatorChar, '/'));
        if (urlExists(entityTypesUrl))
        {
            // The anonymous TypeReference subclass keeps the List<EntityType> element type, which
            // Jackson needs to build EntityType objects rather than maps; a missing file leaves
            // the field null.
            entityTypesDefinition = objectMapper.readValue(entityTypesUrl, new TypeReference<List<EntityType>>(){});
        }
    }

    private boolean urlExists(URL url)
    {
        InputStream input = null;
        try
        {
            input = url.openStream();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            IOUtils.closeQuietly(input);
        }
    }

	private void updateDataSchema(DeployedStageSpecification stageSpec) 
	{
		// Both the CAR schema and the stage's table names must be present; otherwise the stage
		// keeps whatever schema its metadata already had.
		if (carSchema != null && stageSpec.getTablenames() != null)
		{
			// The subset is built from the stage's table names and named after the stage, e.g. a
			// stage named Match gets MatchSchema.
			DataSchema stageSchema = carSchema.newInstance(stageSpec.getTablenames());
			stageSchema.setName(stageSpec.getMetadata().getName() + "Schema");
			stageSpec.getMetadata().setSchema(stageSchema);
		}
	}

	/**
     * Method loads the specified specEntry and returns the ComponentDeployment
     * created from it.
     * @param specEntry - the entry in the CAR to be loaded as the Deployment
     * @return ComponentDeployment object containing all the specification
     *         objects found in the specEntry xml stored in the CAR
     * @throws MalformedURLException
     * @throws CARException
     * @throws BuildException
     */
    private ComponentDeployment loadCARDeployment(String specEntry)
            throws MalformedURLException, CARException, BuildException 
            {
        URL url = new URL(baseURL, specEntry);
        Document document = getXMLDocument(url);
        // The factory chooses a Builder from the parsed document and the CAR metadata; a null
        // build result is turned into a CARException instead of being returned.
        Builder builder = ComponentDeploymentBuilderFactory.make(document, carMetaData);

        ComponentDeployment componentDeployment = (ComponentDeployment) builder.build();
        if (componentDeployment == null)
        {
            throw new CARException("Error creating component specification.");
        }
        return componentDeployment;
    }
	
	public Map<String, URL> getMonitorMap()
	{
		// Keys are paths relative to the monitor directory with a trailing .xml removed, e.g.
		// CAR-INF/monitor/jobs.xml gives key jobs; a nested monitor/a/b.xml keeps its subfolder as
		// a/b, and equal keys keep the last URL.
		Map<String, URL> monitors = new HashMap<>();
		for(String path : monitorEntries)
		{
			try 
			{
				String key = path.substring(MONITOR_DIR.length());
				if (key.endsWith(".xml"))
					key = key.substring(0, key.length()-4);
				URL url = new URL(baseURL, path);
				monitors.put(key, url);
			} 
			catch (MalformedURLException e) 
			{
				// A malformed URL drops only that monitor; the rest are still returned.
				log.error("Error creating export URL", e);
			}
		}
		return monitors;
	}
	
	private Document getXMLDocument(URL url) throws CARException 
	{
		try 
		{
			// Any read or parse failure is rewrapped as CARException carrying the original message
			// and cause.
			return XMLUtil.createDocument(url.openStream());
		}
		catch (Exception e) 
		{
			throw new CARException(e.getMessage(), e);
		}
	}
	
	  /**
	   * Recursively walk a directory tree and return a List of all
	   * Files found; the List is sorted using File.compareTo().
	   *
	   * @param aStartingDir is a valid directory, which can be read.
	   */
	  private List<File> getFileListing( File aStartingDir ) throws FileNotFoundException {
	    // Throws before listing if the directory is null, missing, not a directory or unreadable.
	    validateDirectory(aStartingDir);
	    List<File> result = new ArrayList<>();

	    File[] filesAndDirs = aStartingDir.listFiles();
	    assert (filesAndDirs != null);
	    List<File> filesDirs = Arrays.asList(filesAndDirs);
	    Iterator filesIter = filesDirs.iterator();
	    while ( filesIter.hasNext() ) {
	    	File file = (File)filesIter.next();
	      result.add( file ); //always add, even if directory
	      if ( ! file.isFile() ) {
	        //must be a directory
	        //recursive call!
	        List<File> deeperList = getFileListing( file );
	        result.addAll( deeperList );
	      }
	    }
	    // Each level sorts its own result and the caller sorts again after merging, so the final
	    // list is in File.compareTo pathname order.
	    Collections.sort( result );
	    return result;
	  }
	  
	  /**
	   * Directory is valid if it exists, does not represent a file, and can be read.
	   */
	  private void validateDirectory ( File aDirectory ) throws FileNotFoundException {
	    if (aDirectory == null) {
	      throw new IllegalArgumentException("Directory should not be null.");
	    } 
	    if (!aDirectory.exists()) {
	      throw new FileNotFoundException("Directory does not exist: " + aDirectory);
	    } 
	    if (!aDirectory.isDirectory()) {
	      throw new IllegalArgumentException("Is not a directory: " + aDirectory);
	    } 
	    if (!aDirectory.canRead()) {
	      throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
	    }
	  }
}
