/*
 * Replaces the data URL of a stream stage when the job options hold a location override for it.
 * The override is looked up first under the namespace plus the stage label, then under the stage
 * label alone. Only settings that provide a URL are changed, and the old URL's query string is
 * carried over to the new one.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.StreamLocation;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamStageVisitor;

import java.net.MalformedURLException;
import java.net.URL;

public class StreamLocationOverrideVisitor implements StreamStageVisitor {
	
	private JobOptions jobOptions;
	
	public StreamLocationOverrideVisitor(JobOptions jobOptions) {
		this.jobOptions = jobOptions;
	}

	@Override
	public void visit(ServerStageContext context) throws MalformedURLException {
		
		if (jobOptions == null)
			return;
				
		// check for override
		String stageLabel = context.get("StageLabel");
		StreamLocation dataSourceLocation = getStreamLocation(context.getNamespace(), stageLabel);

		// if override exists then apply to URL (replace)
		if (dataSourceLocation == null)
		{
			return;
		}
		Settings settings = context.getSettings();
		if (settings instanceof URLProvider) 
		{
			// replace URL but maintain query string parameters
			URLProvider urlProvider = (URLProvider) settings;
			URL existingURL = urlProvider.getUrl();	

			String queryString = existingURL.getQuery();
			String newURL = dataSourceLocation.getUrl();
			// Example: an existing file:/in/a.csv?enc=UTF-8 with override file:/out/b.csv gives
			// file:/out/b.csv?enc=UTF-8; if the override already has a query, as in
			// file:/out/b.csv?x=1, the result is file:/out/b.csv?x=1&enc=UTF-8.
			if (queryString != null && queryString.length() > 0)  // don't add if not there
			{
				// append the existing query string to the new URL
				String delimiter = newURL.contains("?") ? "&" : "?";
				newURL = newURL + delimiter + queryString;
			}
			// A malformed combined URL raises MalformedURLException out of visit before setUrl
			// runs, so the settings keep their old URL.
			urlProvider.setUrl(new URL(newURL));
		}
	}
	
	/**
	 * The first key is the namespace's string form joined directly to the label, so job option
	 * keys must be written in that same form; returns null when neither key has a location.
	 */
	private StreamLocation getStreamLocation(Namespace namespace, String stageLabel)
	{
		// first lookup namespace + stageLabel key since we may have nested dataflows
		StreamLocation dataSourceLocation = jobOptions.getLocation(namespace + stageLabel);
		// if not found fall back to just stageLabel (top-level dataflow stage)
		if (dataSourceLocation == null)
		{
			dataSourceLocation = jobOptions.getLocation(stageLabel);
		}
		return dataSourceLocation;	
	}	
}
