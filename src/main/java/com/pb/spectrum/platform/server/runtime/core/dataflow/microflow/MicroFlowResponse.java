/*
 * Serializable value that returns one micro-flow result together with the runtime agent id, the
 * request identifier and the input URL. The constructor used decides the outcome: the success
 * constructors set output URLs and optional resource bundle URLs, and the failure constructor sets
 * only the exception. Fields are never changed after construction. Equality and hashing cover the
 * identifier, the URLs and the exception, but not the agent id.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Response to a micro flow request: either the output URLs produced for the input,
 * or the exception that occured while processing it.
 */
public class MicroFlowResponse implements Serializable{
    private String runtimeAgentId;
    private MicroFlowIdentifier identifier;
    private URL inputUrl;
    private List<URL> outputUrls;
    private Map<String,URL> resourceBundleUrls;
    private MicroFlowResponseException exception;
    
    public MicroFlowResponse(String runtimeAgentId, MicroFlowIdentifier identifier, URL inputUrl, List<URL> outputUrls){
        // Delegates with a null resource bundle map, so getResourceBundleUrls returns null, not an
        // empty map, for responses built this way.
        this(runtimeAgentId,identifier, inputUrl, outputUrls, null);
    }
    
    public MicroFlowResponse(String runtimeAgentId, MicroFlowIdentifier identifier, URL inputUrl, List<URL> outputUrls, Map<String, URL> resourceBundleUrls){
        this.runtimeAgentId = runtimeAgentId;
        this.identifier = identifier;
        this.inputUrl = inputUrl;
        this.outputUrls = outputUrls;
        this.resourceBundleUrls = resourceBundleUrls;
    }
    
    /**
     * The failure path leaves outputUrls and resourceBundleUrls null, so callers must check
     * getException before using the output lists.
     */
    public MicroFlowResponse(String runtimeAgentId, MicroFlowIdentifier identifier, URL inputUrl, MicroFlowResponseException exception){
        this.runtimeAgentId = runtimeAgentId;
        this.identifier = identifier;
        this.inputUrl = inputUrl;
        this.exception = exception;
    }

    public String getRuntimeAgentId() {
        return runtimeAgentId;
    }

    public MicroFlowIdentifier getIdentifier() {
        return identifier;
    }

    public URL getInputUrl() {
        return inputUrl;
    }

    public List<URL> getOutputUrls() {
        return outputUrls;
    }
    
    public Map<String, URL> getResourceBundleUrls(){
        return resourceBundleUrls;
    }
    
    public MicroFlowResponseException getException()
    {
        return exception;
    }

    @Override
    public String toString() {
        // runtimeAgentId is left out of the text, in line with equals and hashCode ignoring it.
        return "MicroFlowResponse{" +
                "identifier=" + identifier +
                ", inputUrl=" + inputUrl +
                ", outputUrls=" + outputUrls +
                ", resourceBundleUrls=" + resourceBundleUrls +
                ", exception=" + exception +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        MicroFlowResponse that = (MicroFlowResponse) o;
        
        // runtimeAgentId is not compared, so two responses for the same identifier and result from
        // different agents are equal. java.net.URL equality compares resolved hosts, so these
        // checks may perform name lookups.
        if (exception != null ? !exception.equals(that.exception) : that.exception != null) return false;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        if (inputUrl != null ? !inputUrl.equals(that.inputUrl) : that.inputUrl != null) return false;
        if (outputUrls != null ? !outputUrls.equals(that.outputUrls) : that.outputUrls != null) return false;
        if (resourceBundleUrls != null ? !resourceBundleUrls.equals(that.resourceBundleUrls) : that.resourceBundleUrls != null) return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, folding each into the result with the usual
        // multiplier of 31 and 0 for null, which keeps equal objects' hashes equal.
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (inputUrl != null ? inputUrl.hashCode() : 0);
        result = 31 * result + (outputUrls != null ? outputUrls.hashCode() : 0);
        result = 31 * result + (resourceBundleUrls != null ? resourceBundleUrls.hashCode() : 0);
        result = 31 * result + (exception != null ? exception.hashCode() : 0);
        return result;
    }
}
