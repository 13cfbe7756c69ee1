/*
 * Defines the shell commands that list, delete, train, evaluate, export and import information
 * extraction models by calling the model manager service. Each command builds a URL under
 * MODEL_SERVICE_URL from its options, sends a request through the inherited connection, and
 * converts the reply into a message for the shell. Training commands first read the options file
 * and unmarshal it to get the model name, so a malformed file stops before any request is sent.
 * Evaluation commands share one private evaluateModel that decodes the JSON statistics and formats
 * them. Failures are logged and usually reported as a null return rather than thrown.
 */
package com.pb.spectrum.iem;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.RESTConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.shell.support.util.FileUtils;
import org.springframework.stereotype.Component;

/**
 * CLI commands for listing, deleting, training, evaluating, exporting and importing
 * information extraction models. Service calls are shared through AbstractModelCommand.
 */
@Component
public class ModelCommands extends AbstractModelCommand implements CommandMarker {
    /**
     * Has the same name as the base class's private logger, so both log to one Logger.
     */
    private Logger errorLogger = Logger.getLogger(getClass().getName());

    @CliCommand(value = "iemodel list", help = "Lists all the information extraction models")
    public String listModels() {
        try {
            // The service replies to a GET on the base URL with a JSON array of model objects.
            RESTConnection connection = context.getConnection();
            String modelJSONstr = connection.get(MODEL_SERVICE_URL, MediaType.APPLICATION_JSON_TYPE);
            JSONArray jsonArray = new JSONArray(modelJSONstr);
            // An empty array gives a plain message instead of an empty table.
            if (jsonArray.length() == 0) {
                return "No information extraction model found for the user";
            }
            // Each header pairs a column title with the JSON key whose value fills that column in
            // each row.
            ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
            tableGenerator.addHeader("IEModel Name", "modelName");
            tableGenerator.addHeader("IEModel Type", "modelType");
            tableGenerator.addHeader("Description", "modelDescription");
            return tableGenerator.generateTable(jsonArray);
        } catch (Throwable e) {
            errorLogger.log(Level.SEVERE, "Unable to list information extraction model" + e.getMessage());
        }
        return null;
    }

    @CliCommand(value = "iemodel delete", help = "Delete the information extraction model")
    public String deleteModel(@CliOption(key = {"", "n", "modelName"}, mandatory = true, help = "Information Extraction Model name") String modelName) {
        try {
            RESTConnection connection = context.getConnection();
            // The model name becomes the last path segment, for example "m1" gives
            // ".../modelmanager/m1".
            String result = connection.delete(MODEL_SERVICE_URL + "/" + modelName);
            ModelCreateImportExportResponse modelCreateImportExportResponse = readResponse(result, ModelCreateImportExportResponse.class);
            // The delete reply uses the same XML response format as create, import and export, and
            // an ERROR type yields a logged null.
            if (modelCreateImportExportResponse.getResponseType().equals(ResponseType.ERROR)) {
                errorLogger.log(Level.SEVERE, "Error occurred on deleting information extraction model : " + modelName + " - " + modelCreateImportExportResponse.getMessage());
                return null;
            }
            return "Information Extraction Model deleted [" + modelName + "]";
        } catch (Throwable e) {
            errorLogger.log(Level.SEVERE, "Unable to delete Information Extraction Model: " + modelName + e);
        }
        return null;
    }

    @CliCommand(value = "iemodel train", help = "Train an information extraction model")
    public String trainModel(@CliOption(key = {"", "f", "file"}, mandatory = true, help = "training options file") String file,
                             @CliOption(key = {"u", "overWriteIfExists"}, help = "Overwrite if exists", unspecifiedDefaultValue = "false") boolean overWriteIfExists) {
        File trainingOptionsFile = new File(file);
        // The existence check comes before reading so a missing file returns a readable message
        // with the absolute path instead of failing in FileUtils.read.
        if (!trainingOptionsFile.exists()) {
            return "Training option file not found " + trainingOptionsFile.getAbsoluteFile();
        }
        String contents = FileUtils.read(trainingOptionsFile);
        // The overwrite flag is the final path segment, for example true gives
        // ".../modelmanager/true".
        String serviceUrl = MODEL_SERVICE_URL + '/' + overWriteIfExists;
        String modelName = "";
        try {
            // Parsing the options here gets the model name for the success message and stops a
            // file that does not parse as TrainingOptions before it reaches the service.
            modelName = extractModelName(contents);
        } catch (JAXBException | IOException e) {
            errorLogger.log(Level.SEVERE, "Error occurred while training information extraction model \nError description :" + e.getMessage());
            return null;
        }

        // The whole options file text is the POST body, and the result follows the string
        // executePostCommand rules.
        return executePostCommand(serviceUrl, contents, "Error occurred while training information extraction model ", "Information Extraction Model trained successfully [" + modelName + ']');

    }


