/*
 * Reads and changes logger levels over REST under /logging, through LoggingConfigurationManager.
 * The system logger has the fixed name com.g1.dcg and the label System. A service logger's name is
 * COMPONENT_PACKAGE plus a stage name, and the current stage names from StageConfigurationManager
 * decide which service loggers are listed and, for most endpoints, which may be changed. Requested
 * levels are checked case-insensitively against validLevels and stored upper-case; DEFAULT is
 * refused for the system logger. Manager failures are logged and rethrown as
 * WebApplicationException.
 */
package com.pb.spectrum.platform.server.config.rest.managers.logging;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.core.logging.LoggingConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Path("/logging")
@Manager
public class LoggingConfigurationJAXRSService
{
    private static final Logger log = LoggerFactory.getLogger(LoggingConfigurationJAXRSService.class);

    /**
     * Logger name used for the system level; callers refer to it by the System label instead.
     */
    private static final String    SYSTEM_LOG_NAME       =   "com.g1.dcg";
    private static final String    SYSTEM_LOG_LABEL      =   "System";
    private static final String    DEFAULT_LOG_LEVEL     =   "DEFAULT";

    /**
     * Prefix added to a service label to form its logger name, for example the label "Foo" becomes
     * "com.g1.dcg.component.Foo".
     */
    private static final String    COMPONENT_PACKAGE = "com.g1.dcg.component.";

    private LoggingConfigurationManager loggingConfigurationManager;
    private StageConfigurationManager   stageConfigurationManager;

    /**
     * Holds upper-case names only; callers upper-case the input before checking, so "debug" is
     * accepted.
     */
    private Set<String> validLevels = new HashSet<String>();

    public LoggingConfigurationJAXRSService()
    {
        validLevels.add("FATAL");
        validLevels.add("ERROR");
        validLevels.add("WARN");
        validLevels.add("INFO");
        validLevels.add("DEBUG");
        validLevels.add("TRACE");
        validLevels.add("OFF");
        validLevels.add(DEFAULT_LOG_LEVEL); // used to reset log level to default
    }

    public void setLoggingConfigurationManager(LoggingConfigurationManager loggingConfigurationManager)
    {
        this.loggingConfigurationManager = loggingConfigurationManager;
    }

    public void setStageConfigurationManager(StageConfigurationManager stageConfigurationManager)
    {
        this.stageConfigurationManager = stageConfigurationManager;
    }


