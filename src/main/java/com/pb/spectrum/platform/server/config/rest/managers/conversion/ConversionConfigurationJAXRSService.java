/*
 * Exposes the conversion settings held by a ConversionConfigurationManager over REST under
 * /conversion. GET and PUT on /configuration copy every setting between the manager and a
 * ConversionConfiguration transfer object. /locale and /locale/descriptors report the current
 * locale and the available locale descriptors. The /formatted endpoints format fixed sample values
 * so a client can preview a pattern. The manager and ObjectMapper are injected through setters,
 * and start() must then run once so the mapper knows the mixin for ConversionConfiguration. Each
 * preview endpoint resolves its locale through convertToJavaLocale, then maps an
 * IllegalArgumentException to 400 and a ConversionConfigurationException to 500, logging both.
 */
package com.pb.spectrum.platform.server.config.rest.managers.conversion;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.Manager;
import com.g1.dcg.managers.type.ConversionManagerServiceImpl;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Locale;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationException;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.managers.conversion.marshal.ConversionConfigurationMixin;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Manager
@Path("/conversion")
public class ConversionConfigurationJAXRSService {

    private static final Logger log = LoggerFactory.getLogger(ConversionConfigurationJAXRSService.class);
    /**
     * Fallback locale parts that convertToJavaLocale uses when the request names no locale at all,
     * giving en_US.
     */
    private static String DEFAULT_LANGUAGE = "en";
    private static String DEFAULT_COUNTRY = "US";
    /**
     * Source and target of every endpoint; it must be injected before the first request, since no
     * method checks it for null.
     */
    private ConversionConfigurationManager conversionConfigurationManager;
    /**
     * Shared mapper, touched only by start() to register the mixin.
     */
    private ObjectMapper objectMapper;

