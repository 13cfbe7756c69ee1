/*
 * Serves scheduled-task management over REST: listing, fetching, creating, updating, enabling and
 * deleting tasks. It also answers lookups used when building a schedule: the runnable flow names,
 * a job's stage streams with its notification flag, and whether a dataflow is exposed as a job.
 * Every handler delegates to collaborators injected through the setters, so each setter must run
 * before requests reach the handlers that use it. Tasks cross the boundary as ScheduledTask,
 * converted to and from the stored GeneralTask, and read paths attach per-user permissions before
 * returning. Failures are logged and rethrown as web exceptions.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.api.KeyValue;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityNotFoundException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.task.TaskConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.SecurableUtil;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST service methods for handling schedule configuration related requests
 */
@Path("/schedule")
@Manager
public class ScheduleConfigurationJAXRSService {
	private static final Logger log = LoggerFactory.getLogger(ScheduleConfigurationJAXRSService.class);

	/**
	 * These are set only through the setters below; the no-argument constructor leaves all five
	 * null, so they must be injected before any handler runs.
	 */
	private TaskConfigurationManager taskConfigurationManager;
	private ExposureConfigurationManager exposureConfigurationManager;
	private JobRuntimeProvider jobRuntimeProvider;
    private DataflowConfigurationManager dataflowConfigurationManager;
    private SecurableUtil securableUtil;

    public ScheduleConfigurationJAXRSService() {
    }

    public void setJobRuntimeProvider(JobRuntimeProvider jobRuntimeProvider) {
        this.jobRuntimeProvider = jobRuntimeProvider;
    }

    public void setDataflowConfigurationManager(DataflowConfigurationManager dataflowConfigurationManager) {
        this.dataflowConfigurationManager = dataflowConfigurationManager;
    }

    public void setExposureConfigurationManager(ExposureConfigurationManager exposureConfigurationManager) {
        this.exposureConfigurationManager = exposureConfigurationManager;
    }

    public void setTaskConfigurationManager(TaskConfigurationManager taskConfigurationManager) {
		this.taskConfigurationManager = taskConfigurationManager;
	}

    public void setSecurableUtil(SecurableUtil util) {
        this.securableUtil = util;
    }


	@GET
    @Path("/tasks")
    @Produces(MediaType.APPLICATION_JSON)

	public List<ScheduledTask> getTasks() {


        try
        {
            List<GeneralTask> tasks = taskConfigurationManager.getAllTasks();
            List<ScheduledTask> scheduledTasks = new ArrayList<ScheduledTask>();

            for (GeneralTask task : tasks)
            {
                // Each conversion parses the task's stored schedule and runnable XML; if one task
                // fails to convert, the whole listing fails through the catch below instead of
                // skipping that task.
                ScheduledTask scheduledTask = new ScheduledTask(task);

                //Set user specific permissions
                securableUtil.setPermissions(scheduledTask);

                scheduledTasks.add(scheduledTask);
            }

            return scheduledTasks;
        }
        catch (Throwable e)
        {
            log.error("Error getTasks", e);
            // Throwable is caught, so Errors as well as exceptions reach the client as a localized
            // failure rather than escaping the handler.
            throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
        }
	}

	@PUT
	@Path("/tasks/{taskId}")
	@Consumes({"application/json"})
	public void updateTask(@PathParam("taskId") String taskId, ScheduledTask task) {

		try {
			// The path id must equal the payload id; a payload without an id fails this check, and
			// the request is refused with 400 before anything is stored.
			if (!taskId.equals(task.getId())) {
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
						entity("Task id and payload id do not match.").type(MediaType.TEXT_PLAIN).build());
			}
			// Conversion re-serializes the payload's schedule and runnable into XML; a
			// ScheduleException from the manager becomes a 406 carrying the
			// pb.schedule.invalidconfiguration key.
			taskConfigurationManager.updateTask(task.toGeneralTask());
		} catch (ScheduleException e) {
			log.error("Error updateTask", e);
			throw new SpectrumWebApplicationException(e.getMessage(),
					"pb.schedule.invalidconfiguration", Response.Status.NOT_ACCEPTABLE.getStatusCode(), new KeyValue[0]);
        } catch (WebApplicationException e) {
			// Passed through untouched so the 400 built above keeps its status instead of being
			// wrapped by the generic handler below.
			throw e;
        } catch (Throwable e) {
			log.error("Error updateTask", e);
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
	}

