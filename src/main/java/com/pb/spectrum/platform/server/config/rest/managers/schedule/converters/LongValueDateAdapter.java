package com.pb.spectrum.platform.server.config.rest.managers.schedule.converters;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang.StringUtils;

/**
 * Converts dates to string values and back of long values.
 */
public final class LongValueDateAdapter extends XmlAdapter<String, Date>
{
    @Override
    public String marshal(Date d)
        throws Exception
    {
        if (d == null)
            return null;
        return String.valueOf(d.getTime());
    }

    @Override
    public Date unmarshal(String d)
        throws Exception
    {
        // isNumeric treats the empty string as numeric, so it is excluded explicitly
        if (StringUtils.isNotEmpty(d) && StringUtils.isNumeric(d))
            return new Date(Long.valueOf(d));
        else
            return null;
    }
}
