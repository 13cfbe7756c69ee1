package com.pb.spectrum.platform.server.runtime.core.stage.event;

public class StageUnregisteredEvent {
}