	@PUT
	@Path("/tasks/{taskId}/enabled")
	@Consumes({"application/json"})
	public void setEnabled(@PathParam("taskId") String taskId, Boolean enabled) {
		try {
			// Starts from the stored task rather than a payload, so only the enabled flag changes
			// and every other stored setting is written back as read.
			GeneralTask task = taskConfigurationManager.getTask(taskId);
			// An unknown id yields 404 with a plain-text message, which the first catch rethrows
			// unchanged.
			if (task == null) {
				throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).
						entity("Cannot find schedule with id " + taskId).type(MediaType.TEXT_PLAIN).build());
			}
			task.setEnabled(enabled);
			taskConfigurationManager.updateTask(task);
		} catch (WebApplicationException e) {
			throw e;
		} catch (Throwable e) {
			log.error("Error setEnabled", e);
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
	}

	@POST
	@Path("/tasks")
	@Consumes({"application/json"})
	public void addTask(ScheduledTask scheduledTask) {

		try {
			// Conversion runs before the duplicate check, so a payload whose XML cannot be
			// serialized fails through the generic handler, not with a conflict.
			GeneralTask task = scheduledTask.toGeneralTask();
			// Duplicates are judged by task name, not id; a taken name is refused with 409 and the
			// pb.schedule.taskexists key.
			if (taskConfigurationManager.isTaskExist(task.getName())) {
				throw new SpectrumWebApplicationException("task already exists",
						"pb.schedule.taskexists", Response.Status.CONFLICT.getStatusCode(), new KeyValue[0]);
			}
			// Only the name, the user, the two types as strings, the schedule XML, the runnable
			// XML and the enabled flag reach the manager; the payload's id, run dates, post
			// schedule and post task are not passed on this path.
			taskConfigurationManager.addTask(task.getName(), task.getUsername(),
					task.getConditionType().toString(), task.getRunnableType().toString(),
					task.getScheduleXml(), task.getRunnableXml(), task.isEnabled());
		} catch (ScheduleException e) {
			log.error("Error addTask", e);
			throw new SpectrumWebApplicationException(e.getMessage(),
					"pb.schedule.invalidconfiguration", Response.Status.NOT_ACCEPTABLE.getStatusCode(), new KeyValue[0]);
        } catch (SpectrumWebApplicationException e) {
			// Catches the 409 thrown above so it is logged and rethrown as is, rather than
			// rewrapped by the Throwable handler.
			log.error("Error addTask", e);
			throw e;
		} catch (Throwable e) {
			log.error("Error addTask", e);
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
	}

	@POST
	@Path("/tasks/test")
	@Consumes({"application/json"})
	public void addTestTask(Task task) {

		try {
			// Passes the raw strings straight through: there is no conversion through
			// ScheduledTask and no duplicate-name check, and the condition XML goes where addTask
			// passes schedule XML.
			taskConfigurationManager.addTask(task.getName(), task.getUserName(),
					task.getConditionType(), task.getRunnableType(), task.getConditionXml(),
					task.getRunnableXml(), task.isEnabled());

		} catch (Throwable e) {
			log.error("Error addTestTask", e);
			// Any failure, including a manager error, becomes a plain WebApplicationException
			// carrying only the message, which JAX-RS answers with status 500.
			throw new WebApplicationException(e.getMessage());
		}
	}

	@DELETE
	@Path("/tasks/{taskId}")

	public void deleteTask(@PathParam("taskId") String taskId) {

		try {
			// Removes by id with no lookup first, so how an unknown id is answered depends on the
			// manager.
			taskConfigurationManager.removeTask(taskId);
		} catch (Throwable e) {
			log.error("Error deleteTask", e);
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
	}

	@GET
	@Path("/tasks/{taskId}")
    @Produces(MediaType.APPLICATION_JSON)

	public ScheduledTask getTask(@PathParam("taskId") String taskId) {

		try {
			GeneralTask task = taskConfigurationManager.getTask(taskId);
			if (task == null) {
				throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).
						entity("Cannot find schedule with id " + taskId).type(MediaType.TEXT_PLAIN).build());
			}

            ScheduledTask scheduledTask = new ScheduledTask(task);

            //Set user specific permissions
            securableUtil.setPermissions(scheduledTask);

            return scheduledTask;
 		} catch (WebApplicationException e) {
			throw e;
 		} catch (Throwable e) {
			log.error("Error getTask", e);
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
	}

	/**
	 * Fetch all the flownames and separate them with extensions - .df for dataflow and .pf for process flow
	 */
	@GET
	@Path("/flownames")
	@Produces(MediaType.APPLICATION_JSON)
	public List<String> getFlowNames() {
		try {
            // A set, so an entity id reported more than once appears once; the .df or .pf suffix
            // keeps a dataflow and a process flow with the same id apart.
            Set<String> flowNames = new HashSet<String>();

            Collection<Version> pfList = exposureConfigurationManager.listExposedEntities(EntityType.ProcessFlow);
			Collection<Version> dfList = exposureConfigurationManager.listExposedEntities(EntityType.Dataflow);

			//Add df to the value
			if(dfList != null && dfList.size() > 0) {
				for(Version v : dfList) {
					// The entity type is checked before the cast, so an entry of another type is
					// skipped instead of raising ClassCastException.
					if(EntityType.Dataflow.equals(v.getEntityType())) {
						DataflowVersionDefinition df = (DataflowVersionDefinition)v;

						//add only job dataflow
						if(DataflowType.Job.equals(df.getType())) {
							flowNames.add(v.getEntityId() + ".df");
						}
					}
				}
			}

			//Add pf to the value
			if(pfList != null && pfList.size() > 0) {
				for(Version v : pfList) {
					// Process flows are added with no type filter.
					flowNames.add(v.getEntityId() + ".pf");
				}
			}

			List<String> ret = new ArrayList<String>(flowNames);
			// Natural string order across both kinds, e.g. {b.df, a.pf, a.df} becomes [a.df, a.pf,
			// b.df].
			Collections.sort(ret);

			return ret;
		} catch (Throwable e) {
			log.error("Error getFlowNames", e);
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
	}

	/**
	 * Gets the job stream details for given job id, which include all the stage and their steams
	 */
	@GET
	@Path("/jobdetail/{jobId}")
	@Produces(MediaType.APPLICATION_JSON)
	public ScheduledJobDetail getJobDetails(@PathParam("jobId") String jobId) {
		try {
            //Get the dataflow and its notification configuration
            DataflowVersionDefinition df = dataflowConfigurationManager.getDataflow(jobId);

			// Stream locations come from the runtime provider and are placed in the response
			// unchanged.
			List<StageStreamLocation> stageStreamLocations = jobRuntimeProvider.getJobStreams(jobId);

            //Repackage to an object rather than just a list, together with the notification flag.
            ScheduledJobDetail jobDetail = new ScheduledJobDetail();
            jobDetail.setStageStreamLocations(stageStreamLocations);
            jobDetail.setNotificationConfigured(false);

            //If the dataflow has at least one notification configured, set notificationConfigured to true.
            if (df.getNotifications() != null && df.getNotifications().size() > 0)
            {
                jobDetail.setNotificationConfigured(true);
            }

            return jobDetail;
		} catch (Exception e) {
			log.error("Error getJobDetails", e);
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
	}

	/**
	 * Checks if job/dataflow is exposed or not.
	 */
	@GET
	@Path("/exposedjob/{jobId}")
	public boolean isDataflowExposed(@PathParam("jobId") String jobId) {
		try {
			// Returns true only when an exposed dataflow exists and its type is Job; every other
			// outcome below yields false or an error.
			Version version = exposureConfigurationManager.getExposedEntity(jobId, EntityType.Dataflow);
			if(version == null) {
				return false;
			}
			DataflowVersionDefinition df = (DataflowVersionDefinition) version;
			if (!DataflowType.Job.equals(df.getType())) {
				return false;
			}
		} catch (ExposedEntityNotFoundException e) {
			// An entity that is not exposed is a normal false answer, so it is neither logged nor
			// rethrown.
			return false;
		} catch (ExposureConfigurationException e) {
			log.error("Error isDataflowExposed", e);
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
		return true;
	}
}
