/*
 * Builds runnable DataflowImpl instances, either from dataflow version definitions or from a
 * single registered stage, and reports statistics of the shared thread pool. Each createDataflow
 * variant wires the injected collaborators into a new DataflowImpl and resolves the report
 * configuration. It then configures reports, which attaches the TablespaceMap, configures the
 * stages, and wraps the stage nodes in a root BranchNode that carries option converters.
 * configureStages recurses through configureSubflow for stages backed by a dataflow, prefixing
 * channel and report ids with a growing Namespace and chaining inner channels to outer ones.
 * Channels are looked up or created on demand while ports are built, so one channel joins every
 * port that names the same namespaced channel id. All collaborators come in through setters and
 * must be set before any dataflow is created.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.platform.SystemOptions;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOption;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.OptionTarget;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.GlobalSystemOptions;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.SettingsFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageConverter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error.DataflowErrorDispatcher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl.TablespaceMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.DataflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.DataflowStageRegistrationFactory;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.util.tree.BranchNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.LeafNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state besides the injected collaborators: every createDataflow call builds a new
 * DataflowImpl and shares only the executor, security helper and error dispatcher with earlier
 * dataflows.
 */
public class DataflowFactoryImpl implements DataflowFactory {

	public static final String DATAFLOW_THREAD_NAME = "Dataflow";
	
	/**
	 * Every stage's registration is looked up here by name, and by server id in configureStages; a
	 * null result becomes a validation error rather than an immediate throw.
	 */
	private StageRuntimeManager stageRuntimeManager;
	private ServiceConfigurationProvider serviceConfigurationProvider;
	private ReportConfigurationProvider reportConfigurationProvider;
	private ReportRuntimeManager reportRuntimeManager;
	private ReportRunnerFactory reportRunnerFactory;
	private DataflowStageRegistrationFactory dataflowStageRegistrationFactory;
	private StageContextFactory stageContextFactory;
	private SettingsFactory settingsFactory;
	private FieldTransformerFactory fieldTransformerFactory;
	private GlobalSystemOptions globalSystemOptions;
	/**
	 * Set through setPortDecorators; configureStage applies each visitor in list order to every
	 * stage context, so the list must be non-null before any stage is configured.
	 */
	private List<StageContextVisitor> stageContextVisitors;
	/**
	 * Tried first in configureStages; a non-null result replaces the stage definition, and the
	 * registration is looked up again by the converted stage name.
	 */
	private StageConverter microFlowStageConverter;
	/**
	 * Tried only when microFlowStageConverter returns null; its result replaces the stage
	 * definition but keeps the original registration.
	 */
	private StageConverter remoteStageConverter;
	/**
	 * Handed to every created dataflow and read by the pool statistics getters at the end of the
	 * class, which cast it to ThreadPoolExecutor.
	 */
	private ExecutorService executor;
	private SecurityHelper securityHelper;
	private DataflowErrorDispatcher errorDispatcher;

