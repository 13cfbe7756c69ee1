package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.List;

/**
 * Makes the mapper that turns the data read by the given response parser into output records.
 */
public interface OutputMapperFactory
{
	Mapper<List<DataMap>> create(DataNodeParser<?> responseParser);
}