    @CliCommand(value = "iemodel evaluate model", help = "Evaluates an information extraction model")
    public String evaluateModel(@CliOption(key = {"", "n", "modelName"}, mandatory = true, help = "model to evaluate") String modelName,
                                @CliOption(key = {"t", "testFileName"}, mandatory = true, help = "test file on which model will be evaluated") String testFileName,
                                @CliOption(key = {"d", "detailedAnalysis"}, unspecifiedDefaultValue = "false", help = "entity wise detailed analysis required or not") boolean detailedAnalysis,
                                @CliOption(key = {"o", "outputFileName"}, help = "output file to store the evaluation results") String outputFileName,
                                @CliOption(key = {"c", "categoryCount"}, unspecifiedDefaultValue = "1", help = "number of categories") int categoryCount) {

        // For modelName "m1" and categoryCount 3 this gives ".../modelmanager/evaluatemodel/m1/3".
        String serviceUrl = MODEL_SERVICE_URL + "/evaluatemodel" + '/' + modelName + '/' + categoryCount;
        String errorStr = "Error occurred while evaluating information extraction model ";

        // The test file name string itself, not the file contents, is passed as the POST body. The
        // confusion matrix flag is false.
        return evaluateModel(serviceUrl, detailedAnalysis, testFileName, ModelEvaluationResponse.class, outputFileName, errorStr, "Model evaluation statistics:\n", false);
    }

    @CliCommand(value = "iemodel evaluate train_model", help = "Train and Evaluates an information extraction model : This command is deprecated . Please use command \"iemodel trainAndevaluate\"")
    public String trainAndEvaluate(@CliOption(key = {"", "f", "file"}, mandatory = true, help = "training options file") String file,
                                   @CliOption(key = {"u", "overWriteIfExists"}, help = "Overwrite if exists", unspecifiedDefaultValue = "false") boolean overWriteIfExists,
                                   @CliOption(key = {"d", "detailedAnalysis"}, unspecifiedDefaultValue = "false", help = "entity wise detailed analysis required or not") boolean detailedAnalysis,
                                   @CliOption(key = {"o", "outputFileName"}, help = "output file to store the evaluation results") String outputFileName,
                                   @CliOption(key = {"c", "categoryCount"}, unspecifiedDefaultValue = "1", help = "number of categories") int categoryCount) {

        File trainingOptionsFile = new File(file);
        if (!trainingOptionsFile.exists()) {
            return "Training option file not found " + trainingOptionsFile.getAbsoluteFile();
        }
        String contents = FileUtils.read(trainingOptionsFile);

        // Training and evaluation share one request. With overwrite false and 2 categories the URL
        // ends in "/createandevaluatemodel/false/2".
        String serviceUrl = MODEL_SERVICE_URL + "/createandevaluatemodel/" + overWriteIfExists + '/' + categoryCount;
        String modelName = "";
        try {
            modelName = extractModelName(contents);
        } catch (JAXBException | IOException e) {
            errorLogger.log(Level.SEVERE, "Error occurred while training information extraction model \nError description :" + e.getMessage());
            return null;
        }
        String errorStr = "Error occurred while training and evaluating information extraction model ";
        String successString = "Information Extraction Model trained successfully [" + modelName + "] \nModel evaluation statistics:\n";

        // Differs from trainThenEvaluate only in passing true for the confusion matrix flag to the
        // formatter.
        return evaluateModel(serviceUrl, detailedAnalysis, contents, ModelEvaluationResponse.class, outputFileName, errorStr, successString, true);

    }

    @CliCommand(value = "iemodel trainAndevaluate model", help = "Train and Evaluates an information extraction model")
    public String trainThenEvaluate(@CliOption(key = {"", "f", "file"}, mandatory = true, help = "training options file") String file,
                                    @CliOption(key = {"u", "overWriteIfExists"}, help = "Overwrite if exists", unspecifiedDefaultValue = "false") boolean overWriteIfExists,
                                    @CliOption(key = {"d", "detailedAnalysis"}, unspecifiedDefaultValue = "false", help = "entity wise detailed analysis required or not") boolean detailedAnalysis,
                                    @CliOption(key = {"o", "outputFileName"}, help = "output file to store the evaluation results") String outputFileName,
                                    @CliOption(key = {"c", "categoryCount"}, unspecifiedDefaultValue = "1", help = "number of categories") int categoryCount) {

        File trainingOptionsFile = new File(file);
        if (!trainingOptionsFile.exists()) {
            return "Training option file not found " + trainingOptionsFile.getAbsoluteFile();
        }
        String contents = FileUtils.read(trainingOptionsFile);

        String serviceUrl = MODEL_SERVICE_URL + "/createandevaluatemodel/" + overWriteIfExists + '/' + categoryCount;
        String modelName = "";
        try {
            modelName = extractModelName(contents);
        } catch (JAXBException | IOException e) {
            errorLogger.log(Level.SEVERE, "Error occurred while training information extraction model \nError description :" + e.getMessage());
            return null;
        }
        String errorStr = "Error occurred while training and evaluating information extraction model ";
        String successString = "Information Extraction Model trained successfully [" + modelName + "] \nModel evaluation statistics:\n";

        // Same request as trainAndEvaluate, but with the confusion matrix flag false.
        return evaluateModel(serviceUrl, detailedAnalysis, contents, ModelEvaluationResponse.class, outputFileName, errorStr, successString, false);

    }

