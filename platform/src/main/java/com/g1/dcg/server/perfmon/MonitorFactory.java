package com.g1.dcg.server.perfmon;

public class MonitorFactory {
}
