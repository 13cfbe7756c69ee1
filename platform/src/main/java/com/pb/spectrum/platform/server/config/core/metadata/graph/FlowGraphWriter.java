package com.pb.spectrum.platform.server.config.core.metadata.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

/**
 * Writes the platform's flows into the metadata graph as the flow stores save, version, expose and
 * delete them. A platform_Dataflow or platform_ProcessFlow vertex (id and label: name) has edges to
 * its platform_DataflowVersion / platform_ProcessFlowVersion vertices (id: versionId): currentSaved
 * to the saved definition, version to each committed one, exposed to the exposed one; an embedded
 * dataflow is a version vertex of its own behind a childDataflow edge. A dataflow's vertex has an
 * edge to each flow that uses it: subflow to the dataflows with a stage of its name, job to the
 * process flows with an activity of its name (the names a flow uses are kept in its "uses").
 */
public class FlowGraphWriter {

    static final String DATAFLOW = "platform_Dataflow";
    static final String PROCESS_FLOW = "platform_ProcessFlow";
    static final String CURRENT_SAVED = "currentSaved";
    static final String VERSION = "version";
    static final String EXPOSED = "exposed";

    private MetadataGraphManagerImpl metadataGraphManager;

    public void setMetadataGraphManager(MetadataGraphManagerImpl metadataGraphManager) {
        this.metadataGraphManager = metadataGraphManager;
    }

    /** The flow's vertex with a new currentSaved version, and the edges of the flows it uses. */
    public void flowSaved(Version definition) {
        synchronized (metadataGraphManager) {
            String label = label(definition.getEntityType());
            Vertex flow = metadataGraphManager.findVertex(label, "name", definition.getEntityId());
            if (flow == null) {
                flow = metadataGraphManager.addVertex(label, properties("name", definition.getEntityId()));
                for (String userLabel : DATAFLOW.equals(label) ? new String[] {DATAFLOW, PROCESS_FLOW} : new String[0]) {
                    for (Vertex user : metadataGraphManager.listVertices(userLabel)) {
                        Object uses = user.getProperty("uses");
                        if (uses instanceof List && ((List<?>) uses).contains(definition.getEntityId())) {
                            flow.addEdge(useLabel(userLabel), Direction.OUTGOING, user);
                        }
                    }
                }
            }
            removeVersions(flow, CURRENT_SAVED);
            for (Edge edge : flow.getEdges(Direction.INCOMING)) {
                edge.remove();
            }
            List<String> uses = new ArrayList<String>();
            if (definition instanceof DataflowVersionDefinition) {
                addStageNames((DataflowVersionDefinition) definition, uses);
            } else {
                for (ProcessFlowActivityDefinition activity : ((ProcessFlowVersionDefinition) definition).getActivities()) {
                    uses.add(activity.getActivityName());
                }
            }
            flow.setProperty("uses", uses);
            for (String name : uses) {
                Vertex used = metadataGraphManager.findVertex(DATAFLOW, "name", name);
                if (used != null && used != flow) {
                    used.addEdge(useLabel(label), Direction.OUTGOING, flow);
                }
            }
            flow.addEdge(CURRENT_SAVED, Direction.OUTGOING, addVersion(definition, definition.getEntityId() + ":saved", "saved"));
        }
    }

    /** A version vertex for the committed version, behind a version edge from its flow. */
    public void versionCommitted(Version definition, String versionId, String versionLabel) {
        synchronized (metadataGraphManager) {
            Vertex flow = metadataGraphManager.findVertex(label(definition.getEntityType()), "name", definition.getEntityId());
            if (flow != null) {
                flow.addEdge(VERSION, Direction.OUTGOING, addVersion(definition, versionId, versionLabel));
            }
        }
    }

    /** Moves the flow's exposed edge to the version of that id (null: the flow is no longer exposed). */
    public void exposed(String name, EntityType type, String versionId) {
        synchronized (metadataGraphManager) {
            Vertex flow = metadataGraphManager.findVertex(label(type), "name", name);
            if (flow != null) {
                relabel(flow, EXPOSED, VERSION, null);
                if (versionId != null) {
                    relabel(flow, VERSION, EXPOSED, versionId);
                }
            }
        }
    }

    /** Gives the flow's edges of one label (those to the version of that id, if given) the other. */
    private static void relabel(Vertex flow, String from, String to, String versionId) {
        for (Edge edge : flow.getEdges(Direction.OUTGOING)) {
            Vertex end = (Vertex) edge.getEnd();
            if (edge.getLabel().equals(from) && (versionId == null || versionId.equals(end.getProperty("versionId")))) {
                edge.remove();
                flow.addEdge(to, Direction.OUTGOING, end);
            }
        }
    }

    /** Removes the flow's vertex and its versions. */
    public void flowDeleted(String name, EntityType type) {
        synchronized (metadataGraphManager) {
            Vertex flow = metadataGraphManager.findVertex(label(type), "name", name);
            if (flow != null) {
                removeVersions(flow, null);
                metadataGraphManager.removeVertex(flow);
            }
        }
    }

    private Vertex addVersion(Version definition, String versionId, String versionLabel) {
        Map<String, Object> properties = properties("versionId", versionId);
        properties.put("label", versionLabel);
        Vertex version = metadataGraphManager.addVertex(label(definition.getEntityType()) + "Version", properties);
        if (definition instanceof DataflowVersionDefinition) {
            for (DataflowStageDefinition stage : ((DataflowVersionDefinition) definition).getStages()) {
                DataflowVersionDefinition child = stage.getChildDataflowVersionDefinition();
                if (child != null) {
                    version.addEdge("childDataflow", Direction.OUTGOING, addVersion(child, versionId + "/" + stage.getStageId(), child.getName()));
                }
            }
        }
        return version;
    }

    /** Removes the versions behind the flow's edges of that label (any label when null), embedded ones too. */
    private void removeVersions(Vertex vertex, String edgeLabel) {
        for (Edge edge : vertex.getEdges(Direction.OUTGOING)) {
            Vertex end = (Vertex) edge.getEnd();
            if (end.getLabels().contains(DATAFLOW + "Version") || end.getLabels().contains(PROCESS_FLOW + "Version")) {
                if (edgeLabel == null || edgeLabel.equals(edge.getLabel())) {
                    removeVersions(end, null);
                    metadataGraphManager.removeVertex(end);
                }
            }
        }
    }

    /** The label of the edge from a dataflow to a flow of the label that uses it. */
    private static String useLabel(String userLabel) {
        return DATAFLOW.equals(userLabel) ? "subflow" : "job";
    }

    private static void addStageNames(DataflowVersionDefinition definition, List<String> names) {
        for (DataflowStageDefinition stage : definition.getStages()) {
            names.add(stage.getStageName());
            if (stage.getChildDataflowVersionDefinition() != null) {
                addStageNames(stage.getChildDataflowVersionDefinition(), names);
            }
        }
    }

    private static String label(EntityType type) {
        return type == EntityType.ProcessFlow ? PROCESS_FLOW : DATAFLOW;
    }

    private static Map<String, Object> properties(String name, Object value) {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put(name, value);
        return properties;
    }
}
