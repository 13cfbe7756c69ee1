/*
 * Turns a model's evaluation statistics (JSON) into text for the shell or a file.
 */
package com.pb.spectrum.iem;

import java.io.IOException;

import org.json.JSONObject;

public interface ModelEvaluationOutputFormatter {
    String getOutputResponse(boolean detailedAnalysis, JSONObject modelEvaluation, boolean confusionMatrix);

    void printOutput(boolean detailedAnalysis, JSONObject modelEvaluation, String outputFileName, boolean confusionMatrix) throws IOException;
}
