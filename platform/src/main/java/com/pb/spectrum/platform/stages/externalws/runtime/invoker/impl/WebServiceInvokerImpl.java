package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvocationException;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One call: parse the input record, map the request, doInvoke, parse the response and map the
 * output records; every call is reported to the log manager when one is set.
 */
public abstract class WebServiceInvokerImpl<REQ, RESP> implements WebServiceInvoker
{
	private final WebServiceInvokerDefinition definition;
	private final DataNodeParser<DataMap> inputParser;
	private final Mapper<REQ> requestMapper;
	private final DataNodeParser<RESP> responseParser;
	private final Mapper<List<DataMap>> outputMapper;
	private final StageInterface stageInterface;
	private final WebServiceInvocationManager logManager;

	protected WebServiceInvokerImpl(WebServiceInvokerDefinition definition, DataNodeParser<DataMap> inputParser,
			Mapper<REQ> requestMapper, DataNodeParser<RESP> responseParser, Mapper<List<DataMap>> outputMapper,
			StageInterface stageInterface, WebServiceInvocationManager logManager)
	{
		this.definition = definition;
		this.inputParser = inputParser;
		this.requestMapper = requestMapper;
		this.responseParser = responseParser;
		this.outputMapper = outputMapper;
		this.stageInterface = stageInterface;
		this.logManager = logManager;
	}

	@Override
	public StageInterface getStageInterface()
	{
		return stageInterface;
	}

	@Override
	public List<DataMap> invoke(DataMap record) throws WebServiceInvocationException
	{
		REQ request = requestMapper != null ? requestMapper.map(inputParser.parse(record)) : null;
		long start = System.currentTimeMillis();
		RESP response = null;
		WebServiceInvocationException failure = null;
		try
		{
			response = doInvoke(record, request);
		}
		catch (WebServiceInvocationException e)
		{
			failure = e;
			throw e;
		}
		finally
		{
			if (logManager != null)
			{
				logManager.invocationCompleted(definition, request, response, System.currentTimeMillis() - start, failure);
			}
		}
		Map<String, Object> data = response != null ? responseParser.parse(response) : Collections.<String, Object>emptyMap();
		return outputMapper.map(data);
	}

	/**
	 * Calls the service.
	 *
	 * @param parameters the input record's fields
	 * @param request the mapped request body, or null when there is no request mapper
	 * @return the response body, or null when the call returns none
	 */
	protected abstract RESP doInvoke(Map<String, Object> parameters, REQ request) throws WebServiceInvocationException;
}
