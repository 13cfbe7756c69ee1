/*
 * Splits a URL's query on '&' and each pair at its first '=', then URL-decodes both sides as
 * UTF-8.
 */
package com.g1.cdq.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** URL helpers. */
public final class URLUtil {

	private URLUtil() {
	}

	/** The decoded name/value pairs of the URL's query; a name without '=' maps to "". */
	public static Map<String, String> getQueryParams(URL url) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = url.getQuery();
		if (query == null || query.length() == 0) {
			return params;
		}
		// For "a=1&&b&a=x=y", the empty pair is skipped, b maps to "", and the later a replaces
		// the first but keeps its first position: {a="x=y", b=""}.
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(name), decode(value));
		}
		return params;
	}

	private static String decode(String s) {
		try {
			// URLDecoder also turns '+' into a space.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
