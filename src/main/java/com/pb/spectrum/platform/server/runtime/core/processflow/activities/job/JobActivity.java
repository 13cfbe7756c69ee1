/*
 * Runs a stored job definition as one activity of a process flow. The factory supplies the label,
 * locations, settings and providers. setup builds JobOptions, asks JobRuntimeManager for a job
 * process, and fills in missing physical locations from that job. execute runs the job once and
 * then clears the holder, so setup must come before every execute. stop cancels the running job
 * and waits while setup is still in progress, reading the same jobProcessHolder and initializing
 * fields that setup and execute write.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.activities.job;

import com.g1.dcg.activity.ActivityContext;
import com.g1.dcg.activity.ActivityException;
import com.g1.dcg.activity.ActivityLocation;
import com.g1.dcg.activity.ActivityTemplate;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.StreamLocation;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcessHolder;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ClientFileHandler;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobActivity implements ActivityTemplate {
  private static final Logger logger = LoggerFactory.getLogger(JobActivity.class);

  public static final String TYPE = "com.g1.dcg.server.processflow.activities.job.JobActivity";
  private String label;
  private String jobDefinitionId;
  private JobRuntimeManager jobRuntimeManager;
  private ProcessFlowTransactionProvider processFlowTransactionProvider;
  private JobTransactionProvider jobTransactionProvider;
  /**
   * Set by setup and cleared in execute's finally block; null means no job is prepared.
   */
  private volatile JobProcessHolder jobProcessHolder;

  private ActivityLocation[] inputs;
  private ActivityLocation[] outputs;
  private JobActivitySettings settings;

  /**
   * True only while setup's try block runs; stop polls on it.
   */
  private volatile boolean initializing;

  public JobActivity(String jobDefinitionId, JobRuntimeManager jobRuntimeManager) {
    this.jobDefinitionId = jobDefinitionId;
    this.jobRuntimeManager = jobRuntimeManager;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setSettings(JobActivitySettings settings) {
    this.settings = settings;
  }

  public ActivityLocation[] getInputs() {
    return inputs;
  }

  public void setInputs(ActivityLocation[] inputs) {
    this.inputs = inputs;
  }

  public ActivityLocation[] getOutputs() {
    return outputs;
  }

  public void setOutputs(ActivityLocation[] outputs) {
    this.outputs = outputs;
  }

  public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
    this.processFlowTransactionProvider = processFlowTransactionProvider;
  }

  public void setJobTransactionProvider(JobTransactionProvider provider) {
    jobTransactionProvider = provider;
  }

  /**
   * Creates the JobOptions object, gets the job process holder for future job operations and
   * converts all non-physical input and output locations to physical.
   */
  @Override
  public void setup() throws ValidationException {
    logger.trace("Beginning setup of activity {}", jobDefinitionId);
    // All errors are gathered into results and thrown together as one ValidationException after
    // initializing is reset.
    initializing = true;
    ValidationResults results = new ValidationResults();
    try {
      JobOptions jobOptions = createJobOptions();
      // Must run before updateLocations, which reads jobProcessHolder; if it throws, location
      // lookup is skipped.
      updateJobHolder(jobOptions);
      updateLocations(results, inputs);
      updateLocations(results, outputs);
    } catch (com.pb.spectrum.platform.server.common.validation.ValidationException e) {
      // Turns the common validation exception's error list into the stage ValidationResults form.
      results.setErrors(e.getResults().getErrors().toArray(new String[0]));
    } catch (JobRuntimeException e) {
      results.setErrors(new String[]{ "Error occurred while retrieving the job from the system for setup." });
    } finally {
      initializing = false;
    }
    logger.debug("Finished setup of activity {}", jobDefinitionId);

    if (!results.isSuccess()) {
      throw new ValidationException(results);
    }
  }

  @SystemMethod
  private void updateJobHolder(JobOptions jobOptions)
      throws JobRuntimeException, com.pb.spectrum.platform.server.common.validation.ValidationException {
    // The field is assigned only after the call returns, so a failure keeps the previous holder.
    jobProcessHolder = jobRuntimeManager.createJobProcess(jobDefinitionId, jobOptions);
  }

  private JobOptions createJobOptions()
      throws ValidationException {
    JobOptions jobOptions = new JobOptions();

    List<ActivityLocation> locationList = new ArrayList<ActivityLocation>();
    if (inputs != null) {
      locationList.addAll(Arrays.asList(inputs));
    }
    if (outputs != null) {
      locationList.addAll(Arrays.asList(outputs));
    }

    // Each option value is cast to String, so a value of another type throws ClassCastException.
    if ((settings != null) && (settings.getOptions() != null)) {
      for (String key : settings.getOptions().keySet()) {
        jobOptions.setDataflowOption(key, (String) settings.getOptions().get(key));
      }
    }
    ValidationResults results = new ValidationResults();
    for (ActivityLocation loc : locationList) {
      if (loc.getLocation() != null) {
        // A non-null location must be a StreamDataSourceLocation; only its URL is passed to the
        // job. Locations that are still null are left for updateLocations.
        StreamDataSourceLocation activityLocation = (StreamDataSourceLocation) loc.getLocation();
        StreamLocation streamLocation = new StreamLocation();
        streamLocation.setUrl(activityLocation.getUrl());
        jobOptions.addLocation(loc.getName(), streamLocation);
      }
    }
    if (!results.isSuccess()) {
      throw new ValidationException(results);
    }

    return jobOptions;
  }

  /**
   * Adds physical locations to the input and output activity location structures
   */
  private void updateLocations(ValidationResults results, ActivityLocation[] locations) {
    if (locations != null) {
      JobProcess jobProcess = jobProcessHolder.getProcess();
      for (ActivityLocation loc : locations) {
        try {
          if (loc.getLocation() == null) {
            if (loc instanceof ConcreteActivityLocation) {
              ConcreteActivityLocation cal = (ConcreteActivityLocation) loc;
              JobLocationVisitor visitor = new JobLocationVisitor(loc.getName());
              // The visitor walks the job process and picks up the URL bound to this location's
              // name.
              jobProcess.accept(visitor);
              URL jobUrl = visitor.getURL();
              if (jobUrl == null) {
                results.addError("No physical location found for activity [" + label + "]  location [" + loc.getName() + "]");
              } else {
                StreamDataSourceLocation newLoc = new StreamDataSourceLocation();
                newLoc.setUrl(jobUrl.toString());
                // Changes the location object in place, so after setup the inputs and outputs
                // arrays carry the job's URLs.
                cal.setLocation(newLoc);
              }
            } else {
              throw new IllegalStateException("Cannot have ActivityLocation of type " + loc.getClass() + " with null location");
            }
          }
        } catch (Exception e) {
          results.addError(e.toString());
        }
      }
    }
  }

  @Override
  public void teardown() {
  }

  /**
   * Registers detected FileResources with the ClientFileHandler, registers the job activity status with the current process flow transaction, executes the job.
   */
  @Override    
  public long execute(ActivityContext ctx) throws ActivityException {
    logger.debug("Starting execute() for {}", jobDefinitionId);
    if (jobProcessHolder == null) {
      throw new IllegalStateException("Setup has not been called on activity");
    }
    boolean jobStarted = false;
    try {            
      Collection<FileResource> fileResources = jobProcessHolder.getJobInfo().getFileResources();
      if ((fileResources != null) && (fileResources.size() > 0)) {
        ClientFileHandler clientFileHandler = (ClientFileHandler) ctx.getInterface(ClientFileHandler.class);
        clientFileHandler.registerFileResources(fileResources);
      }

      JobStatus jobStatus = jobProcessHolder.getJobStatus();
      ProcessFlowStatus pfStatus = (ProcessFlowStatus) ctx.getInterface(ProcessFlowStatus.class);
      ActivityStatus activityStatus = (ActivityStatus) ctx.getInterface(ActivityStatus.class);
      // The job is linked to the process flow only when the flow status, activity status and
      // provider are all present.
      if ((pfStatus != null) && (activityStatus != null) && (processFlowTransactionProvider != null)) {
        jobRuntimeManager.setProcessFlow(jobProcessHolder.getJobInfo().getJobId(), pfStatus);
        processFlowTransactionProvider.addJobActivityStatus(pfStatus.getId(), activityStatus.getActivityId(), jobStatus.getId());
      }

      JobProcess jobProcess = jobProcessHolder.getProcess();
      jobProcess.getProcess().addContextValue("CurrentUser", SecurityHelper.getLoggedInUsername());

      // Set before run, so a failure from here on cancels the job through stop, while an earlier
      // failure only marks the job record cancelled.
      jobStarted = true;
      jobProcess.run();

      // FAILED maps to 1, CANCELLED to -1, and any other final state to 0.
      long returnCode = 0;
      if (DataflowProcessState.FAILED == jobProcess.getState()) {
        returnCode = 1;
      } else if (DataflowProcessState.CANCELLED == jobProcess.getState()) {
        returnCode = -1;
      }

      logger.debug("Completed execute() for {}", jobDefinitionId);
      return returnCode;
    } catch (Exception e) {
      logger.debug("Exception occurred for {}", jobDefinitionId);
      logger.debug("Exception", e);
      if (jobStarted) {
        // stop still finds jobProcessHolder because the finally block that clears it runs after
        // this catch block.
        stop();
      } else {
        if (jobProcessHolder != null) {
          try {
            jobTransactionProvider.updateJobStatus(jobProcessHolder.getJobInfo().getJobId(), DataflowProcessState.CANCELLED.toString(), Arrays.asList(new String[]{ "Cancelled through process flow activity " + label }));
          } catch (JobTransactionException e1) {
            // A failed status update replaces the original exception.
            throw new ActivityException(e1);
          }
        }
      }
      throw new ActivityException(e);
    } finally {
      // Cleared on every path, so a second execute without a new setup throws
      // IllegalStateException.
      jobProcessHolder = null;
    }
  }

  @Override
  public void stop() throws ActivityException {
    try {
      JobProcessHolder holder = jobProcessHolder;
      if (holder != null) {
        logger.debug("Attempting stop of {}.{}", jobDefinitionId, holder.getProcess().getProcessId());
        String processId = holder.getProcess().getProcessId();
        jobRuntimeManager.cancelJob(processId, holder.getProcess().getJobId());        
        logger.debug("Stopped {}", jobDefinitionId);
      } else {
        // During setup the holder is not ready yet, so stop sleeps one second and retries until
        // setup ends. With no holder and no setup running, it does nothing.
        if (initializing) {
          Thread.sleep(1000);
          stop();
        }
      }        
    } catch (Exception e) {
      // Wraps every failure, including an interrupted sleep, in ActivityException.
      throw new ActivityException(e);
    }
  }
}
