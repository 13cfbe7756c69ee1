package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.List;

/**
 * Describes the stage's ports: the input fields the parsers read and the output fields the
 * output mapper writes.
 */
public interface StageInterfaceFactory
{
	StageInterface create(WebServiceInvokerDefinition definition, List<? extends DataNodeParser> inputParsers,
			Mapper<List<DataMap>> outputMapper);
}
