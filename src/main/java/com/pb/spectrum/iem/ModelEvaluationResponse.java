/*
 * The model manager's XML reply to an evaluation: the outcome, and the statistics as JSON text
 * whose "modelEvaluationType" names the kind of model evaluated.
 */
package com.pb.spectrum.iem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "modelEvaluationResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModelEvaluationResponse extends ModelCreateImportExportResponse {
    private String modelEvaluation;

    public String getModelEvaluation() {
        return modelEvaluation;
    }
}
