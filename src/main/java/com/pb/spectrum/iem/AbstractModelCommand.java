/*
 * Gives the model commands a common way to call the model manager service and turn its replies
 * into response objects. The injected context supplies the connection that executePostCommand uses
 * to POST text bodies. readResponse and readEvaluationResponse decode the reply through
 * createSecureReader. The string form of executePostCommand turns that reply into a success
 * message or, after logging, null. setContext must have run before any service call, because every
 * request goes through context.
 */
package com.pb.spectrum.iem;

import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for the information extraction model commands. Holds the CLI context and the
 * shared helpers for calling the model manager service and reading its responses.
 */
public class AbstractModelCommand {
    /**
     * Base path of the service; subclasses append segments such as "/exportmodel/m1" to it.
     */
    protected static final String MODEL_SERVICE_URL = "/managers/InformationExtraction/modelmanager";
    protected CliContext context;
    /**
     * Named after the runtime class, so a subclass logging through its own logger of the same name
     * writes to the same Logger.
     */
    private Logger errorLogger = Logger.getLogger(getClass().getName());

    /*
     * The CLI context, which provides the REST connection, is injected by Spring.
     */
    @Autowired
    public void setContext(CliContext context) {
        this.context = context;
    }

    /**
     * Returns successString for any reply whose type is not ERROR. On an ERROR reply it logs
     * errorStr with the server message and returns null. Any thrown failure, including a parse
     * error or a reply without a type, is also logged and returns null, so callers see null for
     * every failure.
     */
    protected String executePostCommand(String relativeURL, String content, String errorStr, String successString) {
        try {
            ModelCreateImportExportResponse modelCreateImportExportResponse = executePostCommand(relativeURL, content, ModelCreateImportExportResponse.class);
            // A null response type makes equals throw a NullPointerException, which the catch
            // below turns into a logged null.
            if (!modelCreateImportExportResponse.getResponseType().equals(ResponseType.ERROR)) {
                return successString;
            } else {
                errorLogger.log(Level.SEVERE, errorStr + "\nError description :" + modelCreateImportExportResponse.getMessage());
            }
        } catch (Throwable e) {
            errorLogger.log(Level.SEVERE, errorStr + e);
            return null;
        }
        return null;
    }

    /**
     * Posts content to relativeURL and decodes the reply as responseClass. Exceptions propagate to
     * the caller, unlike the string overload.
     */
    protected ModelCreateImportExportResponse executePostCommand(String relativeURL, String content, Class responseClass) throws CliException, JAXBException, IOException {
        RESTConnection connection = context.getConnection();
        // Both the body and the accepted type are text/plain, but readResponse then parses the
        // returned text as XML.
        String result = connection.post(relativeURL, content, MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
        return readResponse(result, responseClass);
    }

    /**
     * responseClass must unmarshal to ModelCreateImportExportResponse or a subtype; any other root
     * type fails the cast with a ClassCastException.
     */
    protected ModelCreateImportExportResponse readResponse(String result, Class responseClass) throws JAXBException, IOException {
        // A new JAXB context is built on every call; nothing is cached between responses.
        JAXBContext context = JAXBContext.newInstance(responseClass);
        Unmarshaller unMarshaller = context.createUnmarshaller();
        InputStream in = IOUtils.toInputStream(result, "UTF-8");
        // The reply string is re-encoded as UTF-8 bytes and read through the DTD-disabled stream
        // reader rather than handed to the unmarshaller directly.
        return (ModelCreateImportExportResponse) unMarshaller.unmarshal(createSecureReader(in));
    }

    /**
     * Same decoding steps as readResponse, fixed to ModelEvaluationResponse.
     */
    protected ModelEvaluationResponse readEvaluationResponse(String result) throws JAXBException, IOException {
        JAXBContext context = JAXBContext.newInstance(ModelEvaluationResponse.class);
        Unmarshaller unMarshaller = context.createUnmarshaller();
        InputStream in = IOUtils.toInputStream(result, "UTF-8");
        return (ModelEvaluationResponse) unMarshaller.unmarshal(createSecureReader(in));
    }

    /*
     * XML reader with DTDs and external entities disabled.
     */
    protected static XMLStreamReader createSecureReader(InputStream in) throws JAXBException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            // A reader creation failure is rethrown as JAXBException so callers only handle the
            // JAXB and IO exceptions they already declare.
            return factory.createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }
}
