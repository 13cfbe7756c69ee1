package com.pb.spectrum.platform.server.runtime.core.stage.event;

import com.pb.spectrum.platform.server.common.eventing.SynchEvent;

/** Tells listeners a stage was unregistered; deleted means it was removed, not only unloaded. */
public class StageUnregisteredEvent extends SynchEvent {
    private final String name;
    private final boolean deleted;

    public StageUnregisteredEvent(String name, boolean deleted) {
        this.name = name;
        this.deleted = deleted;
    }

    public String getName() {
        return name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + name;
    }
}
