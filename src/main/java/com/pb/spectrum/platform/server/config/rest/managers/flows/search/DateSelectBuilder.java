/*
 * Turns a date operator name and the 'from' and 'to' query parameters into a select over fieldName
 * of entityClass. Both build methods parse the two parameters through getDateTimeParam, map the
 * operation name to a DateOperator, then AND the caller's clause with the range from createClause.
 * A badly formatted date surfaces as a SpectrumLocalizedException that carries the offending text.
 * A missing 'to' for between surfaces as a SpectrumWebApplicationException.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.config.rest.ParameterMapFactory;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.DateOperator;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.DateTimeParam;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.joda.time.DateTime;

public class DateSelectBuilder extends SelectBuilder
{
    private static final String VALUE = "value";

    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Property that the date clause compares against; it must be set before any build call.
     */
    private String fieldName;

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    @Override
    public Select buildSelect(String operation, MultivaluedMap<String, String> queryParams, Clause clause)  
      throws SpectrumLocalizedException
    {
        String fromParamValue = queryParams.getFirst("from");
        DateTimeParam fromDateTimeParam = null;
        // A missing 'from' leaves this param null, yet on, onOrAfter and onOrBefore all read
        // fromDateTime, so they need it.
        fromDateTimeParam = getDateTimeParam(fromParamValue, fromDateTimeParam);

        String toParamValue = queryParams.getFirst("to");
        DateTimeParam toDateTimeParam = null;
        toDateTimeParam = getDateTimeParam(toParamValue, toDateTimeParam);

        try {
            // valueOf needs the exact constant name; an unknown name throws
            // IllegalArgumentException before any clause is built.
            DateOperator dateOperator = DateOperator.valueOf(operation);
            return statementBuilder.select(entityClass).where(
              StatementBuilder.and(clause, createClause(dateOperator, fieldName, fromDateTimeParam, toDateTimeParam)));
        }
        catch (ParseException e) {
            // Here only createClause throws ParseException, for between without a 'to' date.
            throw new SpectrumWebApplicationException(e);
        }
    }

    @Override
    public AggregateSelect buildAggregateSelect(String operation, MultivaluedMap<String, String> queryParams,
                                                Clause clause)  
      throws SpectrumLocalizedException
    {
        String fromParamValue = queryParams.getFirst("from");
        DateTimeParam fromDateTimeParam = null;
        fromDateTimeParam = getDateTimeParam(fromParamValue, fromDateTimeParam);

        String toParamValue = queryParams.getFirst("to");
        DateTimeParam toDateTimeParam = null;
        toDateTimeParam = getDateTimeParam(toParamValue, toDateTimeParam);

        try {
            DateOperator dateOperator = DateOperator.valueOf(operation);
            return statementBuilder.selectAggregate(entityClass).where(StatementBuilder.and(clause, createClause(dateOperator, fieldName, fromDateTimeParam,
                                                                                                                toDateTimeParam)));
        }
        catch (ParseException e) {
            throw new SpectrumWebApplicationException(e);
        }
    }

    /**
     * Returns the second argument unchanged when the string is null, so passing null in gives null
     * back for an absent parameter.
     */
    private DateTimeParam getDateTimeParam(String fromParamValue, DateTimeParam fromDateTimeParam)  
      throws SpectrumLocalizedException
    {
        try {
            if (fromParamValue != null) {
                fromDateTimeParam = DateTimeParam.valueOf(fromParamValue);
            }
        }
        catch (ParseException e) {
            // The raw text goes in as the 'value' message parameter of the localized dateParse
            // error.
            Map<String, Object> messageParams = ParameterMapFactory.create(new ParameterMapFactory.Parameter(VALUE, fromParamValue));
            throw new SpectrumLocalizedException(e, "pb.server.error.dateParse", messageParams);
        }
        return fromDateTimeParam;
    }

    private Clause createClause(DateOperator operator, String name, DateTimeParam fromDateTime, DateTimeParam toDateTime) throws ParseException
    {

        switch (operator) {
            case on:
                // Covers the given date up to one second before the next day
                DateTime onDate = new DateTime(fromDateTime.getDate());
                Date fromDate = onDate.toDate();
                // Example: a 'from' at 00:00:00 gives the range 00:00:00 to 23:59:59 of the same
                // day, but a 'from' at 10:30:00 gives 10:30:00 to 10:29:59 of the next day,
                // because the start is not truncated to midnight.
                Date toDate = onDate.plusDays(1).minusSeconds(1).toDate();
                return StatementBuilder.between(name, fromDate, toDate);
            case onOrAfter:
                // onOrAfter and onOrBefore use only 'from' as an inclusive bound; any 'to' is
                // ignored.
                return StatementBuilder.gte(name, fromDateTime.getDate());
            case onOrBefore:
                return StatementBuilder.lte(name, fromDateTime.getDate());
            case between:
                if (toDateTime == null) {
                    // ParseException serves here as the signal for a missing bound; both build
                    // methods wrap it in SpectrumWebApplicationException.
                    throw new ParseException("Missing 'to' date for operation: " + operator, 0);
                }
                return StatementBuilder.between(name, fromDateTime.getDate(), toDateTime.getDate());
            default:
                // Reached only for a DateOperator constant other than the four handled above.
                throw new IllegalArgumentException("Invalid operation for date: " + operator);
        }
    }

}
