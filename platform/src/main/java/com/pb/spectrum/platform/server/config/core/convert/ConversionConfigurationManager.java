/*
 * Declares the conversion settings as string-valued get and set pairs, plus convert and the list
 * of offered locales. Each default-value and pattern pair reads and writes one setting per type;
 * the shown implementation stores these as type_converter options, where a null or empty string
 * clears the setting, and keeps the null actions apart from them. Callers can fetch
 * listLocaleDescriptors to offer locales and their usual patterns, then pass a chosen locale and
 * pattern to convert.
 */
package com.pb.spectrum.platform.server.config.core.convert;

import java.util.Collection;
import java.util.Locale;

/**
 * The server-wide type conversion settings: the value or action used when a conversion fails
 * or meets a null, the default patterns and locale; and conversion with a given locale and
 * pattern (an illegal pattern gives IllegalArgumentException).
 */
public interface ConversionConfigurationManager {

    /**
     * Returns the value itself when it is null or already of the target type; the shown
     * implementation otherwise produces only strings, and a null locale or pattern falls back to
     * the configured ones.
     */
    Object convert(Object value, Class<?> targetType, Locale locale, String pattern) throws ConversionConfigurationException;

    Collection<LocaleDescriptor> listLocaleDescriptors();

    Locale getLocale();

    void setLocale(Locale locale);

    String getDefaultAction();

    void setDefaultAction(String value);

    String getDefaultStringValue();

    void setDefaultStringValue(String value);

    String getDefaultIntegerValue();

    void setDefaultIntegerValue(String value);

    String getDefaultLongValue();

    void setDefaultLongValue(String value);

    String getDefaultFloatValue();

    void setDefaultFloatValue(String value);

    String getDefaultDoubleValue();

    void setDefaultDoubleValue(String value);

    String getDefaultBigDecimalValue();

    void setDefaultBigDecimalValue(String value);

    String getDefaultBooleanValue();

    void setDefaultBooleanValue(String value);

    String getDefaultDateTimeValue();

    void setDefaultDateTimeValue(String value);

    String getDefaultDateValue();

    void setDefaultDateValue(String value);

    String getDefaultTimeValue();

    void setDefaultTimeValue(String value);

    String getDoubleNumberPattern();

    void setDoubleNumberPattern(String value);

    String getIntegerNumberPattern();

    void setIntegerNumberPattern(String value);

    String getDateTimePattern();

    void setDateTimePattern(String value);

    String getDatePattern();

    void setDatePattern(String value);

    String getTimePattern();

    void setTimePattern(String value);

    String getNullActionString();

    void setNullActionString(String value);

    String getNullActionBoolean();

    void setNullActionBoolean(String value);

    String getNullActionNumeric();

    void setNullActionNumeric(String value);

    String getNullActionDates();

    void setNullActionDates(String value);
}
