/*
 * Declares annotated private fields so Jackson reads and writes them as JSON properties despite
 * being private. Every field is a plain string except locale, which goes through the custom
 * LocaleJsonSerializer and LocaleJsonDeserializer pair instead of Jackson's default Locale
 * handling.
 */
package com.pb.spectrum.platform.server.config.rest.managers.conversion.marshal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Locale;

public class ConversionConfigurationMixin {
    @JsonProperty
    private String defaultAction;
    @JsonProperty
    private String defaultStringValue;
    @JsonProperty
    private String defaultIntegerValue;
    @JsonProperty
    private String defaultLongValue;
    @JsonProperty
    private String defaultFloatValue;
    @JsonProperty
    private String defaultDoubleValue;
    @JsonProperty
    private String defaultBigDecimalValue;
    @JsonProperty
    private String defaultBooleanValue;
    @JsonProperty
    private String defaultDateTimeValue;
    @JsonProperty
    private String defaultDateValue;
    @JsonProperty
    private String defaultTimeValue;
    @JsonProperty
    private String decimalsPattern;
    @JsonProperty
    private String wholesPattern;
    @JsonProperty
    private String dateTimePattern;
    @JsonProperty
    private String datePattern;
    @JsonProperty
    private String timePattern;
    /**
     * Both directions must stay paired: the serializer writes the API datetime Locale shape, and
     * the deserializer expects exactly that shape back.
     */
    @JsonSerialize(using = LocaleJsonSerializer.class)
    @JsonDeserialize(using = LocaleJsonDeserializer.class)
    private Locale locale;
}
