/*
 * Presents a saved dataflow version as a process flow activity. createRegistration pairs activity
 * metadata, which names the dataflow and carries its version id, with a JobActivityFactory that
 * uses the injected job runtime manager and transaction providers. The activity's interface is
 * read from the dataflow's stages: source-type stages become inputs and sink-type stages become
 * outputs. Embedded child dataflows are walked recursively, and the dataflow's options become
 * activity options. Setters must be called before createRegistration, since the factory captures
 * whatever providers are set at that moment.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOption;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterface;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityLocationMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.JobActivityInterface;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.runtime.core.processflow.activities.job.JobActivityFactory;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DataflowActivityRegistrationFactory {

	/**
	 * Stage names, besides plain "source" and "sink", whose stages count as inputs and outputs of
	 * the activity; matching is exact and case-sensitive.
	 */
	public static final String XML_SOURCE_STAGE = "xmlsource";
	public static final String XML_SINK_STAGE = "xmlsink";
	
	public static final String VARIABLE_FORMAT_SOURCE_STAGE = "variableformatsource";
	public static final String VARIABLE_FORMAT_SINK_STAGE = "variableformatsink";
	
	public static final String SPREADSHEET_SOURCE_STAGE = "spreadsheetsource";
	public static final String SPREADSHEET_SINK_STAGE = "spreadsheetsink";
	
	public static final String HIVE_FILE_SOURCE_STAGE = "orcfilereader";
	public static final String HIVE_FILE_SINK_STAGE = "orcfilewriter";
	
	public static final String SEQUENCE_SOURCE_STAGE = "sequencefilereader";
	public static final String SEQUENCE_SINK_STAGE = "sequencefilewriter";

	private JobRuntimeManager jobRuntimeManager;
	private ProcessFlowTransactionProvider processFlowTransactionProvider;
	private JobTransactionProvider jobTransactionProvider;
	
	public void setJobRuntimeManager(JobRuntimeManager jobRuntimeManager){
		this.jobRuntimeManager = jobRuntimeManager;
	}
	
	public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider){
		this.processFlowTransactionProvider = processFlowTransactionProvider;
	}
	
	public void setJobTransactionProvider(JobTransactionProvider provider){
		this.jobTransactionProvider = provider;
	}
	
	public ActivityRegistration createRegistration(DataflowVersionDefinition definition){
		ActivityMetadata metadata = new ActivityMetadata();
		metadata.setName(definition.getName());
		metadata.setType("com.g1.dcg.server.processflow.activities.job.JobActivity");
		metadata.setJobVersionId(definition.getId());
		// Interface building starts from a new Namespace, which child dataflows extend.
		metadata.setActivityInterface(createActivityInterface(new Namespace(), definition));

		ActivityRegistration registration = new ActivityRegistration();
		registration.setMetadata(metadata);

		// A new JobActivityFactory is made for each registration and holds the providers currently
		// set.
		registration.setFactory(new JobActivityFactory(jobRuntimeManager, processFlowTransactionProvider, jobTransactionProvider));

		return registration;
	}

	/**
	 * Each matched stage contributes one location, named by the namespace's string form followed
	 * by the stage label. Every stage is checked for a child dataflow whether or not it matched.
	 * The child is processed with namespace.append(stage label), and its locations are added after
	 * the stage's own.
	 */
	private ActivityInterface createActivityInterface(Namespace namespace, DataflowVersionDefinition def) {
		List<ActivityLocationMetadata> sourceLocations = new ArrayList<>();
		List<ActivityLocationMetadata> sinkLocations = new ArrayList<>();

		Set<DataflowStageDefinition> stages = def.getStages();
		for (DataflowStageDefinition stage : stages) {
			if ("source".equals(stage.getStageName()) || stage.getStageName().equals(XML_SOURCE_STAGE) || stage.getStageName().equals(VARIABLE_FORMAT_SOURCE_STAGE) || stage.getStageName().equals(SPREADSHEET_SOURCE_STAGE) || stage.getStageName().equals(HIVE_FILE_SOURCE_STAGE) || stage.getStageName().equals(SEQUENCE_SOURCE_STAGE)) {
				ActivityLocationMetadata locationMetadata = new ActivityLocationMetadata();
				locationMetadata.setName(namespace + stage.getLabel());
				sourceLocations.add(locationMetadata);
			} else if ("sink".equals(stage.getStageName()) || stage.getStageName().equals(XML_SINK_STAGE) || stage.getStageName().equals(VARIABLE_FORMAT_SINK_STAGE) || stage.getStageName().equals(SPREADSHEET_SINK_STAGE) || stage.getStageName().equals(HIVE_FILE_SINK_STAGE) || stage.getStageName().equals(SEQUENCE_SINK_STAGE)) {
				ActivityLocationMetadata locationMetadata = new ActivityLocationMetadata();
				locationMetadata.setName(namespace + stage.getLabel());
				sinkLocations.add(locationMetadata);
			}

			// A child's inputs and outputs are lifted into this level, so a source inside an
			// embedded dataflow is also an input of the outer activity.
			DataflowVersionDefinition childDataflow = stage.getChildDataflowVersionDefinition();
			if (childDataflow != null) {
				ActivityInterface childMetadata = createActivityInterface(namespace.append(stage.getLabel()), childDataflow);
				sourceLocations.addAll(childMetadata.getInputs());
				sinkLocations.addAll(childMetadata.getOutputs());
			}
		}

		// These flags are always true: inputs and outputs are dynamic and the activity can take
		// part in splits and joins, whatever stages were found.
		JobActivityInterface activityInterface = new JobActivityInterface();
		activityInterface.setDynamicInputs(true);
		activityInterface.setDynamicOutputs(true);
		activityInterface.setSplitCapable(true);
		activityInterface.setJoinCapable(true);
		activityInterface.setInputs(sourceLocations);
		activityInterface.setOutputs(sinkLocations);
		// Each dataflow option's Option is copied over one to one, in the option set's iteration
		// order.
		Set<DataflowOption> dfOptions = def.getOptions();
		List<Option> activityOptions = new ArrayList<Option>();
		for(DataflowOption dfOption : dfOptions){
			activityOptions.add(dfOption.getOption());
		}
		activityInterface.setOptions(activityOptions);
		return activityInterface;
	}
}
