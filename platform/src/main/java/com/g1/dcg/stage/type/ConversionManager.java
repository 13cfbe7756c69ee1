package com.g1.dcg.stage.type;

/** Gives the platform's current conversion defaults. */
public interface ConversionManager {
	ConversionConfiguration getConversionConfiguration();
}
