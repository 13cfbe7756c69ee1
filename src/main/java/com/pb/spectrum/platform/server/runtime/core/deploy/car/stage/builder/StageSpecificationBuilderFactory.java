/*
 * Creates the builder for one car stage element, handing the element, interface map and car
 * metadata straight to a new StageSpecificationBuilder; every call returns a fresh instance.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.Builder;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Factory class for creating instance(s) of
 * {@link StageSpecificationBuilder}.
 * 
 */
public class StageSpecificationBuilderFactory {

    public static Builder make(Element element, Map<String, StageInterface> interfaceMap, CarMetadata carMetaData) {
	return new StageSpecificationBuilder(element, interfaceMap, carMetaData);
    }
}