    public void setConversionConfigurationManager(ConversionConfigurationManager conversionConfigurationManager) {
        this.conversionConfigurationManager = conversionConfigurationManager;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Makes the annotations declared on ConversionConfigurationMixin apply to
     * ConversionConfiguration when the shared mapper reads or writes it; Jackson only honours a
     * mixin registered before the mapper first handles the type.
     */
    public void start() {
        objectMapper.addMixIn(ConversionConfiguration.class, ConversionConfigurationMixin.class);
    }

    @Path("/locale")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Locale getLocale() {
        // The manager holds a java.util.Locale, whose language, country and variant are copied
        // into the API Locale this endpoint returns; for example en_US, with its empty variant,
        // becomes ("en", "US", "").
        java.util.Locale locale = conversionConfigurationManager.getLocale();
        return new Locale(locale.getLanguage(),
                          locale.getCountry(),
                          locale.getVariant());
    }


    @Path("/locale/descriptors")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<LocaleDescriptor> getLocaleDescriptors() {
        // Each core descriptor is wrapped in the REST LocaleDescriptor in the manager's iteration
        // order; an empty listing yields an empty collection.
        Collection<LocaleDescriptor> localeDescriptors = new ArrayList<>();
        for (com.pb.spectrum.platform.server.config.core.convert.LocaleDescriptor localeDescriptor : conversionConfigurationManager
                .listLocaleDescriptors()) {
            localeDescriptors.add(new LocaleDescriptor(localeDescriptor));
        }

        return localeDescriptors;
    }

    @Path("/configuration")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ConversionConfiguration getConversionConfiguration() {
        // Builds a fresh transfer object on each call, reading every setting from the manager; the
        // decimals and wholes patterns come from the manager's double and integer number patterns
        // under different names.
        ConversionConfiguration configuration = new ConversionConfiguration();
        configuration.setDefaultAction(conversionConfigurationManager.getDefaultAction());
        configuration.setDefaultStringValue(conversionConfigurationManager.getDefaultStringValue());
        configuration.setDefaultIntegerValue(conversionConfigurationManager.getDefaultIntegerValue());
        configuration.setDefaultLongValue(conversionConfigurationManager.getDefaultLongValue());
        configuration.setDefaultFloatValue(conversionConfigurationManager.getDefaultFloatValue());
        configuration.setDefaultDoubleValue(conversionConfigurationManager.getDefaultDoubleValue());
        configuration.setDefaultBigDecimalValue(conversionConfigurationManager.getDefaultBigDecimalValue());
        configuration.setDefaultBooleanValue(conversionConfigurationManager.getDefaultBooleanValue());
        configuration.setDefaultDateTimeValue(conversionConfigurationManager.getDefaultDateTimeValue());
        configuration.setDefaultDateValue(conversionConfigurationManager.getDefaultDateValue());
        configuration.setDefaultTimeValue(conversionConfigurationManager.getDefaultTimeValue());
        configuration.setDecimalsPattern(conversionConfigurationManager.getDoubleNumberPattern());
        configuration.setWholesPattern(conversionConfigurationManager.getIntegerNumberPattern());
        configuration.setDateTimePattern(conversionConfigurationManager.getDateTimePattern());
        configuration.setDatePattern(conversionConfigurationManager.getDatePattern());
        configuration.setTimePattern(conversionConfigurationManager.getTimePattern());
        configuration.setLocale(conversionConfigurationManager.getLocale());
        configuration.setNullActionBoolean(conversionConfigurationManager.getNullActionBoolean());
        configuration.setNullActionDates(conversionConfigurationManager.getNullActionDates());
        configuration.setNullActionNumeric(conversionConfigurationManager.getNullActionNumeric());
        configuration.setNullActionString(conversionConfigurationManager.getNullActionString());
        return configuration;
    }

    @PUT
    @Path("/configuration")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setConversionConfiguration(ConversionConfiguration conversionConfiguration) {
        // Writes every field of the body back to the manager, mirroring
        // getConversionConfiguration, so a field absent from the JSON is passed on as whatever the
        // deserialized object holds for it rather than being skipped.
        conversionConfigurationManager.setDefaultAction(conversionConfiguration.getDefaultAction());
        conversionConfigurationManager.setDefaultStringValue(conversionConfiguration.getDefaultStringValue());
        conversionConfigurationManager.setDefaultIntegerValue(conversionConfiguration.getDefaultIntegerValue());
        conversionConfigurationManager.setDefaultLongValue(conversionConfiguration.getDefaultLongValue());
        conversionConfigurationManager.setDefaultFloatValue(conversionConfiguration.getDefaultFloatValue());
        conversionConfigurationManager.setDefaultDoubleValue(conversionConfiguration.getDefaultDoubleValue());
        conversionConfigurationManager.setDefaultBigDecimalValue(conversionConfiguration.getDefaultBigDecimalValue());
        conversionConfigurationManager.setDefaultBooleanValue(conversionConfiguration.getDefaultBooleanValue());
        conversionConfigurationManager.setDefaultDateTimeValue(conversionConfiguration.getDefaultDateTimeValue());
        conversionConfigurationManager.setDefaultDateValue(conversionConfiguration.getDefaultDateValue());
        conversionConfigurationManager.setDefaultTimeValue(conversionConfiguration.getDefaultTimeValue());
        conversionConfigurationManager.setDoubleNumberPattern(conversionConfiguration.getDecimalsPattern());
        conversionConfigurationManager.setIntegerNumberPattern(conversionConfiguration.getWholesPattern());
        conversionConfigurationManager.setDateTimePattern(conversionConfiguration.getDateTimePattern());
        conversionConfigurationManager.setDatePattern(conversionConfiguration.getDatePattern());
        conversionConfigurationManager.setTimePattern(conversionConfiguration.getTimePattern());
        conversionConfigurationManager.setLocale(conversionConfiguration.getLocale());
        conversionConfigurationManager.setNullActionString(conversionConfiguration.getNullActionString());
        conversionConfigurationManager.setNullActionNumeric(conversionConfiguration.getNullActionNumeric());
        conversionConfigurationManager.setNullActionDates(conversionConfiguration.getNullActionDates());
        conversionConfigurationManager.setNullActionBoolean(conversionConfiguration.getNullActionBoolean());
        // Answers 200 with an empty body once all setters have returned.
        return Response.ok().build();
    }

    @Path("/formatted/date")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getFormattedDate(@QueryParam("") Locale locale,
                                   @QueryParam("pattern") String pattern) {
        // The locale is bound from the query string; convertToJavaLocale may itself throw a 400
        // WebApplicationException, which neither catch clause below intercepts.
        try {
            java.util.Locale loc = convertToJavaLocale(locale);
            // Formats a Date built from ConversionManagerServiceImpl.DEFAULT_DATE_VALUE with the
            // requested pattern and locale, so the client sees how the pattern renders a fixed
            // sample.
            return (String) conversionConfigurationManager.convert(new Date(ConversionManagerServiceImpl.DEFAULT_DATE_VALUE), String.class, loc,
                    pattern);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the conversion is treated as a bad pattern and
            // answered with 400 and a fixed plain-text message.
            log.error("Error get Formatted Date", e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Illegal pattern specified.").
                    type(MediaType.TEXT_PLAIN).build());
        } catch (ConversionConfigurationException e) {
            // Failures reported by the manager answer 500, carrying the exception's localized
            // message as plain text.
            log.error("Error get Formatted Date", e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).
                    type(MediaType.TEXT_PLAIN).build());
        }
    }

