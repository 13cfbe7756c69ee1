package com.pb.spectrum.platform.server.common.eventing;

/**
 * Something that happened, sent through an EventDispatcher to the listeners registered for its
 * class (or a superclass of it).
 */
public abstract class Event {
}
