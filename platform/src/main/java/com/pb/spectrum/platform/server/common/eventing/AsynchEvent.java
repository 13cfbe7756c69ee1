package com.pb.spectrum.platform.server.common.eventing;

/**
 * An event delivered to its listeners on the dispatcher's own thread, in the order fired; the
 * firing thread does not wait.
 */
public abstract class AsynchEvent extends Event {
}
