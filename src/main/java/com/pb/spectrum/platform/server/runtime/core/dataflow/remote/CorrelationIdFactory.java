package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

/**
 * Utility class for creating and parsing correlation ids for remote stages.
 *
 */
public class CorrelationIdFactory {

	private static final String DELIMITER = ".";

	public static String create(String flowId, String stageId) {
		return flowId + DELIMITER + stageId;
	}

	public static String getFlowId(String correlationId) {
		if (correlationId == null) {
			throw new IllegalArgumentException("correlationId cannot be null");
		}
		return correlationId.substring(0, correlationId.indexOf(DELIMITER));
	}
}
