/*
 * Rewrites stage URLs that use the esclient protocol so each one refers to a fresh random id. It
 * then registers a FileResource on the dataflow that links that id to the URL's original path and
 * to its append and input flags. visit reads every URL provider from the stage settings and
 * handles each in turn; URLs with another protocol, or with none, are left unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.URLProviderSettingsParser;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientStreamConsumerVisitor implements StageContextVisitor {

	private static final Log log = LogFactory.getLog(ClientStreamConsumerVisitor.class);
	
	private static final String CLIENT_PROTOCOL = "esclient";
	private static final String PARAM_APPEND = "append";
	private static final String PARAM_INPUT = "input";
	
	@Override
	public void visit(ServerStageContext context) throws Exception {
		Settings settings = context.getSettings();
		URLProviderSettingsParser urlParser = new URLProviderSettingsParser(settings);
		for(URLProvider urlProvider : urlParser.getURLProviders()) {
			addFileResource(context, urlProvider);
		}	
	}
	
	private void addFileResource(ServerStageContext context, URLProvider urlProvider) throws MalformedURLException {
		URL url = urlProvider.getUrl();
		// Null URLs and URLs with any other protocol are skipped.
		if(url != null && CLIENT_PROTOCOL.equals(url.getProtocol())) {
			Map<String, String> params = parseQueryString(url.getQuery());
			
			// Missing or non-true values parse as false, so a query of input=true gives input true
			// and append false.
			boolean append = Boolean.parseBoolean(params.get(PARAM_APPEND));
			boolean input = Boolean.parseBoolean(params.get(PARAM_INPUT));
			
			// A new id is made for every URL, so two providers with the same path still get
			// separate resources.
			String esid = UUID.randomUUID().toString();
			
			// replace url with one that uses esid
			urlProvider.setUrl(new URL(CLIENT_PROTOCOL+":"+esid));
			
			// Uses the path of the original url object; the provider itself now holds only the
			// id-based URL.
			FileResource resource = new FileResource(esid, url.getPath(), input, append);
			if(log.isDebugEnabled()) {
				log.debug("FileResource: "+resource);
			}
			
			context.getDataflow().addFileResource(resource);			
		}
	}

	/**
	 * Simple query string parser.
	 */
	private Map<String, String> parseQueryString(String qs) {
		// A URL without a query gives an empty map, so both flags end up false.
		if(qs == null) {
			return Collections.emptyMap();
		}
		
		Map<String, String> params = new HashMap<String, String>();
		// Splits on & and then on =, with no decoding. A later duplicate key overwrites an earlier
		// one, so a=1&a=2 yields 2.
		String[] assignments = qs.split("&");
		for(String assignment : assignments) {
			String[] kv = assignment.split("=");
			params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		
		return params;
	}

}
