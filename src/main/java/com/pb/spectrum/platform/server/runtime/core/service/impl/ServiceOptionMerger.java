/*
 * Merges the attributes that a stage supplies for a service into the registration state already
 * held for it. Only keys that are already present are overwritten, and only with values that an
 * allowed Option of the same name accepts. The result then tells whether the two attribute sets
 * still differ.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceOptionMerger
{
	public ServiceOptionMerger()
	{
	}
	
	/**
	 * Takes the <tt>fromService</tt> and merges the configuration information
	 * into the <tt>intoService</tt> which represents existing registration state
	 * information.
	 * <p/>
	 * Valid option values in <tt>intoService</tt> will be overwritten by values
	 * provided in <tt>fromService</tt>.
	 * @param options list of allowed options
	 * @param intoService existing registration configuration information.
	 * @param fromService configuration from the stage
	 * @return true if the registration state has changed.  false otherwise
	 */
	public boolean merge(List<Option> options, ServiceConfiguration intoService, ServiceConfiguration fromService)
	{
		// With nothing to merge from, intoService is left untouched and the method reports a
		// change.
		if(fromService == null) return true;

		// The server id is always copied, even when the options list is null.
		intoService.setServerId(fromService.getServerId());
		// Without an options list no attribute is merged, and the result is false even if the
		// server id was just changed.
		if(options == null) return false;

		// We are going to be merging the configuration provided with the service from the stage
		// with options already set in the config server.
		// - Any options set in both 'from' and 'into' + option list will be overwritten by 'from'
		
		// Put the fromService attributes into a temporary map so that we can safely modify 
		// this temporary map versus the original fromService attribute map.
		Map<String,String> fromAttributes = new HashMap<String,String>(fromService.getAttributes());
		Map<String,String> intoAttributes = intoService.getAttributes();
		
		// replace values in 'intoAttributes' where the corresponding key is in 'fromAttributes'
		for(String key : fromAttributes.keySet())
		{
			// Keys that exist only in fromService are never added, so a stage cannot introduce new
			// attributes here.
			if(intoAttributes.containsKey(key))
			{
				String fromVal = fromAttributes.get(key);
				// Make sure the key is valid in options
				for(Option opt : options)
				{
					// The first option that matches the name and accepts the value wins; if none
					// accepts it, the existing value is kept.
					if(opt.getName().equals(key) && opt.isValidValue(fromVal))
					{
						intoAttributes.put(key, fromVal);
						break;
					}
				}
			}
		}
		
		// Check for change in key set or values set.
		boolean keysChanged = !intoAttributes.keySet().equals(fromAttributes.keySet());
		// Compares whole key sets, then whole value collections, not key by key. For example, into
		// {mode=A, size=5} and from {mode=B, size=5} with B valid become {B, 5} after the merge,
		// the keys match and every from value is present, so the result is false; if B were
		// invalid, A would remain, 'B' would be missing, and the result would be true.
		boolean valuesChanged = keysChanged ? keysChanged : !intoAttributes.values().containsAll(fromAttributes.values());
		
		return valuesChanged;
	}
}