    /**
     * Reads only the model name from the training options XML through the DTD-disabled reader. It
     * throws on XML that does not unmarshal to TrainingOptions.
     */
    private String extractModelName(String contents) throws JAXBException, IOException {
        JAXBContext context = JAXBContext.newInstance(TrainingOptions.class);
        Unmarshaller unMarshaller = context.createUnmarshaller();
        InputStream in = IOUtils.toInputStream(contents, "UTF-8");
        TrainingOptions trainingOptions = (TrainingOptions) unMarshaller.unmarshal(createSecureReader(in));
        return trainingOptions.getModelName();
    }

    /**
     * Posts testFile as the body, rejects an ERROR reply, and then reads the JSON evaluation text
     * from the reply. The formatter that prints it is chosen by the reply's "modelEvaluationType".
     * Any failure, including a missing JSON key, is logged and returns null. Only a successfully
     * decoded reply of a different class returns errorString.
     */
    private String evaluateModel(String serviceURL, boolean detailedAnalysis, String testFile, Class modelEvaluationClass, String outputFileName, String errorString, String successString, boolean confusionMatrix) {
        try {
            // modelEvaluationClass decides the JAXB root type; the callers pass
            // ModelEvaluationResponse so the instanceof branch below can succeed.
            ModelCreateImportExportResponse modelCreateImportExportResponse = executePostCommand(serviceURL, testFile, modelEvaluationClass);
            if (modelCreateImportExportResponse.getResponseType().equals(ResponseType.ERROR)) {
                errorLogger.log(Level.SEVERE, errorString + "\nError description :" + modelCreateImportExportResponse.getMessage());
                return null;
            }
            if (modelCreateImportExportResponse instanceof ModelEvaluationResponse) {
                ModelEvaluationResponse modelEvaluationResponse = (ModelEvaluationResponse) modelCreateImportExportResponse;
                String evaluationResponse = modelEvaluationResponse.getModelEvaluation();
                JSONObject jsonObject = new JSONObject(evaluationResponse);

                // JSONObject.getString throws when "modelEvaluationType" is absent, which ends in
                // the catch below with a null result.
                ModelEvaluationOutputFormatter modelEvaluationOutputFormatter = ModelEvaluationOutputFormatterFactory.getModelEvaluationOutputFormatter(jsonObject.getString("modelEvaluationType"));
                // The file is written only when an output name was given; the formatted text is
                // returned to the shell either way.
                if (outputFileName != null) {
                    modelEvaluationOutputFormatter.printOutput(detailedAnalysis, jsonObject, outputFileName, confusionMatrix);
                }
                return successString + modelEvaluationOutputFormatter.getOutputResponse(detailedAnalysis, jsonObject, confusionMatrix);
            } else {
                errorLogger.log(Level.SEVERE, errorString);
                // Unlike the other failure paths, this one returns the error text itself rather
                // than null.
                return errorString;
            }
        } catch (Throwable e) {
            errorLogger.log(Level.SEVERE, errorString, e);
            return null;
        }
    }

    @CliCommand(value = "iemodel export", help = "Exports an information extraction model and its metadata")
    public String exportModel(@CliOption(key = {"", "n", "modelName"}, mandatory = true, help = "Specifies a information extraction model name to be exported") String modelName,
                              @CliOption(key = {"o", "outputDirectory"}, mandatory = true, help = "Output directory for the information extraction model export and its metadata") String outputDirectory) {
        // The output directory path is sent as the plain-text POST body, and the model name goes
        // in the URL, for example ".../exportmodel/m1".
        String serviceUrl = MODEL_SERVICE_URL + "/exportmodel/" + modelName;
        return executePostCommand(serviceUrl, outputDirectory, "Unable to export information extraction model  [" + modelName + ']', "Information Extraction Model exported successfully  [" + modelName + ']');
    }

    @CliCommand(value = "iemodel import", help = "Imports an information extraction model and its metadata")
    public String importModel(@CliOption(key = {"", "n", "modelName"}, mandatory = true, help = "Specifies a information extraction model name to be imported") String modelName,
                              @CliOption(key = {"o", "inputDirectory"}, mandatory = true, help = "Output directory for the information extraction model import and its metadata") String inputDirectory,
                              @CliOption(key = {"u", "overWriteIfExists"}, help = "Overwrite if exists", unspecifiedDefaultValue = "false") boolean overWriteIfExists) {
        // For model "m1" without overwrite this gives ".../importmodel/m1/false", with the input
        // directory path sent as the body.
        String serviceUrl = MODEL_SERVICE_URL + "/importmodel/" + modelName + "/" + overWriteIfExists;
        return executePostCommand(serviceUrl, inputDirectory, "Unable to import information extraction model  [" + modelName + ']', "Information Extraction Model imported successfully  [" + modelName + ']');
    }

}
