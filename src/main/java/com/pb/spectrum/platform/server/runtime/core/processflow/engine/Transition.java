package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

/** A transition between two activities; unconditional unless given a condition or marked otherwise. */
public class Transition {
    private final String id;
    private Condition condition;
    private boolean otherwise;
    private Activity from;
    private Activity to;

    public Transition(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /** Marks this as the transition taken when no other transition of its activity is. */
    public void setOtherwise() {
        this.otherwise = true;
    }

    public boolean isOtherwise() {
        return otherwise;
    }

    void setFrom(Activity from) {
        this.from = from;
    }

    public Activity getTo() {
        return to;
    }

    void setTo(Activity to) {
        this.to = to;
    }

    @Override
    public String toString() {
        return "Transition[" + id + ": " + (from == null ? null : from.getId()) + " -> " + (to == null ? null : to.getId())
                + (condition != null ? " if " + condition : otherwise ? " otherwise" : "") + "]";
    }
}
