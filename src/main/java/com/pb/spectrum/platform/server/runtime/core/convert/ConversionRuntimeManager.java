/*
 * Combines the conversion provider, publisher and manager contracts into one and adds register and
 * unregister for type converter factories. One object therefore both answers conversion requests
 * and holds the set of factories that serve them.
 */
package com.pb.spectrum.platform.server.runtime.core.convert;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.ConversionManager;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimePublisher;

public interface ConversionRuntimeManager extends ConversionRuntimeProvider, ConversionRuntimePublisher, ConversionManager {
    
    @Override
    ConversionConfiguration getConversionConfiguration();

    void register(TypeConverterFactory typeConverterFactory);

    void unregister(TypeConverterFactory typeConverterFactory);

}
