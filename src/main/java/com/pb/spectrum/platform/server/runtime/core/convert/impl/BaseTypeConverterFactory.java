/*
 * Converters between the platform's base types: a string to and from every other base type, and
 * any number to any other number. A pattern, looked up under type_converter.<type>.pattern for the
 * target type and then for the type that is not a string, formats and parses numbers
 * (DecimalFormat) and dates and times (SimpleDateFormat) in the given locale; without one the
 * values' own text forms are used. A value that does not convert fails the dataflow, fails the
 * record (FailDataMapException) or takes the default value, as the failure action says.
 */
package com.pb.spectrum.platform.server.runtime.core.convert.impl;

import com.g1.dcg.stage.type.FailDataMapException;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Type converter factory of the base types
 */
public class BaseTypeConverterFactory implements TypeConverterFactory {

    private static final List<Class<?>> NUMBERS = Arrays.<Class<?>>asList(Integer.class, Long.class, Float.class,
            Double.class, BigDecimal.class);
    private static final List<Class<?>> OTHERS = Arrays.<Class<?>>asList(Boolean.class, Date.class, Time.class,
            DateTime.class);

    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException {
        return create(fromTypeClass, toTypeClass, FailedTransformationAction.FailDataflow, null, null, null);
    }

    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
            Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException {
        if (!canConvert(fromTypeClass, toTypeClass)) {
            throw new TypeConverterException("Unable to find type converter from type [" + fromTypeClass.getName()
                    + "] to [" + toTypeClass.getName() + "]");
        }
        Class<?> other = fromTypeClass == String.class ? toTypeClass : fromTypeClass;
        String pattern = null;
        if (options != null) {
            pattern = (String) options.get("type_converter." + key(toTypeClass) + ".pattern");
            if (pattern == null) {
                pattern = (String) options.get("type_converter." + key(other) + ".pattern");
            }
        }
        return new BaseTypeConverter(toTypeClass, action != null ? action : FailedTransformationAction.FailDataflow,
                locale != null ? locale : Locale.getDefault(), defaultValue, pattern);
    }

    @Override
    public boolean canConvert(Class fromClass, Class toClass) {
        boolean fromString = fromClass == String.class;
        boolean toString = toClass == String.class;
        return (fromString && (toString || isBase(toClass))) || (toString && isBase(fromClass))
                || (NUMBERS.contains(fromClass) && NUMBERS.contains(toClass));
    }

    private static boolean isBase(Class<?> typeClass) {
        return NUMBERS.contains(typeClass) || OTHERS.contains(typeClass);
    }

    /** The type name a class goes by in option keys: its simple name in lower case. */
    private static String key(Class<?> typeClass) {
        return typeClass.getSimpleName().toLowerCase();
    }

    /**
     * Holds no state that a conversion changes (formats are made for each value), so clones share
     * one instance.
     */
    private static class BaseTypeConverter implements TypeConverter {
        private final Class<?> toTypeClass;
        private final FailedTransformationAction action;
        private final Locale locale;
        private final String defaultValue;
        private final String pattern;

        BaseTypeConverter(Class<?> toTypeClass, FailedTransformationAction action, Locale locale, String defaultValue,
                String pattern) {
            this.toTypeClass = toTypeClass;
            this.action = action;
            this.locale = locale;
            this.defaultValue = defaultValue;
            this.pattern = pattern;
        }

        @Override
        public Serializable convert(Serializable value) throws TypeConverterException {
            try {
                return value instanceof String ? parse((String) value) : to(value);
            } catch (RuntimeException e) {
                String message = "Unable to convert [" + value + "] to " + toTypeClass.getSimpleName() + ": " + e.getMessage();
                if (action == FailedTransformationAction.FailRecord) {
                    throw new FailDataMapException(message, e);
                }
                if (action == FailedTransformationAction.UseDefaultValue) {
                    try {
                        return defaultValue == null ? null : parse(defaultValue);
                    } catch (RuntimeException d) {
                        throw new TypeConverterException("Unable to convert the default value [" + defaultValue + "] to "
                                + toTypeClass.getSimpleName() + ": " + d.getMessage(), d);
                    }
                }
                throw new TypeConverterException(message, e);
            }
        }

        /** A string to the target type; a blank string is no value unless the target is a string. */
        private Serializable parse(String text) {
            if (toTypeClass == String.class) {
                return text;
            }
            if (text.trim().isEmpty()) {
                return null;
            }
            if (toTypeClass == Boolean.class) {
                if (!text.trim().equalsIgnoreCase("true") && !text.trim().equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("not true or false");
                }
                return Boolean.valueOf(text.trim());
            }
            if (NUMBERS.contains(toTypeClass)) {
                if (pattern == null) {
                    return number(new BigDecimal(text.trim()));
                }
                DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
                format.setParseBigDecimal(true);
                ParsePosition position = new ParsePosition(0);
                Number parsed = format.parse(text.trim(), position);
                if (parsed == null || position.getIndex() < text.trim().length()) {
                    throw new IllegalArgumentException("does not match the pattern " + pattern);
                }
                return number(parsed);
            }
            if (pattern == null) {
                return toTypeClass == Date.class ? Date.valueOf(text)
                        : toTypeClass == Time.class ? Time.valueOf(text) : DateTime.valueOf(text);
            }
            ParsePosition position = new ParsePosition(0);
            java.util.Date parsed = dateFormat(toTypeClass == Time.class).parse(text.trim(), position);
            if (parsed == null || position.getIndex() < text.trim().length()) {
                throw new IllegalArgumentException("does not match the pattern " + pattern);
            }
            return toTypeClass == Date.class ? new Date(parsed.getTime())
                    : toTypeClass == Time.class ? new Time(parsed.getTime()) : new DateTime(parsed.getTime());
        }

        /** A value that is not a string: a number to another number, any base value to a string. */
        private Serializable to(Serializable value) {
            if (value == null) {
                return null;
            }
            if (toTypeClass != String.class) {
                return number(new BigDecimal(value.toString()));
            }
            if (pattern == null) {
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            }
            if (value instanceof Number) {
                return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(value);
            }
            long millis = value instanceof Date ? ((Date) value).getTimeInMilliSeconds()
                    : value instanceof Time ? ((Time) value).getMillisOfDay()
                    : value instanceof DateTime ? ((DateTime) value).getTimeInMilliSeconds() : Long.MIN_VALUE;
            return millis == Long.MIN_VALUE ? value.toString() : dateFormat(value instanceof Time).format(new java.util.Date(millis));
        }

        /** The number in the target class; an integer target takes whole numbers in its range only. */
        private Serializable number(Number value) {
            BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            if (toTypeClass == Integer.class) {
                return decimal.intValueExact();
            }
            if (toTypeClass == Long.class) {
                return decimal.longValueExact();
            }
            if (toTypeClass == Double.class) {
                return decimal.doubleValue();
            }
            if (toTypeClass == Float.class) {
                return decimal.floatValue();
            }
            return decimal;
        }

        /** A time of day counts from midnight UTC; dates and date-times are in the server's zone. */
        private SimpleDateFormat dateFormat(boolean timeOfDay) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
            format.setLenient(false);
            if (timeOfDay) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            return format;
        }

        @Override
        public Object clone() {
            return this;
        }
    }
}
