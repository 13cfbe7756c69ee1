/*
 * A mutable node of the process-flow graph. The template and context are fixed when it is built;
 * the id, label, interface locations and join and split types are set afterwards.
 * ProcessFlow.joinActivities fills the incoming and outgoing transition lists. The engine reads
 * those lists, together with the join and split types, to decide when the activity may start and
 * which of its outgoing transitions it takes.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.g1.dcg.activity.ActivityTemplate;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One activity of a runnable process flow: its template, context and transitions. */
public class Activity {
    private final ActivityTemplate template;
    private final ServerActivityContext context;
    private String id;
    private String label;
    /**
     * These two lists are never null, because the setters turn null into an empty immutable list,
     * so callers can iterate over them without a check.
     */
    private List<ActivityInterfaceLocation> inputs = Collections.emptyList();
    private List<ActivityInterfaceLocation> outputs = Collections.emptyList();
    /**
     * By default the join is XOR, so the activity starts on its first taken incoming transition.
     * The split is AND, so every outgoing transition whose condition holds is taken.
     */
    private JoinType joinType = JoinType.XOR;
    private SplitType splitType = SplitType.AND;
    /**
     * The getters return these live lists rather than copies, and joinActivities appends to them
     * in place.
     */
    private final List<Transition> incoming = new ArrayList<Transition>();
    private final List<Transition> outgoing = new ArrayList<Transition>();

    public Activity(ActivityTemplate template, ServerActivityContext context) {
        this.template = template;
        this.context = context;
    }

    public ActivityTemplate getTemplate() {
        return template;
    }

    public ServerActivityContext getContext() {
        return context;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<ActivityInterfaceLocation> getInputs() {
        return inputs;
    }

    public void setInputs(List<ActivityInterfaceLocation> inputs) {
        this.inputs = inputs == null ? Collections.<ActivityInterfaceLocation>emptyList() : inputs;
    }

    public List<ActivityInterfaceLocation> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<ActivityInterfaceLocation> outputs) {
        this.outputs = outputs == null ? Collections.<ActivityInterfaceLocation>emptyList() : outputs;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }

    public SplitType getSplitType() {
        return splitType;
    }

    public void setSplitType(SplitType splitType) {
        this.splitType = splitType;
    }

    public List<Transition> getIncoming() {
        return incoming;
    }

    public List<Transition> getOutgoing() {
        return outgoing;
    }

    @Override
    public String toString() {
        return "Activity[" + id + ", " + label + "]";
    }
}