    @GET
    @Path("/system")
    @Produces("application/json")
    public LoggingConfiguration getSystemLogLevel()
    {
        // Responds 404 when no configuration exists for the system logger name.
        LoggingConfiguration loggingConfiguration = loggingConfigurationManager.getLoggingConfiguration(SYSTEM_LOG_NAME);
        if (loggingConfiguration == null)
        {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return loggingConfiguration;
    }

    @PUT
    @Path("/system")
    public Response setSystemLogLevel(String level)
    {
        try
        {
            // The lookup runs before validation, but a missing or invalid level is still answered
            // first, with 400 even when the logger does not exist.
            LoggingConfiguration loggingConfiguration = loggingConfigurationManager.getLoggingConfiguration(SYSTEM_LOG_NAME);
            // check level is supplied and is valid
            if (StringUtils.isEmpty(level) || ! validLevels.contains(level.toUpperCase()) ||
              DEFAULT_LOG_LEVEL.equals(level.toUpperCase()))
            {
                // DEFAULT is valid for service loggers but is refused here, so the system logger
                // always keeps an explicit level.
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            if (loggingConfiguration == null)
            {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // The stored level is compared with the raw input, so only an exact match skips the
            // update; "info" against a stored "INFO" still rewrites the same value.
            if(loggingConfiguration.getLevel().equals(level))
            {
              return Response.ok().build();
            }
            loggingConfiguration.setLevel(level.toUpperCase());
            loggingConfigurationManager.updateLoggingConfiguration(loggingConfiguration);
            return Response.ok().build();
        }
        catch(LoggingConfigurationException e)
        {
            log.error("Error setSystemLogLevel", e);
            // Only the message is passed on, not the cause, so the response carries JAX-RS's
            // default 500 status.
            throw new WebApplicationException(e.getMessage());
        }
    }

    @GET
    @Path("/services")
    @Produces("application/json")
    public Collection<LoggingConfiguration> listServiceLogLevels()
    {
        // Stage names are gathered fresh on every request, so the list follows the stages that
        // exist right now.
        Set<String> serviceNames = getServiceNames();
        
        Collection<LoggingConfiguration> loggingConfigurations = loggingConfigurationManager.listLoggingConfigurations();
        Collection<LoggingConfiguration> filteredConfigurations = new ArrayList<>();
        
        for(LoggingConfiguration loggingConfiguration : loggingConfigurations)
        {
            // remove anything not in the system components list
            if(!loggingConfiguration.getLabel().equals(SYSTEM_LOG_LABEL) && serviceNames.contains(loggingConfiguration.getLabel())){
                // A configuration is kept only when its label equals a current stage name, and the
                // System label is excluded even if a stage has that name.
                filteredConfigurations.add(loggingConfiguration);
            }
        }
        
        return filteredConfigurations;
    }

    @PUT
    @Path("/services")
    @Consumes("application/json")
    public Response setServiceLevels(Collection<LoggingConfiguration> loggingConfigurations)
    {
        // A null or empty body returns 200 at once, without touching the managers.
        if (loggingConfigurations == null || loggingConfigurations.size()==0){
          return Response.ok().build();
        }
        try
        {
          Set<String> serviceNames = getServiceNames();
          
          // Starting from the already filtered service list means only loggers of current stages
          // can be changed; the check on the next lines filters again against a second snapshot of
          // stage names.
          Collection<LoggingConfiguration> existingConfigurations = listServiceLogLevels(); 
          
          Map<String,LoggingConfiguration> existingLevels = new HashMap<>();
          for(LoggingConfiguration existingConfiguration:existingConfigurations)
          {
            if (serviceNames.contains(existingConfiguration.getLabel()))
            {
              existingLevels.put(existingConfiguration.getLabel(), existingConfiguration);
            }
          }
          
          // check supplied levels for known services are valid before applying any
          for (LoggingConfiguration loggingConfiguration : loggingConfigurations)
          {
              // All known labels are validated before anything is written, so one bad level
              // rejects the whole batch with 400 and leaves every level unchanged. Unknown labels
              // are not validated.
              String newLevel = loggingConfiguration.getLevel();
              if (existingLevels.containsKey(loggingConfiguration.getLabel()) &&
                (StringUtils.isEmpty(newLevel) || !validLevels.contains(newLevel.toUpperCase())))
              {
                  return Response.status(Response.Status.BAD_REQUEST).build();
              }
          }
          
          // just loop through supplied values - unknown labels are ignored
          for (LoggingConfiguration loggingConfiguration : loggingConfigurations)
          {
              String newLevel = loggingConfiguration.getLevel();
              LoggingConfiguration existingConfiguration = existingLevels.get(loggingConfiguration.getLabel());
              // newLevel is non-null here because known labels were validated above. Entries
              // already at the requested level are skipped, and each change is written separately.
              if (existingConfiguration!=null && !existingConfiguration.getLevel().equals(newLevel.toUpperCase()))
              {
                existingConfiguration.setLevel(newLevel.toUpperCase());
                loggingConfigurationManager.updateLoggingConfiguration(existingConfiguration);
              }
          }
          
          return Response.ok().build();
        }
        catch(LoggingConfigurationException e)
        {
            log.error("Error setServiceLevels", e);
            // If a write fails partway through, the earlier updates in the loop stay applied when
            // this exception is thrown.
            throw new WebApplicationException(e);
        }
    }

    @PUT
    @Path("/services/{serviceName}")
    public Response setServiceLogLevel(@PathParam("serviceName") String serviceName, String level)
    {
        try
        {
          // The logger is located only by the prefixed name, with no check against the stage list,
          // and DEFAULT is accepted here.
          String fullLogName = COMPONENT_PACKAGE + serviceName;
          LoggingConfiguration loggingConfiguration = loggingConfigurationManager.getLoggingConfiguration(fullLogName);
          // check level is supplied and is valid
          if (StringUtils.isEmpty(level) || !validLevels.contains(level.toUpperCase()))
          {
              return Response.status(Response.Status.BAD_REQUEST).build();
          }
          if (loggingConfiguration == null)
          {
              return Response.status(Response.Status.NOT_FOUND).build();
          }
          loggingConfiguration.setLevel(level.toUpperCase());
          loggingConfigurationManager.updateLoggingConfiguration(loggingConfiguration);
          return Response.ok().build();
        }            
        catch(LoggingConfigurationException e)
        {
            log.error("Error setServiceLogLevel", e);
            throw new WebApplicationException(e.getMessage());
        }
    }



    @GET
    @Path("/logs")
    @Produces("application/json")
    public Collection<LoggingConfiguration>  listLoggingConfigurations()
    {
      // Returns the same filtered service list as /services, so the System entry is never
      // included.
      return listServiceLogLevels();
    }

    @GET
    @Path("/logs/{logLabel}")
    @Produces("application/json")
    public LoggingConfiguration getLogLevel(@PathParam("logLabel")String logLabel)
    {
        // The System label maps to the fixed system logger; any other label gets the component
        // prefix.
        String name = SYSTEM_LOG_LABEL.equals(logLabel)?SYSTEM_LOG_NAME:COMPONENT_PACKAGE + logLabel;

        LoggingConfiguration loggingConfiguration = loggingConfigurationManager.getLoggingConfiguration(name);
        // A non-system label must also be a current stage name; otherwise the response is 404 even
        // when a configuration exists.
        if (loggingConfiguration == null || (!SYSTEM_LOG_LABEL.equals(logLabel) && !isValidService(logLabel)))
        {
          throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return loggingConfiguration;
    }

    @PUT
    @Path("/logs/{logLabel}")
    public Response setLogLevel(@PathParam("logLabel") String logLabel, String level)
    {
      // the system label is handled by the system logger endpoint
      if(logLabel.equals(SYSTEM_LOG_LABEL))
      {
        // Delegating here gives System the same rules as /system, including refusing DEFAULT.
        return setSystemLogLevel(level);
      }
      try
      {
          String fullLogName = COMPONENT_PACKAGE + logLabel;
          LoggingConfiguration loggingConfiguration = loggingConfigurationManager.getLoggingConfiguration(fullLogName);
          // check level is supplied and is valid
          if (StringUtils.isEmpty(level) || !validLevels.contains(level.toUpperCase()))
          {
              return Response.status(Response.Status.BAD_REQUEST).build();
          }
          // As in getLogLevel, the logger must exist and its label must be a current stage name.
          if (loggingConfiguration == null || !isValidService(logLabel))
          {
              return Response.status(Response.Status.NOT_FOUND).build();
          }
          loggingConfiguration.setLevel(level.toUpperCase());
          loggingConfigurationManager.updateLoggingConfiguration(loggingConfiguration);
          return Response.ok().build();            
      }
      catch(LoggingConfigurationException e)
      {
          log.error("Error setLogLevel", e);
          throw new WebApplicationException(e.getMessage());
      }
    }

    
    /**
     * Rebuilds the full stage-name set on each call, so every check reflects the current stages.
     */
    private boolean isValidService(String name)
    {
      Set<String> serviceNames = getServiceNames();
      return serviceNames.contains(name);
    }

    private Set<String> getServiceNames()
    {
        Set<String> serviceNames = new HashSet<>();
        // Stage names are collected into a set, so duplicate names collapse into one entry.
        for(StageMetadata stageDescriptor: stageConfigurationManager.getStages())
        {
          serviceNames.add(stageDescriptor.getName());
        }
        return serviceNames;
    }

}
