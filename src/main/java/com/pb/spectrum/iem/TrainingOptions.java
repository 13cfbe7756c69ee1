/*
 * The user's training-options XML (root "trainingOptions"). The shell reads only the model name;
 * the other elements (modelType, modelDescription, trainingFile, testFile) are for the model
 * manager, which gets the whole file.
 */
package com.pb.spectrum.iem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "trainingOptions")
@XmlAccessorType(XmlAccessType.FIELD)
public class TrainingOptions {
    private String modelName;

    public String getModelName() {
        return modelName;
    }
}
