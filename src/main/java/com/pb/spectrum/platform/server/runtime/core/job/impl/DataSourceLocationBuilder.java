/*
 * Turns a location string into a StreamLocation. It parses the string as a URL first and falls
 * back to URI parsing, which supplies a protocol when none usable is given.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.pb.spectrum.platform.server.runtime.api.job.StreamLocation;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class DataSourceLocationBuilder
{
	private static final String DEFAULT_PROTOCOL = "esclient";

	/**
	 * Creates a new instance of {@link StreamLocation} for the given location string.
	 * 
	 * @param location
	 *            The location string representing the {@link StreamLocation}
	 *            to create as URL or URI (i.e., could use "esclient://")
	 * @return The newly created instance of the {@link StreamLocation} object.
	 */
	public static StreamLocation createLocation(String location)
	{
		
		StreamLocation loc = new StreamLocation();
		URL url = null;

		try
		{
			url = new URL(location);
		}
		catch (MalformedURLException e)
		{
			//try again as a URI
			try
			{
				URI uri = new URI(location);
				try
				{
					String scheme = uri.getScheme();
					// A missing scheme, as in "data/in.csv", or a one-letter scheme such as the
					// drive letter in "C:/data/in.csv", is replaced by esclient. Only the URI path
					// is kept, so host, query and fragment are dropped.
					if (scheme == null || scheme.length() == 1)
						url = new URL(DEFAULT_PROTOCOL, null, uri.getPath());
					else
						url = new URL(scheme, null, uri.getPath());
				}
				catch (MalformedURLException e1)
				{
					// The URL constructor throws MalformedURLException when no handler is known
					// for the protocol. That failure and an unparsable URI both surface as
					// IllegalArgumentException.
					throw new IllegalArgumentException(e1);
				}
			}
			catch (URISyntaxException e1)
			{
				throw new IllegalArgumentException(e1);
			}
		}

		loc.setUrl(url.toString());
		return loc;
	}
}
