/*
 * Formats evaluation statistics: the overall figures, a per-label table for a detailed analysis
 * and, when asked for, the confusion matrix (rows actual, columns predicted).
 */
package com.pb.spectrum.iem;

import com.pb.spectrum.api.cli.ASCIITableGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the label column title, so it keeps no state between calls.
 */
class StatisticsOutputFormatter implements ModelEvaluationOutputFormatter {
    /**
     * The platform line separator makes the output differ between Windows and Unix.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");
    private final String labelTitle;

    StatisticsOutputFormatter(String labelTitle) {
        this.labelTitle = labelTitle;
    }

    @Override
    public String getOutputResponse(boolean detailedAnalysis, JSONObject evaluation, boolean confusionMatrix) {
        StringBuilder sb = new StringBuilder();
        // modelName and testRecords are required; getString and getInt throw JSONException when
        // either is missing.
        sb.append("Model: ").append(evaluation.getString("modelName")).append(", test records: ").append(evaluation.getInt("testRecords")).append(NEW_LINE);
        // Accuracy is optional and its line is skipped when absent, while precision, recall and
        // fMeasure are required.
        if (evaluation.has("accuracy")) {
            sb.append("Accuracy: ").append(number(evaluation.getDouble("accuracy"))).append(NEW_LINE);
        }
        sb.append("Precision: ").append(number(evaluation.getDouble("precision")))
                .append("  Recall: ").append(number(evaluation.getDouble("recall")))
                .append("  F1: ").append(number(evaluation.getDouble("fMeasure"))).append(NEW_LINE);
        if (detailedAnalysis) {
            // Each row's keys match the second argument of addHeader. The numbers are put in as
            // preformatted strings, so the table shows four decimals.
            JSONArray rows = new JSONArray();
            JSONArray labels = evaluation.getJSONArray("labels");
            for (int i = 0; i < labels.length(); i++) {
                JSONObject label = labels.getJSONObject(i);
                rows.put(new JSONObject().put("label", label.getString("label"))
                        .put("precision", number(label.getDouble("precision")))
                        .put("recall", number(label.getDouble("recall")))
                        .put("fMeasure", number(label.getDouble("fMeasure")))
                        .put("support", label.getInt("support")));
            }
            ASCIITableGenerator table = new ASCIITableGenerator();
            table.addHeader(labelTitle, "label");
            table.addHeader("Precision", "precision");
            table.addHeader("Recall", "recall");
            table.addHeader("F1", "fMeasure");
            table.addHeader("Support", "support");
            sb.append(table.generateTable(rows));
        }
        if (confusionMatrix) {
            JSONObject matrix = evaluation.getJSONObject("confusionMatrix");
            JSONArray labels = matrix.getJSONArray("labels");
            JSONArray counts = matrix.getJSONArray("matrix");
            ASCIITableGenerator table = new ASCIITableGenerator();
            // The empty key holds the column of actual labels at the left of each row.
            table.addHeader("Actual \\ Predicted", "");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < labels.length(); i++) {
                // Keys "c0", "c1", … tie header i to the values of column i. counts[i][j] is how
                // many records of actual label i were predicted as label j. For example, labels
                // [A, B] with matrix [[5,1],[2,7]] give row A the values 5 and 1. A matrix smaller
                // than the label list throws JSONException.
                table.addHeader(labels.getString(i), "c" + i);
                JSONObject row = new JSONObject().put("", labels.getString(i));
                for (int j = 0; j < labels.length(); j++) {
                    row.put("c" + j, counts.getJSONArray(i).getInt(j));
                }
                rows.put(row);
            }
            sb.append("Confusion matrix:").append(NEW_LINE).append(table.generateTable(rows));
        }
        return sb.toString();
    }

    @Override
    public void printOutput(boolean detailedAnalysis, JSONObject evaluation, String outputFileName, boolean confusionMatrix) throws IOException {
        // Writes the same text the shell gets, in UTF-8, creating the file or overwriting it.
        Files.write(Paths.get(outputFileName), getOutputResponse(detailedAnalysis, evaluation, confusionMatrix).getBytes(StandardCharsets.UTF_8));
    }

    private static String number(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale. For
        // example, 0.91234 becomes "0.9123".
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
