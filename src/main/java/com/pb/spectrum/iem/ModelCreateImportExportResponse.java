/*
 * The model manager's XML reply to train, delete, import and export: its outcome and a message.
 */
package com.pb.spectrum.iem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "modelCreateImportExportResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModelCreateImportExportResponse {
    private ResponseType responseType;
    private String message;

    public ResponseType getResponseType() {
        return responseType;
    }

    public String getMessage() {
        return message;
    }
}
