/*
 * Picks the formatter for the kind of model that was evaluated.
 */
package com.pb.spectrum.iem;

/**
 * Only static methods; the private constructor prevents instances.
 */
public final class ModelEvaluationOutputFormatterFactory {
    private ModelEvaluationOutputFormatterFactory() {
    }

    /**
     * Both known kinds share StatisticsOutputFormatter and differ only in the label column title.
     * For example, "EntityExtraction" gives an "Entity" column.
     */
    public static ModelEvaluationOutputFormatter getModelEvaluationOutputFormatter(String modelEvaluationType) {
        switch (modelEvaluationType) {
            case "Categorization":
                return new StatisticsOutputFormatter("Category");
            case "EntityExtraction":
                return new StatisticsOutputFormatter("Entity");
            // Any other name throws, including one that differs only in case. A null name throws
            // NullPointerException from the string switch.
            default:
                throw new IllegalArgumentException("Unknown model evaluation type " + modelEvaluationType);
        }
    }
}
