/*
 * Builds and supervises dataflow processes on the server. It creates DataflowProcess objects from
 * published dataflow definitions, from a single stage name, or from channels the caller supplies.
 * Every build path gives the process its own SimpleEventDispatcher, stores the current user in its
 * context and registers this manager as a StateChangeEvent listener. That listener alone fills and
 * empties runningProcessMap, so pause, resume, cancel and fail by id only reach top-level
 * processes that have reported RUNNING. Inspection and stage preview push small in-memory datasets
 * through iterable source and collection sink channels, while a timer started by start()
 * periodically asks every tracked dataflow whether it is hanging.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.impl.SimpleEventDispatcher;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRuntimeException;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataMapEntry;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataflowInspection;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInfo;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInputData;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ClientStreamConsumerVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.CollectionSinkChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.DataflowInterfaceVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.FileStreamConsumerVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.IterableSourceChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsDispatcher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowPublishedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowUnpublishedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.StateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.collector.CollectorStageVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.monitor.MonitorStageVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.report.ReportDisablingVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.sort.SorterStageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.DataflowInspectionDecorator;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.MalformedRecordDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.security.access.prepost.PreAuthorize;

@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=DataflowRuntimeManager", description = "Dataflow Runtime Manager")
public class DataflowRuntimeManagerImpl implements DataflowRuntimeManager, EventListener
{
	/**
	 * The logger is keyed on the interface rather than this class, so log configuration must
	 * target the DataflowRuntimeManager category.
	 */
	private static final Log log = LogFactory.getLog(DataflowRuntimeManager.class);
	
	/**
	 * Handed to DataflowInspectionDecorator on every inspectDataflow call; public so other code
	 * can use the same figure.
	 */
	public static final int MAXIMUM_INSPECTION_RECORDS = 50; 
	
	/**
	 * 30 000 ms, used as both the initial delay and the period of the hanging check, so the first
	 * check runs 30 seconds after start().
	 */
	private static final long HANGING_DATAFLOW_CHECK_TIME_MS = 1000 * 30;
	
	private StageRuntimeManager stageRuntimeManager;
	private EventDispatcher eventDispatcher;
	private TypeRuntimeManager typeRuntimeManager;
	private ConversionRuntimeManager conversionRuntimeManager;
	private RowSorterFactory rowSorterFactory;
	/**
	 * A cached pool has no thread limit: each submitted inspection reuses an idle thread or gets a
	 * new one. These threads are separate from the DataflowFactory pool that the JMX pool metrics
	 * report.
	 */
	private ExecutorService inspectionExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("Dataflow-Inspection"));
	private Validator validator;
	private DataflowFactory factory;
	private DataMapFactory dataMapFactory;
	private DataflowStatisticsDispatcher dataflowStatisticsDispatcher;

	/**
	 * Keyed by process id and holding only top-level processes that have reported RUNNING.
	 * Hashtable synchronizes each single get, put or remove, but a sequence of calls is not
	 * atomic, which is why checkForHangingDataflows copies the values before iterating.
	 */
	private Map<String, RunningDataflowProcess> runningProcessMap = new Hashtable<String, RunningDataflowProcess>();
	private FileServerRuntimeManager fileServerRuntimeManager;
	
	/**
	 * Created only by start() when the check is enabled and left null otherwise, which is why
	 * stop() tests it.
	 */
	private Timer hangingDataflowTimer;
	
	/**
	 * Read only in start(), so it must be set before start() to have any effect.
	 */
	private boolean hangingDataflowCheckEnabled = true;
	
    /**
     * Used twice during inspection: as the default "maximum_malformed_records" setting and as the
     * limit given to MalformedRecordDataflowDecorator.
     */
    private static final long DEFAULT_MAXIMUM_MALFORMED_RECORDS = 1;
	
	/**
	 * All collaborators arrive through the setters below. The build methods dereference factory,
	 * and addVisitors uses rowSorterFactory, fileServerRuntimeManager and
	 * dataflowStatisticsDispatcher, so these must be set before any process is created.
	 */
	public DataflowRuntimeManagerImpl()
	{
	}
	
	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager)
	{
		this.stageRuntimeManager = stageRuntimeManager;
	}
	
	public void setEventDispatcher(EventDispatcher dispatcher)
	{
		eventDispatcher = dispatcher;
	}
	
	public void setTypeRuntimeManager(TypeRuntimeManager typeRuntimeManager)
	{
		this.typeRuntimeManager = typeRuntimeManager;
	}
	
	public void setConversionRuntimeManager(ConversionRuntimeManager runtimeManager)
	{
		this.conversionRuntimeManager = runtimeManager;
	}
	
	public void setFileServerRuntimeManager(FileServerRuntimeManager runtimeManager)
	{
		this.fileServerRuntimeManager = runtimeManager;
	}
	
	public void setDataMapFactory(DataMapFactory dataMapFactory)
	{
		this.dataMapFactory = dataMapFactory;
	}
	
	public void setRowSorterFactory(RowSorterFactory rowSorterFactory)
	{
		this.rowSorterFactory = rowSorterFactory;
	}
	
	public void setDataflowFactory(DataflowFactory factory)
	{
		this.factory = factory;
	}
	
	public void setDataflowStatisticsDispatcher(DataflowStatisticsDispatcher dispatcher)
	{
		this.dataflowStatisticsDispatcher = dispatcher;
	}
	
	/**
	 * May be left unset; validateDataflow then logs at debug level and returns results with
	 * nothing added.
	 */
	public void setValidator(Validator validator)
	{
		this.validator = validator;
	}	

	public void setHangingDataflowCheckEnabled(boolean flag)
	{
		this.hangingDataflowCheckEnabled = flag;
	}
	
	@SystemMethod
	public void start()
	{
		log.info("Started");
		if (hangingDataflowCheckEnabled)
		{
			// Timer(String) starts a non-daemon thread, so once started the manager keeps the JVM
			// alive until stop() cancels the timer.
			hangingDataflowTimer = new Timer("HangingDataflowCheck");
			// The schedule(task, delay, period) form uses fixed delay, so each check starts about
			// 30 s after the previous one actually ran, and a slow check pushes the next one back.
			hangingDataflowTimer.schedule(new HangingDataflowTask(), HANGING_DATAFLOW_CHECK_TIME_MS, HANGING_DATAFLOW_CHECK_TIME_MS);
		}
	}
	
	public void stop()
	{
		// Cancelling drops future checks but lets a check already running finish; processes in
		// runningProcessMap are not touched.
		if (hangingDataflowTimer != null)
		{
			hangingDataflowTimer.cancel();
		}
		log.info("Stopped");
	}
	
	public void dataflowPublished(DataflowVersionDefinition dataflow, @Header("updated") boolean updated) throws DataflowRuntimeException 
	{
		publishDataflow(dataflow, updated);
	}
	
	public void dataflowUnpublished(DataflowVersionDefinition dataflow) throws DataflowRuntimeException 
	{
		// Unpublish and delete both fire DataflowUnpublishedEvent; only the deleted flag tells
		// them apart.
		unpublishDataflow(dataflow, false);
	}

	public void dataflowDeleted(DataflowVersionDefinition dataflow) throws DataflowRuntimeException 
	{
		unpublishDataflow(dataflow, true);
	}
	
	public void handleEvent(Event event)
	{
		// Events arrive from each process's own dispatcher, because registerProcessListeners
		// subscribes this manager on every process it builds. Any other event type is ignored.
		if (event instanceof StateChangeEvent)
		{
			StateChangeEvent stateChangeEvent = (StateChangeEvent)event;
			
			DataflowProcess process = stateChangeEvent.getProcess();
			String processId = process.getProcessId();
			
			if (log.isDebugEnabled())
			{
				log.debug("StateChange - " + process);
			}
			
			// Non-top-level processes are never tracked, so they cannot be paused, cancelled or
			// listed by id.
			if (process.isTopLevelProcess())
			{
				if (DataflowProcessState.RUNNING.equals(stateChangeEvent.getState()))
				{
					// Keeps the first entry, and with it the start time that getRunningDataflows
					// reports, if the same process reports RUNNING again.
					if (!runningProcessMap.keySet().contains(processId))
					{
						runningProcessMap.put(processId, new RunningDataflowProcess(process));
					}
				}
				else if (stateChangeEvent.getState().isDead())
				{
					// After removal, getProcess returns null for this id, so later pause, resume,
					// cancel or fail calls silently do nothing.
					runningProcessMap.remove(processId);
				}								
			}
		}		
	}

	@Override
	public void pauseDataflow(String processId) throws DataflowRuntimeException 
	{
		try
		{
			// An unknown or finished id makes this a no-op. Anything the process throws, including
			// unchecked exceptions, is wrapped in DataflowRuntimeException.
			DataflowProcess dataflowProcess = getProcess(processId);
			if (dataflowProcess != null)
			{
				dataflowProcess.pause();
			}
		}
		catch (Exception e)
		{
			throw new DataflowRuntimeException(e);
		}
	}

	@Override
	public void resumeDataflow(String processId) throws DataflowRuntimeException 
	{
		try
		{
			// Same lookup and wrapping as pauseDataflow.
			DataflowProcess dataflowProcess = getProcess(processId);
			if (dataflowProcess != null)
			{
				dataflowProcess.resume();
			}
		}
		catch (Exception e)
		{
			throw new DataflowRuntimeException(e);
		}
	}

	@Override
	public void cancelDataflow(String processId, String comment) throws DataflowRuntimeException 
	{
		try
		{
			DataflowProcess dataflowProcess = getProcess(processId);
			if (dataflowProcess != null)
			{
				// The comment is passed to the process unchanged and may be null.
				dataflowProcess.cancel(comment);
			}
		}
		catch (Exception e)
		{
			throw new DataflowRuntimeException(e);
		}
	}

	@Override
	public void failDataflow(String processId, String comment) throws DataflowRuntimeException 
	{
		try
		{
			DataflowProcess dataflowProcess = getProcess(processId);
			if (dataflowProcess != null)
			{
				// Same lookup and wrapping as cancelDataflow, with the comment forwarded to fail.
				dataflowProcess.fail(comment);
			}
		}
		catch (Exception e)
		{
			throw new DataflowRuntimeException(e);
		}		
	}
	
	@Override
	public ValidationResults validateDataflow(DataflowVersionDefinition dataflow) 
	{
		// Validation problems are returned, never thrown: the validator's own results, the results
		// carried by a ValidationRuntimeException, or a single Exception-type error built from any
		// other exception.
		ValidationResults results = new ValidationResults();
		if (validator == null)
		{
		    if (log.isDebugEnabled()) log.debug("No validator available");
		}
		else
		{
			try 
			{
				results.mergeResults(validator.validate(dataflow));
			} 
			catch (ValidationRuntimeException e) 
			{
				results.mergeResults(e.getResults());
			}
			catch (Exception e)
			{
				if (e.getMessage() != null)
				{
					results.addError(ValidationErrorType.Exception, e.getClass().getName(), e.getMessage());
				}
				else
				{
					// When the exception has no message, the class name is used for both fields so
					// the error text is never null.
					results.addError(ValidationErrorType.Exception, e.getClass().getName(), e.getClass().getName());
				}
			}
		}		
		return results;
	}
	
	public DataflowProcess createDataflowProcess(String processId, DataflowVersionDefinition definition, List<DataflowDecorator> decorators, Map<String, String> settings) throws ValidationException
	{        
	    EventDispatcher dispatcher = new SimpleEventDispatcher();
		// The factory receives the caller's id and decorators, and the new dispatcher is shared
		// with the process so dataflow events reach listeners registered on it.
		Dataflow dataflow = factory.createDataflow(processId, definition, decorators, dispatcher);
		DataflowProcessImpl process = new DataflowProcessImpl(processId, dataflow, dispatcher);
		updateProcessContext(process);
		registerProcessListeners(process);
		
		// Accepts null settings. A non-null map supplied by the caller is modified in place by the
		// putAll below.
		if (settings == null)
		{
		    settings = new HashMap<String, String>();
		}
		
		// Definition properties are added last, so they win on key clashes: caller "a"="1" with
		// definition "a"="2" ends up as "2".
		settings.putAll(definition.getProperties());
		process.setSettings(settings);
		
		// Caller decorators run before addVisitors, so the statistics decorator inside addVisitors
		// is always applied after them.
		decorate(process, decorators);

		addVisitors(process);
		
		return process;
	}
	
	public DataflowProcess createDataflowProcess(DataflowVersionDefinition dataflowVersionDefinition, List<InspectionInputData> inspectData)
	throws ValidationException
	{
		// Each inspection run gets a fresh random id, so it never collides with an id passed to
		// the other build methods.
		String processId = UUID.randomUUID().toString();
		// Get input channels
		List<Channel> inputChannels = new ArrayList<Channel>();
		if (inspectData != null)
		{
			for (InspectionInputData inputData : inspectData)
			{
				// Looks up the input stage named by the inspection data; its outgoing channel id
				// is what the source channel binds to.
				DataflowInputDefinition input = dataflowVersionDefinition.getInput(inputData.getStageId());
				if (input != null)
				{
					List<DataMap> dataMaps = new ArrayList<DataMap>();
					for (DataMapEntry data : inputData.getInspectionData())
					{
						// Raw cast: each DataMapEntry value must be a Map, or this throws
						// ClassCastException before any process exists.
						Map map = (Map<String, Object>)data.value();
						dataMaps.add(dataMapFactory.create(map));
					}
			
		            Channel inputChannel = new IterableSourceChannel(input.getOutputPort().getChannel().getChannelId(), dataMaps);
		            inputChannels.add(inputChannel);	    
				}
				else
				{
					// One unknown stage id aborts the whole build with a ValidationException, even
					// if earlier inputs matched.
					ValidationResults result = new ValidationResults();  
					result.addError(ValidationErrorType.Dataflow, "", "The input stage id passed from InspectionInputData, cannot be located in Dataflow Definition.");
					throw new ValidationException(result);					
				}
			}
		}
		
		// Get output channels
		List<Channel> outputChannels = new ArrayList<Channel>();
		// Every output of the definition gets a sink, whether or not any input data was supplied.
		for (DataflowOutputDefinition dataflowOutputDefinition : dataflowVersionDefinition.getOutputs())
		{
			Channel channel = new CollectionSinkChannel(dataflowOutputDefinition.getInputPort().getChannel().getChannelId(), null);
			outputChannels.add(channel);
		}
        
        EventDispatcher dispatcher = new SimpleEventDispatcher();
		Dataflow dataflow = factory.createDataflow(dataflowVersionDefinition, inputChannels, outputChannels, dispatcher);
		
		// No decorators are applied here; inspectDataflow adds the malformed-record and inspection
		// decorators to the returned process itself.
		DataflowProcessImpl process = createDataflowProcess(processId, dispatcher, dataflow);
		
	    addVisitors(process);
	    
	    Map<String, String> settings = new HashMap<String, String>();
        // Default of 1, stored as the string "1"; a definition property with the same key
        // overrides it because putAll follows.
        settings.put("maximum_malformed_records", String.valueOf(DEFAULT_MAXIMUM_MALFORMED_RECORDS));
        settings.putAll(dataflowVersionDefinition.getProperties());
        process.setSettings(settings);
		
		// Do not report progress when running inspection
		process.addPreExecuteVisitor(new ReportDisablingVisitor());
		
		return process;
	}
	
	public DataflowProcess createDataflowProcess(String stageName, List<Iterable<DataMap>> inputData, List<Collection<DataMap>> outputData, String settings, Map<String, String> options) throws ValidationException
	{
		String processId = UUID.randomUUID().toString();
		// Stage id is the stage name followed directly by the UUID, and channel ids add a suffix
		// and index, e.g. "<name><uuid>.input_channel0", then "...input_channel1".
		String stageId = stageName + processId;
		
		// Get input channels
		List<Channel> inputChannels = new ArrayList<Channel>();
		// The counter is reset for outputs, so channel names carry the index of the list they came
		// from.
		int pos = 0;
		for (Iterable<DataMap> data : inputData)
		{
			inputChannels.add(new IterableSourceChannel(stageId + ".input_channel" + pos, data));
			pos++;
		}
		
		// Get output channels
		List<Channel> outputChannels = new ArrayList<Channel>();
		pos = 0;
		for (Collection<DataMap> data : outputData)
		{
			// Records reaching each sink are added to the caller's collection at the same list
			// index.
			outputChannels.add(new CollectionSinkChannel(stageId + ".output_channel" + pos, data));
			pos++;
		}
				
		return createDataflowProcess(processId, stageName, stageName, stageId, inputChannels, outputChannels, settings, options);
	}
	
    public DataflowProcess createDataflowProcess(String stageName, String stageLabel, List<Channel> inputChannels, List<Channel> outputChannels, String settingsString, Map<String, String> options) throws ValidationException
	{
		// Same naming scheme as the Iterable-based variant, but the caller supplies ready channels
		// and a separate label.
		String processId = UUID.randomUUID().toString();
		String stageId = stageName + processId;
		
		return createDataflowProcess(processId, stageName, stageLabel, stageId, inputChannels, outputChannels, settingsString, options);
	}
	
	public DataflowProcess createDataflowProcess(DataflowVersionDefinition dataflowVersionDefinition, Iterable<DataMap> inputData, Collection<DataMap> outputData)
	throws ValidationException
	{
		// Only the first input is wired, and the cast assumes the list holds
		// DataflowInputDefinition; a definition with no inputs makes get(0) throw.
		DataflowInputDefinition dataflowInputDefinition = (DataflowInputDefinition)dataflowVersionDefinition.getInputs().get(0);
		DataflowChannelDefinition inputDataflowChannelDefinition = dataflowInputDefinition.getOutputPort().getChannel();
		
		Channel inputChannel = new IterableSourceChannel(inputDataflowChannelDefinition.getChannelId(), inputData);
		
		List<Channel> inputChannels = new ArrayList<Channel>();
		inputChannels.add(inputChannel);
		
		List<Channel> outputChannels = new ArrayList<Channel>();
		
		List<DataflowOutputDefinition> outputs = dataflowVersionDefinition.getOutputs();
		
		// A definition with no outputs is accepted; outputData then receives nothing through this
		// wiring.
		if (outputs.size() > 0)
		{
		    DataflowOutputDefinition dataflowOutputDefinition = outputs.get(0);
		    DataflowChannelDefinition outputDataflowChannelDefinition = dataflowOutputDefinition.getInputPort().getChannel();
		    
		    Channel outputChannel = new CollectionSinkChannel(outputDataflowChannelDefinition.getChannelId(), outputData);
		    
		    outputChannels.add(outputChannel);				
		}
		
		return createDataflowProcess(dataflowVersionDefinition, inputChannels, outputChannels);		
	}
	
	public DataflowProcess createDataflowProcess(DataflowVersionDefinition dataflowVersionDefinition, List<Channel> inputChannels, List<Channel> outputChannels)
	throws ValidationException
	{
	    // Uses a fresh Namespace, no decorators and no option values.
	    return createDataflowProcess(new Namespace(), dataflowVersionDefinition, null, inputChannels, outputChannels, null);
	}
	
	public DataflowProcess createDataflowProcess(Namespace namespace, DataflowVersionDefinition dataflowVersionDefinition, List<DataflowDecorator> decorators, List<Channel> inputChannels, List<Channel> outputChannels, Map<String, String> optionValues)
    throws ValidationException
    {
	    String processId = UUID.randomUUID().toString();
	    EventDispatcher dispatcher = new SimpleEventDispatcher();
	    // Decorators go both to the factory and, below, to the process itself.
	    Dataflow dataflow = factory.createDataflow(namespace, dataflowVersionDefinition, decorators, inputChannels, outputChannels, optionValues, dispatcher);
	    DataflowProcessImpl dataflowProcess = createDataflowProcess(processId, dispatcher, dataflow);
	    decorate(dataflowProcess, decorators);
	    addVisitors(dataflowProcess);
	    
	    return dataflowProcess;
    }
	
	private DataflowProcessImpl createDataflowProcess(String processId, String stageName, String stageLabel,
			String stageId, List<Channel> inputChannels, List<Channel> outputChannels, String settingsString,
			Map<String, String> options) throws ValidationException
	{
        EventDispatcher dispatcher = new SimpleEventDispatcher();
		// Settings stay a raw string here and are interpreted by the factory; no decorators are
		// applied on this path.
		Dataflow dataflow = factory.createDataflow(stageId, stageName, stageLabel, inputChannels, outputChannels, settingsString, options, dispatcher);
		
		DataflowProcessImpl process = createDataflowProcess(processId, dispatcher, dataflow);		
		addVisitors(process);
		
		return process;		
	}
	
	private DataflowProcessImpl createDataflowProcess(String processId, EventDispatcher dispatcher, Dataflow dataflow)
	{
	    // Common tail of most build paths; the first createDataflowProcess repeats these three
	    // steps inline.
	    DataflowProcessImpl process = new DataflowProcessImpl(processId, dataflow, dispatcher);		
	    // Captures the user from the thread that builds the process, not from the thread that
	    // later runs it.
	    updateProcessContext(process);
		registerProcessListeners(process);		
		return process;
	}	
	
	/**
	 * Called exactly once per process on every build path, so every process gets the same
	 * post-build visitors, the monitor visitor and statistics.
	 */
	private void addVisitors(DataflowProcess process) throws ValidationException
	{		
		// Add the visitors to the process
		process.addPostBuildVisitor(new SorterStageContextVisitor(rowSorterFactory));
		process.addPostBuildVisitor(new CollectorStageVisitor());		
		process.addPostBuildVisitor(new ClientStreamConsumerVisitor());
		process.addPostBuildVisitor(new FileStreamConsumerVisitor(fileServerRuntimeManager));
		process.addPostBuildVisitor(new DataflowInterfaceVisitor(process));
		process.addPreExecuteVisitor(new MonitorStageVisitor());
		
        // Add statistics decorator
        try
        {
            DataflowStatisticsDecorator statisticsDecorator = new DataflowStatisticsDecorator(dataflowStatisticsDispatcher);
            statisticsDecorator.decorate(process);
        }
        catch (Exception e)
        {
            // The stack trace is printed to stderr, and only e.toString() survives in the
            // ValidationException, so the original cause is not chained.
            e.printStackTrace();
            
            ValidationException except = new ValidationException();
            except.addError(e.toString());
            throw except;
        }
	}
	
    private void decorate(DataflowProcessImpl process, List<DataflowDecorator> decorators) throws ValidationException
    {
        // A null list means no decorators. The first failure stops the loop, leaving later
        // decorators unapplied.
        if (decorators != null)
        {
            for (DataflowDecorator decorator : decorators)
            {
                try
                {
                    decorator.decorate(process);
                }
                catch (ValidationException e)
                {
                    // Rethrown unchanged so the caller keeps its validation results; other
                    // exceptions collapse into a single e.toString() error.
                    throw e;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    
                    ValidationException except = new ValidationException();
                    except.addError(e.toString());
                    throw except;                
                }            
            }
        }
    }
	
    private void registerProcessListeners(DataflowProcess process)
    {
        // Only StateChangeEvent is subscribed, and handleEvent relies on that to maintain
        // runningProcessMap.
        process.registerListener(this, StateChangeEvent.class);        
    }
    
	private void updateProcessContext(DataflowProcess process) 
	{
	    process.addContextValue("CurrentUser", getCurrentUser());
	}

	//////////////////////////////////////////////////////////////////////////
	// Manager Methods
	//////////////////////////////////////////////////////////////////////////

	@ManagedOperation(description = "Cancels the specified running dataflow")
	@ManagedOperationParameter(name = "processID", description = "Process ID of the running dataflow")	
	public void cancel(String processId) throws DataflowRuntimeException
	{
		// JMX entry point: cancels without a comment. DataflowRuntimeException passes through
		// unchanged and anything else is wrapped.
		try
		{
			DataflowProcess process = getProcess(processId);
			if (process != null)
			{
				process.cancel(null);
			}
		}
		catch (DataflowRuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new DataflowRuntimeException(e);			
		}
	}	
	
	private DataflowProcess getProcess(String processId)
	{
		// Returns null for ids never tracked or already removed on a dead state.
		RunningDataflowProcess process = runningProcessMap.get(processId);				
		return process != null ? process.getProcess() : null;
	}

	@ManagedAttribute(description = "Returns an array of running dataflows")
	public Set<RunningDataflowDescriptor> getRunningDataflows()
	{
		// Built fresh on each call from the current map contents; as a HashSet, its order is
		// unspecified.
		Set<RunningDataflowDescriptor> descriptors = new HashSet<RunningDataflowDescriptor>();
		for (RunningDataflowProcess runningDataflowProcess : new ArrayList<RunningDataflowProcess>(runningProcessMap.values()))
		{
			DataflowProcess process = runningDataflowProcess.getProcess();
			descriptors.add(new RunningDataflowDescriptor(process.getProcessId(), process.getDataflowId(), runningDataflowProcess.getStartTime()));
		}
		return descriptors;
	}
	
	private String getCurrentUser()
	{
		return SecurityHelper.getLoggedInUsername();
	}

	private void publishDataflow(DataflowVersionDefinition definition, boolean updated) 
	{
		if (log.isDebugEnabled())
		{
			// The debug message tolerates a null definition, while the assert below rejects it
			// only when assertions are enabled.
			log.debug("Firing published event for dataflow " + (definition != null ? definition.getName() : null));
		}
		
        assert definition != null;
        
		// Fired on the injected manager-wide dispatcher, not on any per-process one.
		eventDispatcher.fireEvent(new DataflowPublishedEvent(definition, updated));
	}

	private void unpublishDataflow(DataflowVersionDefinition definition, boolean deleted) 
	{
		if (log.isDebugEnabled())
		{
			log.debug("Firing unpublished event for dataflow " + (definition != null ? definition.getName() : null)
					+ " deleted=" + deleted);
		}
		
        assert definition != null;
        
		// Also fired on the manager-wide dispatcher; deleted is true only when reached from
		// dataflowDeleted.
		eventDispatcher.fireEvent(new DataflowUnpublishedEvent(definition, deleted));
	}
	
	@ManagedAttribute(description = "Approximate number of active Dataflows")
	public int getActiveDataflows()
	{
		// Counts only tracked top-level processes, and the map changes as state events arrive,
		// hence "approximate".
		return runningProcessMap.size();
	}
	
	@ManagedAttribute(description = "Approximate number of active threads")
	public int getActiveCount()
	{
		// This and the following pool metrics come from DataflowFactory, not from
		// inspectionExecutor.
		return factory.getActiveCount();
	}

	@ManagedAttribute(description = "Core number of threads")
	public int getCorePoolSize()
	{
		return factory.getCorePoolSize();
	}

	@ManagedAttribute(description = "Thread Keep-Alive in Milliseconds")	
	public long getKeepAliveTime()
	{
		return factory.getKeepAliveTime();
	}

	@ManagedAttribute(description = "Largest number of threads that have ever simultaneously been in the pool")
	public int getLargestPoolSize()
	{
		return factory.getLargestPoolSize();
	}

	@ManagedAttribute(description = "Maximum allowed number of threads")
	public int getMaximumPoolSize()
	{
		return factory.getMaximumPoolSize();
	}

	@ManagedAttribute(description = "Current number of threads")
	public int getPoolSize()
	{
		return factory.getPoolSize();
	}

	@ManagedAttribute(description = "Approximate total number of tasks that have completed execution")
	public long getCompletedTaskCount()
	{
		return factory.getCompletedTaskCount();
	}

	@ManagedAttribute(description = "Approximate total number of tasks that have been scheduled for execution")
	public long getTaskCount()
	{
		return factory.getTaskCount();
	}
	
	/**
	 * The caller needs CREATE, WRITE or READ permission on the dataflow name; any one of the three
	 * is enough.
	 */
	@PreAuthorize("hasPermission(#inspectionData.dataflowVersionDefinition.name, 'Platform.Dataflow', 'CREATE') or hasPermission(#inspectionData.dataflowVersionDefinition.name, 'Platform.Dataflow', 'WRITE') or hasPermission(#inspectionData.dataflowVersionDefinition.name, 'Platform.Dataflow', 'READ')")
	public InspectionInfo inspectDataflow(DataflowInspection inspectionData) throws DataflowRuntimeException
	, ValidationException	
	{
		DataflowVersionDefinition dataflowVersionDefinition = inspectionData.getDataflowVersionDefinition();
		
		// Validation failures abort before anything is built or bound.
		ValidationResults results = validateDataflow(dataflowVersionDefinition);
		
		if (!results.isSuccess())
		{
		    throw new ValidationException(results);
		}
		
		List<InspectionInputData> inspectionInputData = inspectionData.getInspectionInputData();
		
		if (inspectionInputData != null)
		{
			// The break only leaves the inner loop, but once the flag is true it stays true, so
			// the result is still correct.
			boolean nonEmptyListExists = false;
			for (InspectionInputData inputData : inspectionInputData)
			{
				for (DataMapEntry dataEntry : inputData.getInspectionData())
				{
					if (dataEntry.getEntries() != null && dataEntry.getEntries().size() > 0)
					{
						nonEmptyListExists = true;
						break;
					}
				}
			}
			
			// Two inputs whose entries are all null or empty cause the throw, but an empty input
			// list passes and builds a dataflow with no source channels.
			if (!nonEmptyListExists && inspectionInputData.size() > 0)
			{
			    if (log.isDebugEnabled()) log.debug("Found no non-empty lists");
				throw new DataflowRuntimeException("Unable to inspect the dataflow because no input data was provided");
			}
		}
		
		// Bind the inspection scope
		RunMode.bind(RunMode.INSPECTION);
		
		// The INSPECTION mode bound just above covers building and decorating, and finally always
		// unbinds it. The process gets INSPECTION explicitly through setRunMode because it runs
		// later on an executor thread.
		try
		{
		    DataflowProcess dataflowProcess = createDataflowProcess(dataflowVersionDefinition, inspectionInputData);
		    
		    // add the malformed records decorator.
		    DataflowDecorator decorator = new MalformedRecordDataflowDecorator(DEFAULT_MAXIMUM_MALFORMED_RECORDS);
		    // Applied after the build method added its visitors and statistics decorator, so it
		    // sees a fully prepared process.
		    decorator.decorate(dataflowProcess);
		    
		    // add the inspection information
		    DataflowInspectionDecorator dataflowInspectionDecorator = new DataflowInspectionDecorator(dataflowVersionDefinition, MAXIMUM_INSPECTION_RECORDS, typeRuntimeManager, conversionRuntimeManager);
		    dataflowInspectionDecorator.decorate(dataflowProcess);
		    // postBuild is called here, before submission, so post-build visitors have run by the
		    // time the process starts.
		    dataflowProcess.postBuild();
		    dataflowProcess.setRunMode(RunMode.INSPECTION);
		    
		    // Returns immediately, and the Future is discarded, so failures during the run are not
		    // reported to this caller.
		    inspectionExecutor.submit(dataflowProcess);
		    		    
		    // The preview path and file resources are returned while the run is still in progress.
		    return new InspectionInfo(dataflowInspectionDecorator.getPreviewPath(), dataflowProcess.getFileResources());
		}
		catch (Exception e)
        {
            throw new DataflowRuntimeException(e);
        }
		finally
		{
			RunMode.unbind();
		}
	}
	
	public List<Collection<DataMap>> previewStage(@Header("stageName") String stageName, @Header(value="settings", required=false) String settings, @Header(value="options", required=false) Map<String, String> options, List<Iterable<DataMap>> inputData) throws DataflowRuntimeException
	{
		try
		{
			// A null registration is turned into DataflowRuntimeException; it passes through
			// because only ValidationException is caught here.
			StageRegistration registration = stageRuntimeManager.getRegisteredStage(stageName);
			if (registration == null)
			{
				throw new DataflowRuntimeException("Unable to find stage " + stageName);
			}
			
			// One empty list per output port, e.g. a stage with two output ports yields two lists,
			// filled synchronously by preview.
			int outputCount = registration.getMetadata().getStageInterface().getOutputPorts().size();
			
			List<Collection<DataMap>> outputData = new ArrayList<Collection<DataMap>>();
			
			for (int x = 0; x < outputCount; x++)
			{
				outputData.add(new ArrayList<DataMap>());
			}
			
			preview(stageName, settings, options, inputData, outputData);
			
			return outputData;
		}
		catch(ValidationException e)
		{
			throw new DataflowRuntimeException(e);
		}
	}
	
	private void preview(String stageName, String settings, Map<String, String> options, List<Iterable<DataMap>> inputData, List<Collection<DataMap>> outputData)
	throws ValidationException
	{
		// Iterating every input just to test for data means each Iterable is traversed again when
		// the process runs, so it must support repeated iteration.
		boolean nonEmptyListExists = false;
		for (Iterable<DataMap> inputDataMaps : inputData)
		{
			for (DataMap data : inputDataMaps)
			{
                nonEmptyListExists = true;
			}
		}
		
		// When every input is empty, nothing runs and the output lists stay empty; with no inputs
		// at all, the stage still runs.
		if (!nonEmptyListExists && inputData.size() > 0)
		{
		    if (log.isDebugEnabled()) log.debug("Found no non-empty lists");
			return;
		}
		
		DataflowProcess process = createDataflowProcess(stageName, inputData, outputData, settings, options);
		// Runs synchronously on the caller's thread in REALTIME mode, so the output collections
		// are filled when this returns.
		process.run(RunMode.REALTIME, options);
	}
	
	private void checkForHangingDataflows()
	{
		// iterate over a snapshot of the running processes
		List<RunningDataflowProcess> runningProcesses = new ArrayList<RunningDataflowProcess>(runningProcessMap.values());
		// Iterates the snapshot, so processes added or removed during the check do not disturb the
		// loop.
		for (RunningDataflowProcess runningProcess : runningProcesses)
		{
			Dataflow df = runningProcess.getProcess().getDataflow();
			df.checkIfHanging();
		}
	}
	
	/**
	 * Catching every Exception matters: an exception escaping a TimerTask kills the Timer thread
	 * and silently stops all later checks.
	 */
	private class HangingDataflowTask extends TimerTask
	{
		public void run()
		{
			try
			{
				checkForHangingDataflows();
			}
			catch (Exception e)
			{
				log.warn("Problem checking for hanging dataflows", e);
			}
		}
	}
}