    @Path("/formatted/time")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getFormattedTime(@QueryParam("") Locale locale,
                                   @QueryParam("pattern") String pattern) {
        try {
            java.util.Locale loc = convertToJavaLocale(locale);
            // Same flow as getFormattedDate, but the sample is a Time built from the same default
            // value.
            return (String) conversionConfigurationManager.convert(new Time(ConversionManagerServiceImpl.DEFAULT_DATE_VALUE), String.class, loc,
                    pattern);
        } catch (IllegalArgumentException e) {
            log.error("Error get Formatted Time", e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Illegal pattern specified.").
                    type(MediaType.TEXT_PLAIN).build());
        } catch (ConversionConfigurationException e) {
            log.error("Error get Formatted Time", e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).
                    type(MediaType.TEXT_PLAIN).build());
        }
    }

    @Path("/formatted/datetime")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getFormattedDateTime(@QueryParam("") Locale locale,
                                       @QueryParam("pattern") String pattern) {
        try {
            java.util.Locale loc = convertToJavaLocale(locale);
            // The sample is a DateTime from the same default value, so the date, time and
            // date-time previews all start from one value.
            return (String) conversionConfigurationManager.convert(new DateTime(ConversionManagerServiceImpl.DEFAULT_DATE_VALUE), String.class, loc,
                    pattern);
        } catch (IllegalArgumentException e) {
            log.error("Error get Formatted Date Time", e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Illegal pattern specified.").
                    type(MediaType.TEXT_PLAIN).build());
        } catch (ConversionConfigurationException e) {
            log.error("Error get Formatted Date Time", e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).
                    type(MediaType.TEXT_PLAIN).build());
        }
    }

    @Path("/formatted/whole")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getFormattedWhole(@QueryParam("") Locale locale,
                                    @QueryParam("pattern") String pattern) {
        try {
            java.util.Locale loc = convertToJavaLocale(locale);
            // The preview formats both signs so the pattern's handling of negatives can be
            // checked; the result takes the form "<positive> ; <negative>".
            StringBuilder sb = new StringBuilder();
            // Fixed sample passed as a Long, with the negated value formatted next.
            String positiveConversion = (String) conversionConfigurationManager.convert(123456789L, String.class, loc,
                    pattern);
            sb.append(positiveConversion);
            String negativeConversion = (String) conversionConfigurationManager.convert(-123456789L, String.class, loc,
                    pattern);
            sb.append(" ; ");
            sb.append(negativeConversion);
            return sb.toString();
        } catch (IllegalArgumentException e) {
            log.error("Error get Formatted Whole", e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Illegal pattern specified.").
                    type(MediaType.TEXT_PLAIN).build());
        } catch (ConversionConfigurationException e) {
            log.error("Error get Formatted Whole", e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).
                    type(MediaType.TEXT_PLAIN).build());
        }
    }

    @Path("/formatted/decimal")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getFormattedDecimal(@QueryParam("") Locale locale,
                                      @QueryParam("pattern") String pattern) {
        try {
            java.util.Locale loc = convertToJavaLocale(locale);
            StringBuilder sb = new StringBuilder();
            // Fixed sample passed as a double with six fraction digits, so the preview shows how
            // many of them the pattern keeps.
            String positiveConversion = (String) conversionConfigurationManager.convert(123456789.123456, String.class,
                    loc, pattern);
            sb.append(positiveConversion);
            String negativeConversion = (String) conversionConfigurationManager.convert(-123456789.123456, String.class,
                    loc, pattern);
            sb.append(" ; ");
            sb.append(negativeConversion);
            return sb.toString();
        } catch (IllegalArgumentException e) {
            log.error("Error get Formatted Decimal", e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Illegal pattern specified.").
                    type(MediaType.TEXT_PLAIN).build());
        } catch (ConversionConfigurationException e) {
            log.error("Error get Formatted Decimal", e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).
                    type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Resolves the request locale. A null locale, or one with all three parts null, falls back to
     * en_US; all three present builds that locale; any other mix is rejected with 400. For
     * example, language "fr" with country and variant null fails, while "fr", "FR", "" gives
     * fr_FR.
     */
    private java.util.Locale convertToJavaLocale(Locale locale) {
        java.util.Locale javaLocale;
        if (locale != null && (locale.getLanguage() != null || locale.getCountry() != null || locale.getVariant() != null)) {
            if (locale.getLanguage() != null && locale.getCountry() != null && locale.getVariant() != null) {
                javaLocale = new java.util.Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant());
            } else {
                // Thrown as a WebApplicationException, so the callers' catch clauses for
                // IllegalArgumentException and ConversionConfigurationException let it pass
                // through unchanged.
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
                        entity("Language, country and variant must be specified in query string.").
                        type(MediaType.TEXT_PLAIN).build());
            }
        } else {
            // The two-argument constructor leaves the variant empty.
            javaLocale = new java.util.Locale(DEFAULT_LANGUAGE, DEFAULT_COUNTRY);
        }
        return javaLocale;
    }
}
