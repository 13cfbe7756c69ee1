package com.pb.spectrum.platform.server.common.eventing;

/**
 * An event delivered to its listeners on the firing thread before fireEvent returns.
 */
public abstract class SynchEvent extends Event {
}
