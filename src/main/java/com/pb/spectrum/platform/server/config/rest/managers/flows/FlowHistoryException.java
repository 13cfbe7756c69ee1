package com.pb.spectrum.platform.server.config.rest.managers.flows;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;

/**
 * Exception thrown when an error occurs while processing a flow history query
 */
public class FlowHistoryException extends SpectrumRuntimeException
	{
	public FlowHistoryException(Throwable e) {
		super( e );
	}
}
