package com.pb.spectrum.api.scheduling;

import java.io.Serializable;

/** A product bean called when its schedule fires, with the context it was scheduled with. */
public interface ScheduleCallback {
    void callback(Serializable context) throws Exception;
}
