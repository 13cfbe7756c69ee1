package com.pb.spectrum.platform.server.common.data;

public class DataMapUtil {
}