	/**
	 * Configures the factory with a StageRuntimeManager so it can access registered stages
	 * 
	 * @param stageRuntimeManager the stage runtime manager
	 */
	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}
	
	public void setServiceConfigurationProvider(
			ServiceConfigurationProvider provider) {
		this.serviceConfigurationProvider = provider;
	}
	
	public void setReportConfigurationProvider(
			ReportConfigurationProvider reportConfigurationProvider) {
		this.reportConfigurationProvider = reportConfigurationProvider;
	}

	public void setReportRuntimeManager(
			ReportRuntimeManager reportRuntimeManager) {
		this.reportRuntimeManager = reportRuntimeManager;
	}	
	
	public void setReportRunnerFactory(
			ReportRunnerFactory factory) {
		this.reportRunnerFactory = factory;
	}

	public void setDataflowStageRegistrationFactory(DataflowStageRegistrationFactory dataflowStageRegistrationFactory) {
		this.dataflowStageRegistrationFactory = dataflowStageRegistrationFactory;
	}

	public void setStageContextFactory(StageContextFactory factory) {
		this.stageContextFactory = factory;
	}
	
	public void setSettingsFactory(SettingsFactory factory) {
		this.settingsFactory = factory;
	}
	
	public void setFieldTransformerFactory(FieldTransformerFactory fieldTransformerFactory) {
		this.fieldTransformerFactory = fieldTransformerFactory;
	}

	public void setGlobalSystemOptions(GlobalSystemOptions globalSystemOptions) {
		this.globalSystemOptions = globalSystemOptions;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public void setPortDecorators(List<StageContextVisitor> portDecorators) {
		this.stageContextVisitors = portDecorators;
	}

	public void setMicroFlowStageConverter(StageConverter converter) {
		this.microFlowStageConverter = converter;
	}
	
	public void setRemoteStageConverter(StageConverter converter) {
		this.remoteStageConverter = converter;
	}

	public void setSecurityHelper(SecurityHelper helper){
		this.securityHelper = helper;
	}

	public void setErrorDispatcher( DataflowErrorDispatcher errorDispatcher ) {
		this.errorDispatcher = errorDispatcher;
	}
	
	/**
	 * Creates a dataflow using the input and output channels, the dataflow version definition, and
	 * the event dispatcher.  Returns the created dataflow.
	 * 
	 * @throws ValidationException 
	 */
	@Override
	public Dataflow createDataflow(DataflowVersionDefinition versionDef, List<Channel> inputChannels,
			List<Channel> outputChannels, EventDispatcher dispatcher) throws ValidationException {
		// Delegates with an empty root namespace, no decorators and no caller-supplied option
		// values.
		return createDataflow(new Namespace(), versionDef, new ArrayList<>(0), inputChannels, outputChannels, null, dispatcher);
	}

	/**
	 * Creates a dataflow using the namespace, input and output channels, options, dataflow decorators, the dataflow version definition, and
	 * the event dispatcher.  Returns the created dataflow.
	 * 
	 * @throws ValidationException 
	 */
	@Override
	public Dataflow createDataflow(Namespace namespace, DataflowVersionDefinition versionDef,
			List<DataflowDecorator> decorators, List<Channel> inputChannels,
			List<Channel> outputChannels, Map<String, String> optionValues,
			EventDispatcher dispatcher) throws ValidationException {
		DataflowImpl dataflow = new DataflowImpl();
		dataflow.setSecurityHelper(this.securityHelper);
		dataflow.setErrorDispatcher( this.errorDispatcher );
		// The version name becomes the dataflow id; the single-stage variant uses the stage name
		// instead.
		dataflow.setId(versionDef.getName());
		dataflow.setExecutorService(this.executor);
		
		// add input channels
		for (Channel inputChannel : inputChannels)
			dataflow.addChannel(inputChannel.getId(), inputChannel);
		
		// add output Channels
		for (Channel outputChannel : outputChannels)
			dataflow.addChannel(outputChannel.getId(), outputChannel);

		List<DataflowInputDefinition> inputs = versionDef.getInputs();
		// Only the counts are compared; channels are tied to ports later through the channel ids
		// named in the stage definitions. Example: 2 inputs and 1 channel throws with both numbers
		// in the message.
		if (inputs.size() != inputChannels.size()) {
			ValidationException e = new ValidationException();
			e.addError("Number of input channels [" + inputChannels.size() + 
				"] does not match number of inputs [" + inputs.size() + "]");
			throw e;
		}
		
		List<DataflowOutputDefinition> outputs = versionDef.getOutputs();
		if (outputs.size() != outputChannels.size()) {
			ValidationException e = new ValidationException();
			e.addError("Number of output channels [" + outputChannels.size() + 
				"] does not match number of outputs [" + outputs.size() + "]");
			throw e;
		}	
		
		// add report configuration (or default configuration if not in the version definition)
		ReportConfiguration resolvedReportConfig = resolveReportConfiguration(versionDef.getReportConfiguration());
		dataflow.setReportConfiguration(resolvedReportConfig);
		
		// Global system options overlaid with this version's properties; the same map reaches
		// every stage and field transformer, including those inside subflows.
		Map<String, Serializable> systemOptions = getSystemOptions(versionDef);
		
		// configure the reports (and the tablespaces) before the stages are configured
		Set<DataflowOption> dfOptions = versionDef.getOptions();
		// Reports use a fresh root namespace even when the caller passed a non-empty one, so
		// top-level report ids are never prefixed, while the stages below use the caller's
		// namespace.
		configureReports(new Namespace(), dataflow, versionDef.getReports(), dispatcher);

		// Throws one ValidationException listing every failing stage, including stages nested in
		// subflows.
		List<TreeNode<DataflowNode>> dataflowNodes = configureStages(namespace, dataflow, decorators, systemOptions, versionDef.getStages(), dfOptions, optionValues, dispatcher);
		// The top-level option set only yields converters for the direct children of the root
		// node.
		updateDataflowNodes(dataflow, dataflowNodes, dfOptions);
		
		return dataflow;
	}

	/**
	 * Creates a dataflow that runs a single stage.  The stage id, name, and label are passed in along with the input and output channels,
	 * the settings string, options, and the event dispatcher.
	 * 
	 * @throws ValidationException 
	 */
	@Override
	public Dataflow createDataflow(String stageId, String stageName, String stageLabel,
			List<Channel> inputChannels, List<Channel> outputChannels,
			String settingsString, Map<String, String> options, EventDispatcher dispatcher) throws ValidationException {

		// Looked up by name only, without a server id, unlike the definition-based variants.
		StageRegistration registration = stageRuntimeManager.getRegisteredStage(stageName);
		if( registration == null ) {
			ValidationException e = new ValidationException();
			e.addError("Stage " + stageName + " is not available on the system.  Cannot create dataflow.");
			throw e;
		}
		List<Port> inputPorts = registration.getMetadata().getStageInterface().getInputPorts();
		List<Port> outputPorts = registration.getMetadata().getStageInterface().getOutputPorts();
		
		// Count mismatches here throw IllegalArgumentException, not ValidationException, because
		// channels are matched to the stage's declared ports by position below.
		if (inputPorts.size() != inputChannels.size())
			throw new IllegalArgumentException(
				"Number of input ports [" + inputPorts.size() + "] doesn't match number of channels [" + inputChannels.size() + "]" 
			);
				
		if (outputPorts.size() != outputChannels.size())
			throw new IllegalArgumentException(
				"Number of output ports [" + outputPorts.size() + "] doesn't match number of channels [" + outputChannels.size() + "]" 
			);
				
		DataflowImpl dataflow = new DataflowImpl();
		dataflow.setSecurityHelper(this.securityHelper);
		dataflow.setErrorDispatcher( this.errorDispatcher );
		dataflow.setId(stageName);
		dataflow.setExecutorService(executor);

		// add input channels
		for (Channel inputChannel : inputChannels)
			dataflow.addChannel(inputChannel.getId(), inputChannel);
		
		// add output Channels
		for (Channel outputChannel : outputChannels)
			dataflow.addChannel(outputChannel.getId(), outputChannel);
		
		List<DataflowInputPortDefinition> inputPortDefs = new ArrayList<DataflowInputPortDefinition>();
		// Pairs the n-th declared input port with the n-th input channel; port ids are the stage
		// id plus '.input_port.' and the index, e.g. stage 's1' with two inputs gets
		// 's1.input_port.0' and 's1.input_port.1'.
		int x = 0;
		for (Port inputPort : inputPorts) {
			DataflowInputPortDefinition inputPortDef = new DataflowInputPortDefinition();
			inputPortDef.setPortName(inputPort.getName());
			inputPortDef.setPortId(stageId + ".input_port." + x);
			inputPortDef.setLabel(inputPort.getName());
			
			inputPortDef.setChannel(new DataflowChannelDefinition(inputChannels.get(x).getId()));
			inputPortDefs.add(inputPortDef);
			x++;
		}
		
		List<DataflowOutputPortDefinition> outputPortDefs = new ArrayList<DataflowOutputPortDefinition>();
		x = 0;
		for (Port outputPort : outputPorts) {
			DataflowOutputPortDefinition outputPortDef = new DataflowOutputPortDefinition();
			outputPortDef.setPortName(outputPort.getName());
			// Output port ids are the stage id plus '.output_port'; getOutputPortName falls back
			// to that id only when the port name is blank.
			outputPortDef.setPortId(stageId + ".output_port");
			outputPortDef.setLabel(outputPort.getName());
			outputPortDef.setChannel( new DataflowChannelDefinition( outputChannels.get(x).getId()) );
			outputPortDefs.add(outputPortDef);
			x++;
		}
		
		DataflowStageDefinition definition = new DataflowStageDefinition(stageId, stageName);
		definition.setDataflow(dataflow.getId());
		definition.setLabel(stageLabel);
		definition.setSettings(settingsString);
		definition.setOptions(options);
		definition.setInputPorts(inputPortDefs);
		definition.setOutputPorts(outputPortDefs);
		
		// Only service stages have a service configuration; its server id is later passed with the
		// stage name when configureStages looks up the registration.
		ServiceConfiguration serviceConfig = getServiceConfiguration(registration);
		if( serviceConfig != null ) {
			definition.setServerId(serviceConfig.getServerId());
		}
		
		// use the system report configuration
		ReportConfiguration resolvedReportConfig = resolveReportConfiguration(null);
		dataflow.setReportConfiguration(resolvedReportConfig);
		
		// the system options include the properties of an embedded dataflow definition, if the stage has one
		DataflowVersionDefinition dataflowVersionDefinition = null;
		// A stage registered from a dataflow definition contributes that definition's properties
		// to the system options; any other stage gets only the global options.
		if( registration.getConfiguration() instanceof DataflowStageRegistrationConfiguration ) {
			dataflowVersionDefinition = ((DataflowStageRegistrationConfiguration)registration.getConfiguration()).getDefinition();
		}
		// With an empty option set the caller's options reach the stage only through
		// definition.setOptions and getOptions, and the root node gets no option converters.
		Set<DataflowOption> dfOptions = new HashSet<>();
		Map<String, Serializable> systemOptions = getSystemOptions(dataflowVersionDefinition);

		Set<DataflowStageDefinition> stages = new HashSet<>();
		stages.add( definition );
		
		List<TreeNode<DataflowNode>> dataflowNodes = configureStages(new Namespace(), dataflow, new ArrayList<>(0), systemOptions,
				stages, dfOptions, options, dispatcher);
		updateDataflowNodes(dataflow, dataflowNodes, dfOptions);
		
		// Called with an empty report set, so it only attaches the TablespaceMap to the dataflow,
		// here after the stages rather than before.
		configureReports(new Namespace(), dataflow, Collections.emptySet(), dispatcher);
			
		return dataflow;
	}
	
	/**
	 * Creates a dataflow using the unique id for the process, dataflow version definition, the decorators, and the event dispatcher.  
	 * Returns the created dataflow.
	 * 
	 * @throws ValidationException 
	 */
	@Override
	public Dataflow createDataflow(String processId, DataflowVersionDefinition definition, List<DataflowDecorator> decorators, EventDispatcher dispatcher) throws ValidationException {
		
		// No channels are passed to this variant: createInputPorts and createOutputPorts create an
		// ActiveChannel for each channel id that the stage definitions name.
		DataflowImpl dataflow = new DataflowImpl();
		dataflow.setSecurityHelper(this.securityHelper);
		dataflow.setErrorDispatcher( this.errorDispatcher );
		dataflow.setId(definition.getName());
		dataflow.setExecutorService(this.executor);

		// add report configuration (or default configuration if not in the version definition)
		ReportConfiguration resolvedReportConfig = resolveReportConfiguration(definition.getReportConfiguration());
		dataflow.setReportConfiguration(resolvedReportConfig);
		
		// configure the reports (and the tablespaces) before the stages are configured
		Set<DataflowReportDefinition> reports = definition.getReports();
		
		configureReports(new Namespace(), dataflow, reports, dispatcher);
		
		Map<String, Serializable> systemOptions = getSystemOptions(definition);
		Set<DataflowOption> dfOptions = definition.getOptions();
		
		List<TreeNode<DataflowNode>> dataflowNodes = configureStages(new Namespace(), dataflow, decorators, systemOptions,
				definition.getStages(), dfOptions, null, dispatcher);
		updateDataflowNodes(dataflow, dataflowNodes, dfOptions);
		
		return dataflow;
	}

	/**
	 * Wraps the top-level stage nodes in a BranchNode named 'root', derives its option converters
	 * from the top-level options, and only then stores it on the dataflow.
	 */
	private void updateDataflowNodes(DataflowImpl dataflow, List<TreeNode<DataflowNode>> dataflowNodes, Set<DataflowOption> dfOptions) {
		SubflowDataflowNode subflowNode = new SubflowDataflowNode("root");
		BranchNode<DataflowNode> rootNode = new BranchNode<>("root", subflowNode);
		rootNode.setChildren(dataflowNodes);
		updateBranchNodeConverters(rootNode, dfOptions);
		dataflow.setRootNode(rootNode);
	}

	private List<TreeNode<DataflowNode>> configureStages(Namespace namespace, DataflowImpl dataflow, List<DataflowDecorator> decorators, Map<String, Serializable> systemOptions,
														 Set<DataflowStageDefinition> stages, Set<DataflowOption> dfOptions, Map<String, String> optionValues, EventDispatcher dispatcher) throws ValidationException {

		// Errors are gathered across all stages so that one failure does not hide the others;
		// errors from nested subflows arrive through the ValidationException caught below.
		ValidationResults results = new ValidationResults();
		List<TreeNode<DataflowNode>> nodes = new ArrayList<>();
		for (DataflowStageDefinition stage : stages) {
			StageRegistration registration = getStageRegistration(stage);
			if( registration == null ) {
				results.addError(ValidationErrorType.Stage, stage.getLabel(), "Stage " + stage.getStageName() + " is not available on the system.  Cannot create dataflow.");
			} else {
				try {
					// Options are computed from the original definition and registration, before
					// any conversion below replaces them.
					Map<String,String> stageOptions = getOptions(stage, registration, dfOptions, optionValues);
					DataflowStageDefinition convertedStageDef = microFlowStageConverter.convert(registration, stage);
					if( convertedStageDef != null ){
						stage = convertedStageDef;
						// The converted definition may name a different stage, so the registration
						// is fetched again by that name, without a server id.
						registration = stageRuntimeManager.getRegisteredStage( stage.getStageName() );
					} else {
						convertedStageDef = remoteStageConverter.convert(registration, stage);
						if( convertedStageDef != null ) {
							stage = convertedStageDef;
						}
					}
					// Uses the possibly re-fetched registration: dataflow-backed stages become
					// subflow branches, and all others become leaf nodes holding runners.
					if( registration.getConfiguration() instanceof DataflowStageRegistrationConfiguration ) {
						nodes.add(configureSubflow(namespace, dataflow, systemOptions, 
								stage, registration.getMetadata(), 
							((DataflowStageRegistrationConfiguration)registration.getConfiguration()), stageOptions, dispatcher));
					} else {
						// A stage with a tablespace id adds its schema to that tablespace; the map
						// comes from configureReports, which the definition-based variants run
						// before configureStages.
						if( stage.getTablespaceId() != null ) {
							TablespaceMap tablespaceMap = dataflow.getTablespaces();
							assert( tablespaceMap != null );
							Tablespace ts = tablespaceMap.get(stage.getTablespaceId());
							assert( ts != null );
							ts.addSchema(registration.getMetadata().getSchema()); 
						}
						
						List<StageRunner> stageRunners = new ArrayList<>();
						// Converted stages always run as one copy; otherwise numInstances above 0
						// gives that many copies and 0 or less gives one. Example: numInstances 4
						// builds four runners, each with its own ports on the same channels.
						int copies = (convertedStageDef == null && stage.getNumInstances() > 0) ? stage.getNumInstances() : 1;

						// All copies of a stage share one ConcurrentHashMap so they can exchange
						// state across threads; a single copy gets null.
						final Map multiInstanceContext = (copies == 1) ? null : new ConcurrentHashMap<>();
						
						for( int y=0; y<copies; y++ ) {
							StageRunner runner = configureStage(namespace, dataflow, decorators, systemOptions, stage, registration, dispatcher );
							// Every copy receives the same options map instance, computed once
							// above.
							runner.getContext().setStaticOptions(stageOptions);
							runner.getContext().setMultiInstanceContext(multiInstanceContext);
							stageRunners.add( runner );
						}
						// All copies sit behind one leaf keyed by the stage id, so option
						// converters target the stage as a whole, not a single copy.
						StageDataflowNode stageDFNode = new StageDataflowNode(stage.getStageId(), stage.getStageName(), stageRunners);
						nodes.add(new LeafNode(stageDFNode.getId(), stageDFNode));
					}
				} catch( ValidationException e ) {
					// A stage that fails validation is skipped and its errors merged, and the loop
					// continues with the remaining stages.
					results.mergeResults(e.getResults());
				}
			}
		}
		
		// Thrown only after every stage was tried; the dataflow under construction is then not
		// returned to the caller.
		if( ! results.isSuccess() ) {
			throw new ValidationException(results);
		}

		return nodes;
	}

	/**
	 * An embeddedflow stage must first be registered under its own name; its registration is then
	 * replaced by one built from its child dataflow definition.
	 */
	private StageRegistration getStageRegistration(DataflowStageDefinition stage) {
		StageRegistration stageRegistration = stageRuntimeManager.getRegisteredStage(stage.getStageName(), stage.getServerId());
		if( stageRegistration != null && stage.getStageName().equals("embeddedflow") ) {
			stageRegistration = dataflowStageRegistrationFactory.createStageRegistration(stage.getChildDataflowVersionDefinition());
		}
		return stageRegistration;
	}
	
	private StageRunner configureStage(Namespace namespace, DataflowImpl dataflow, List<DataflowDecorator> decorators, Map<String, Serializable> systemOptions, 
			DataflowStageDefinition definition, StageRegistration registration, EventDispatcher dispatcher) throws ValidationException {

		List<ServerInputPort> inputPorts;
		List<ServerOutputPort> outputPorts;
		try {
			// createPorts is true: a real stage needs port objects on its channels, unlike the
			// call in configureSubflow.
			inputPorts = createInputPorts(namespace, dataflow, systemOptions, definition.getInputPorts(), true);
			// The stage interface's output ports supply schemas to output ports with matching
			// names.
			outputPorts = createOutputPorts(namespace, dataflow, systemOptions, definition.getOutputPorts(), registration.getMetadata().getStageInterface().getOutputPorts(), true);
		} catch (FieldTransformerException e) {
			ValidationException exception = new ValidationException();
			exception.addError(e.toString());
			throw exception;
		}

		ServerStageContext context = stageContextFactory.createStageContext(namespace, dataflow, decorators, registration, definition, inputPorts, outputPorts, dispatcher);
		// The label is stored before the settings and visitors below are applied.
		context.set("StageLabel", definition.getLabel());

		// Each stage context gets its own SystemOptions wrapper, built over the shared options
		// map.
		context.registerInterface(SystemOptions.class, new SystemOptionsImpl(systemOptions));
		context.setSettings(getSettings(definition, registration));

		// Visitors run in list order once the settings are in place; any exception other than a
		// ValidationException is turned into one carrying its toString, so configureStages can
		// collect it with the other stage errors.
		for( StageContextVisitor stageContextVisitor : stageContextVisitors ) {
			try {
				stageContextVisitor.visit(context);
			} catch (ValidationException e) {
				throw e;
			} catch (Exception e) {
				ValidationException except = new ValidationException();
				except.addError(e.toString());
				throw except;
			}
		}
        // The registration's configuration must be a StageProvider here; configureStages sends
        // dataflow-backed registrations to configureSubflow instead.
        return new StageRunner(definition.getStageId(), registration.getMetadata().getName(), ((StageProvider) registration.getConfiguration()).getStage(), context, definition.getTablespaceId());
    }

	/**
	 * Converts the stage API's ValidationException into the server one, tagging each error with
	 * the stage label and the dataflow label.
	 */
	private Settings getSettings( DataflowStageDefinition definition, StageRegistration registration ) throws ValidationException {
		try {
			return settingsFactory.getSettings(definition.getSettings(), registration);
		} catch (com.g1.dcg.stage.ValidationException e) {
			ValidationResults results = new ValidationResults();
			results.mergeResults(ValidationErrorType.Stage, definition.getLabel(), definition.getDataflowLabel(), Arrays.asList(e.getResults().getErrors()));
			throw new ValidationException(results);
		}
	}

	/**
	 * A subflow stage gets a branch node but no StageRunner of its own; its children hold the
	 * runners.
	 */
	private TreeNode<DataflowNode> configureSubflow(Namespace namespace, DataflowImpl dataflow, Map<String, Serializable> systemOptions, 
			DataflowStageDefinition definition, StageMetadata metadata, DataflowStageRegistrationConfiguration config, Map<String, String> optionValues, EventDispatcher dispatcher) throws ValidationException {

		SubflowDataflowNode subflowNode = new SubflowDataflowNode(definition.getStageId());
		BranchNode<DataflowNode> treeNode = new BranchNode<>(subflowNode.getId(), subflowNode);
		
		try {
			// createPorts is false, so this only registers the outer channels and their field
			// transformers; the subflow's inner stages connect through the chained channels.
			createInputPorts(namespace, dataflow, systemOptions, definition.getInputPorts(), false);
			// create output ports
			createOutputPorts(namespace, dataflow, systemOptions, definition.getOutputPorts(), metadata.getStageInterface().getOutputPorts(), false);

		} catch (FieldTransformerException e) {
			ValidationException exception = new ValidationException();
			exception.addError(e.getMessage());
			throw exception;
		}
		
		DataflowVersionDefinition subflow = config.getDefinition();
		// Channel and report ids inside the subflow are prefixed with the outer namespace plus
		// this stage's label, keeping two subflow stages with different labels apart.
		Namespace newNamespace = namespace.append(definition.getLabel());
		mapInputs(namespace, newNamespace, dataflow, definition, subflow.getInputs());
		mapOutputs(namespace, newNamespace,  dataflow, definition, subflow.getOutputs());
		Set<DataflowOption> subflowOptions = subflow.getOptions();
		// Recursion: the subflow's stages get no decorators but the caller's option values, and
		// their errors surface as a ValidationException to the enclosing configureStages.
		treeNode.setChildren(configureStages(newNamespace, dataflow, new ArrayList<>(0), systemOptions,
				subflow.getStages(), subflowOptions, optionValues, dispatcher));
		// A subflow's converters come from its own option set, matched against its direct
		// children.
		updateBranchNodeConverters(treeNode, subflowOptions);
		configureReports(newNamespace, dataflow, subflow.getReports(), dispatcher);
		
		return treeNode;
	}

	/**
	 * For each option and each direct child, every matching target yields an OptionConverter from
	 * the option's name to the target's translated name, tagged with the child's id. Example: 2
	 * options, each matching 1 target on 3 children, give 6 converters. Subflow children are
	 * matched by id only, because their stage name stays null.
	 */
	private void updateBranchNodeConverters(BranchNode<DataflowNode> node, Set<DataflowOption> dfOptions) {
		SubflowDataflowNode subflowNode = (SubflowDataflowNode) node.getData();
		List<OptionConverter> converters = new ArrayList<>();
		for (DataflowOption dfOption : dfOptions) {
			for (TreeNode<DataflowNode> childNode : node.getChildren()) {
				DataflowNode dfNode = childNode.getData();
				String childStageId = dfNode.getId();
				String childStageName = null;
				if (dfNode instanceof StageDataflowNode) {
					childStageName = ((StageDataflowNode) dfNode).getStageName();
				}
				Collection<OptionTarget> targets = dfOption.getMatchingTarget(childStageId, childStageName);
				if (targets != null) {
					String sourceName = dfOption.getOption().getName();
					for (OptionTarget target : targets) {
						String destName = target.translateOptionName(sourceName);
						OptionConverter converter = new OptionConverter(sourceName, destName);
						converter.addStageId(childNode.getData().getId());
						converters.add(converter);
					}
				}
			}
		}
		
		subflowNode.setOptionConverters(converters);
	}
	
	private void mapInputs(Namespace namespace, Namespace newNamespace, DataflowImpl dataflow, DataflowStageDefinition definition, List<DataflowInputDefinition> inputs) throws ValidationException {
		
		ValidationResults results = new ValidationResults();
		for (DataflowInputPortDefinition port : definition.getInputPorts()) {
			DataflowInputDefinition matchingInput = null;
			// The first input whose label equals the port name wins; later inputs with the same
			// label are ignored.
			for (int y=0; y<inputs.size() && matchingInput == null; y++) {
				if (port.getPortName().equals(inputs.get(y).getLabel()))
					matchingInput = inputs.get(y);
			}
			
			if (matchingInput == null) {
				results.addError(ValidationErrorType.Stage, port.getPortName(), "Cannot find input named " + port.getPortName());
			} else {
				DataflowChannelDefinition dataflowChannelDefinition = matchingInput.getOutputPort().getChannel();
				// Links the inner channel id, prefixed with the new namespace, to the outer
				// channel id of this port, prefixed with the enclosing namespace.
				String channelId = newNamespace + dataflowChannelDefinition.getChannelId();
				dataflow.chainChannels(channelId, namespace + port.getChannel().getChannelId());
			}
		}

		if( ! results.isSuccess() ) {
			throw new ValidationException(results);
		}
	}
	

	/**
	 * Mirrors mapInputs for outputs: each port is matched by label to a subflow output, and the
	 * channel feeding that output is chained to the port's outer channel.
	 */
	private void mapOutputs(Namespace namespace, Namespace newNamespace, DataflowImpl dataflow, DataflowStageDefinition definition, List<DataflowOutputDefinition> outputs) throws ValidationException {
		ValidationResults results = new ValidationResults();
		for (DataflowOutputPortDefinition port : definition.getOutputPorts()) {
			DataflowOutputDefinition matchingOutput = null;
			for (int y=0; y<outputs.size() && matchingOutput == null; y++) {
				if (port.getPortName().equals(outputs.get(y).getLabel()))
					matchingOutput = outputs.get(y);
			}

			if (matchingOutput == null) {
				results.addError(ValidationErrorType.Stage, port.getPortName(), "Cannot find output named " + port.getPortName());
			} else {
				DataflowChannelDefinition dataflowChannelDefinition = matchingOutput.getInputPort().getChannel();
				String channelId = newNamespace + dataflowChannelDefinition.getChannelId();
				dataflow.chainChannels(channelId, namespace + port.getChannel().getChannelId());
			}

		}

		if( ! results.isSuccess() ) {
			throw new ValidationException(results);
		}
	}
	
	/**
	 * The TablespaceMap is created once per dataflow from the reporting data source, and later
	 * calls, including those for subflows, reuse it; report runners are registered under the
	 * namespace plus the runner id.
	 */
	private void configureReports(Namespace namespace, DataflowImpl dataflow, Set<DataflowReportDefinition> reports, EventDispatcher eventDispatcher) {
		TablespaceMap tablespaces = dataflow.getTablespaces();
		if( tablespaces == null ) {
			tablespaces = new TablespaceMap( reportRuntimeManager.getReportingDatasource() );
			dataflow.setTablespaces(tablespaces);
		}
		for (DataflowReportDefinition report : reports) {
			ReportRunner runner = reportRunnerFactory.createReportRunner(report, dataflow, eventDispatcher);
			dataflow.addReport(namespace + runner.getId(), runner);
		}
	}
	
	@SystemMethod
	private ReportConfiguration resolveReportConfiguration(ReportConfiguration reportConfig) {
		// A version-specific configuration wins; null falls back to the system-wide report
		// configuration.
		return (reportConfig != null) ? reportConfig : this.reportConfigurationProvider.getSystemReportConfiguration();
	}

	private List<ServerInputPort> createInputPorts(Namespace namespace, DataflowImpl dataflow, Map<String, Serializable> systemOptions, List<DataflowInputPortDefinition> portDefs, boolean createPorts) throws FieldTransformerException {

		List<ServerInputPort> ports = new ArrayList<>();
		
		if (portDefs != null) {
			for (DataflowInputPortDefinition portDef : portDefs) {
				// Channel ids are namespaced, so a subflow's inner channel never matches an outer
				// channel that has the same raw id.
				String channelId = namespace + portDef.getChannel().getChannelId();
				Channel channel = dataflow.getChannel(channelId);
				// The first port that names a channel creates it; later input or output ports
				// naming the same id join that channel.
				if (channel == null) {
					channel = new ActiveChannel(channelId);
					dataflow.addChannel(channelId, channel);
				}
				
				// Input-side transformers are appended even when createPorts is false, so channels
				// at a subflow boundary still carry them.
				channel.appendFieldTransformerList(createFieldTransformerList(portDef.getChannel(), systemOptions));

				if( createPorts ) {
	                ServerInputPort inputPort = channel.newInputPort();
	                inputPort.setPortId(getInputPortName(portDef));
	                ports.add(inputPort);
				}
					
			}
		}
	
		return ports;
	}

	private List<ServerOutputPort> createOutputPorts(Namespace namespace, DataflowImpl dataflow, Map<String, Serializable> systemOptions, List<DataflowOutputPortDefinition> portDefs, List<Port> portSpecs, boolean createPorts) throws FieldTransformerException {

		List<ServerOutputPort> ports = new ArrayList<>();
		
		if (portDefs != null) {
            
            // Lets each output port pick up the schema declared on the stage interface port of the
            // same name.
            Map<String, Port> portSpecMap = createPortSpecMap(portSpecs);
            
			for (DataflowOutputPortDefinition portDef : portDefs) {
            	String portName = getOutputPortName(portDef);
				DataflowChannelDefinition portDefChannel = portDef.getChannel();
            	// An output without a channel gets a NullServerOutputPort, so the stage still has
            	// a port for every defined output; this happens even when createPorts is false.
            	if( portDefChannel != null ) {
					String channelId = namespace + portDefChannel.getChannelId();
					Channel channel = dataflow.getChannel(channelId);
					if (channel == null) {
						channel = new ActiveChannel(channelId);
						dataflow.addChannel(channelId, channel);
					}

					// Output-side transformers go in through prependFieldTransformerList, the
					// counterpart of the append used for input ports.
					channel.prependFieldTransformerList(createFieldTransformerList(portDef.getChannel(), systemOptions));

					// create the output port
					if( createPorts ) {
						ServerOutputPort outputPort = channel.newOutputPort();

						outputPort.setPortId(portName);
						// When no spec has that name, the port's schema is left unset.
						Port port = portSpecMap.get( portName );
						if( port != null ) {
							outputPort.setSchema( port.getSchema() );
						}
						ports.add(outputPort);
					}
            	} else {
					ServerOutputPort outputPort = new NullServerOutputPort( portName );
					ports.add(outputPort);
            	}
			}
		}
	
		return ports;
	}
	
	/**
	 * Builds one ChannelFieldTransformer per channel definition and adds transformers in
	 * definition order; an empty transformer list yields an empty wrapper.
	 */
	private ChannelFieldTransformer createFieldTransformerList(DataflowChannelDefinition dataflowChannelDefinition, Map<String, Serializable> systemOptions) throws FieldTransformerException {
		ChannelFieldTransformer channelFieldTransformer = new ChannelFieldTransformer(dataflowChannelDefinition.getChannelId());
		for (FieldTransformerDefinition transformerDefinition : dataflowChannelDefinition.getFieldTransformers()) {
			FieldTransformer transformer = fieldTransformerFactory.createFieldTransformer(transformerDefinition, systemOptions);
			channelFieldTransformer.addTransformer(transformer);
		}
		
		return channelFieldTransformer;
	}
	
	private Map<String, Port> createPortSpecMap(List<Port> portSpecs) {

		Map<String, Port> specMap = new HashMap<>();
		
		if (portSpecs != null) {
			for (Port port : portSpecs) {
				specMap.put(port.getName(), port);
			}
		}
		
		return specMap;
	}
	
	/**
	 * Returns the trimmed port name if it has any non-space character, and otherwise the port id;
	 * e.g. ' Input ' gives 'Input', while '   ' or null gives the port id.
	 */
	private String getInputPortName(DataflowInputPortDefinition portDef) {
		
		String portName = portDef.getPortName() != null ? portDef.getPortName().trim() : null;
		return (portName != null && portName.length() > 0) ? portName : portDef.getPortId();
	}

	/**
	 * Applies the same rule as getInputPortName to output ports.
	 */
	private String getOutputPortName(DataflowOutputPortDefinition portDef) {
		
		String portName = portDef.getPortName() != null ? portDef.getPortName().trim() : null;
		return (portName != null && portName.length() > 0) ? portName : portDef.getPortId();
	}
	
	/**
	 * Later sources override earlier ones: stage defaults, then service attributes, then the stage
	 * definition's options, then the translated dataflow options. Example: a default of 10, a
	 * service value of 20 and a stage value of 30 yield 30, unless a dataflow option targets this
	 * stage.
	 */
	private Map<String, String> getOptions(DataflowStageDefinition definition, StageRegistration registration, Set<DataflowOption> dfOptions, Map<String, String> optionValues) {
		
		// start with all the option default values on the stage code
		Map<String, String> optionMap = getDefaultOptionValues(registration.getMetadata().getStageInterface());
			
		// override any existing options with service configuration
		ServiceConfiguration serviceConfig = getServiceConfiguration(registration);
		if (serviceConfig != null)
			optionMap.putAll(serviceConfig.getAttributes());
		
		// override any existing options with the options on the DataflowStageDefinition
		optionMap.putAll(definition.getOptions());
		if (dfOptions != null) {
			for (DataflowOption dfOption : dfOptions)
				optionMap.putAll(dfOption.translateOption(optionValues, definition.getStageId(), definition.getStageName()));
		}

		return optionMap;		
	}
	
	private Map<String, String> getDefaultOptionValues(StageInterface stageInterface) {
		
		Map<String, String> defaultValues = new HashMap<>();
		// A stage without an interface or without options yields an empty map.
		if (stageInterface != null && stageInterface.getOptions() != null) {
			for (Option option : stageInterface.getOptions()) {
				defaultValues.put(option.getName(), option.getDefaultValue());
			}
		}
		
		return defaultValues;
	}
	
	@SystemMethod
	private Map<String, Serializable> getSystemOptions(DataflowVersionDefinition dataflowVersionDefinition) {

		// Builds a fresh map on each call, so version properties never alter the global options;
		// properties override globals with the same key, and a null definition yields only the
		// globals.
		Map<String, Serializable> systemOptions = new HashMap<String, Serializable>();
		systemOptions.putAll(this.globalSystemOptions.getSystemOptions());

		if (dataflowVersionDefinition != null) {
			Map<String, String> properties = dataflowVersionDefinition.getProperties();
			for (String key : properties.keySet()) {
				systemOptions.put(key, properties.get(key));
			}
		}
		
		return systemOptions;
	}
	
	@SystemMethod
	private ServiceConfiguration getServiceConfiguration(StageRegistration registration) {
		
		ServiceConfiguration serviceConfig = null;
		// Only service stages are looked up; a missing service configuration is treated as none,
		// and null is returned.
		if (registration != null && registration.getMetadata().isService()) {
			try {
				serviceConfig = this.serviceConfigurationProvider.getService(registration.getMetadata().getName());
			} catch (ServiceNotFoundConfigurationException e) {
			}
		}
		
		return serviceConfig;
	}

	@Override
	public int getActiveCount() {
		// Pool statistics read the executor as a ThreadPoolExecutor and report 0 when no executor
		// is set.
		return executor == null ? 0 : ((ThreadPoolExecutor)this.executor).getActiveCount();
	}

	@Override
	public int getCorePoolSize() {
		return executor == null ? 0 : ((ThreadPoolExecutor)this.executor).getCorePoolSize();
	}

	@Override
	public long getKeepAliveTime() {
		// Keep-alive time is reported in milliseconds.
		return executor == null ? 0 : ((ThreadPoolExecutor)this.executor).getKeepAliveTime(TimeUnit.MILLISECONDS);
	}

	@Override
	public int getLargestPoolSize() {
		return executor == null ? 0 : ((ThreadPoolExecutor)this.executor).getLargestPoolSize();
	}

	@Override
	public int getMaximumPoolSize() {
		return executor == null ? 0 : ((ThreadPoolExecutor)this.executor).getMaximumPoolSize();
	}

	@Override
	public int getPoolSize() {
		return executor == null ? 0 : ((ThreadPoolExecutor)this.executor).getPoolSize();
	}

	@Override
	public long getCompletedTaskCount() {
		return executor == null ? 0 : ((ThreadPoolExecutor)this.executor).getCompletedTaskCount();
	}

	@Override
	public long getTaskCount() {
		return executor == null ? 0 : ((ThreadPoolExecutor)this.executor).getTaskCount();
	}

}
