package com.g1.dcg.stage;

import java.util.List;

import com.g1.dcg.stage.type.TypeConverterFactory;

/**
 * A deployed bean that contributes type converter factories.
 */
public interface TypeConverterFactories {

    List<TypeConverterFactory> getTypeConverterFactories();
}
