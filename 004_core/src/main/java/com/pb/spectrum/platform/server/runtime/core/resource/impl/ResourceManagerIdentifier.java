package com.pb.spectrum.platform.server.runtime.core.resource.impl;

public class ResourceManagerIdentifier {
}
