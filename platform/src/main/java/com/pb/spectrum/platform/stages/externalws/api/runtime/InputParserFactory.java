package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

/**
 * Makes the parser that reads an input record into the data the given request mapper maps.
 */
public interface InputParserFactory
{
	DataNodeParser<DataMap> create(Mapper<?> requestMapper);
}
