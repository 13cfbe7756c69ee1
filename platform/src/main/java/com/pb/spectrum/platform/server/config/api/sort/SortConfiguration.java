package com.pb.spectrum.platform.server.config.api.sort;

public class SortConfiguration {
}
