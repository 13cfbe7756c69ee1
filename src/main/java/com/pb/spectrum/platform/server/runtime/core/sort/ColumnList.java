/*
 * A list of strings that rejects duplicates: add returns false and leaves the list unchanged when
 * an equal string is already present.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import java.util.ArrayList;

/**
 * Simple implementation so we can use the ColumnCodes
 */
public class ColumnList extends ArrayList<String>
{
	/* (non-Javadoc)
	 * @see java.util.ArrayList#add(java.lang.Object)
	 */
	@Override
	public boolean add(String e)
	{
		if (this.contains(e))
		{
			return false;
		}
		
		return super.add(e);
	}
}
