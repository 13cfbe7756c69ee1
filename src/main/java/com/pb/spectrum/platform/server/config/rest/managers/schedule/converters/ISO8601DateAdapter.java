/*
 * Converts Dates to and from ISO 8601 text for JAXB, passing null through unchanged in both
 * directions.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.converters;

import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converts dates using ISO 8601 date format.
 */
public final class ISO8601DateAdapter extends XmlAdapter<String, Date>
{
    /**
     * One formatter instance serves both marshal and unmarshal.
     */
    ISO8601DateFormat df = new ISO8601DateFormat();
    
    @Override
    public String marshal(Date d)
        throws Exception
    {
        if (d == null)
            return null;
        return df.format(d);
    }

    @Override
    public Date unmarshal(String d)
        throws Exception
    {
        if (d == null)
            return null;
        // Malformed text makes parse throw ParseException, which propagates to the JAXB caller.
        return df.parse(d);
    }

}
