/*
 * Points a stream stage's schema override at a location taken from the job options. The location
 * is looked up by namespace plus stage label, then by stage label alone. When a location is found
 * and the stage settings accept a schema override, input=true is appended to the location URL. The
 * result is wrapped in a simple URL holder and handed to the settings.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override;

import com.g1.dcg.stage.SchemaOverrideProvider;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.StreamLocation;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamStageVisitor;

import java.io.IOException;
import java.net.URL;

public class StreamLocationSchemaOverrideVisitor implements StreamStageVisitor {

    private JobOptions jobOptions;
    
    public StreamLocationSchemaOverrideVisitor(JobOptions jobOptions) {
        this.jobOptions = jobOptions;
    }

    @Override
    public void visit(ServerStageContext context) throws IOException {
        
        if (jobOptions != null) {
            String stageLabel = context.get("StageLabel");
            StreamLocation dataSourceLocation = getLocationSchema(context.getNamespace(), stageLabel);
            if(dataSourceLocation != null)
            {
	            Settings settings = context.getSettings();
	            if (settings instanceof SchemaOverrideProvider) {
	                // A minimal URLProvider that only stores the URL it is given, since
	                // setSchemaOverride takes a provider rather than a bare URL.
	                class UrlProviderClass implements URLProvider{
	                	URL url;
						@Override
						public void setUrl(URL url) {
							this.url = url;
						}
	
						@Override
						public URL getUrl() {
							return url;
						}	                	
	                }
	                UrlProviderClass  urlProvider = new UrlProviderClass();
	                urlProvider.setUrl(new URL(dataSourceLocation.getUrl() + "?input=true"));
	                ((SchemaOverrideProvider)settings).setSchemaOverride(urlProvider);
	            }
            }
        }
    }
	
	/**
	 * Uses the schema lookup, which is separate from the data location lookup read by
	 * StreamLocationOverrideVisitor; returns null when neither key has an entry.
	 */
	private StreamLocation getLocationSchema(Namespace namespace, String stageLabel)
	{
		// first lookup namespace + stageLabel key since we may have nested dataflows
		StreamLocation dataSourceLocation = jobOptions.getLocationSchema(namespace + stageLabel);
		// if not found fall back to just stageLabel (top-level dataflow stage)
		if (dataSourceLocation == null) {
		    dataSourceLocation = jobOptions.getLocationSchema(stageLabel);
		}
		return dataSourceLocation;	
	}	

}
