/*
 * Holds the server's conversion settings in a single ConversionConfiguration and formats values as
 * strings for display. The failure action and locale go straight into that configuration; per-type
 * default values and patterns are options in its concurrent map under keys of the form
 * type_converter.<type>.<name>, which setters write or remove and getters read back. Null actions
 * live only in volatile fields of this object. convert uses the stored patterns when the caller
 * gives none, and listLocaleDescriptors builds the locale choices from the JDK's installed
 * locales.
 */
package com.pb.spectrum.platform.server.config.core.convert;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.platform.server.config.api.convert.ConversionConfigurationProvider;

/**
 * The conversion settings, kept in the one ConversionConfiguration the runtime reads (failure
 * action, locale, type_converter.TYPE.default.value and .pattern options); formats preview values.
 */
public class ConversionConfigurationManagerImpl implements ConversionConfigurationManager, ConversionConfigurationProvider {

    /**
     * Start of every option key: with type double and name pattern the key is
     * type_converter.double.pattern.
     */
    private static final String PREFIX = "type_converter.";

    /**
     * Starts as FailDataflow with the JVM default locale; the options map is a ConcurrentHashMap,
     * which rejects null keys and values, and registerOption and setOption are written around
     * that.
     */
    private final ConversionConfiguration configuration = new ConversionConfiguration(
            FailedTransformationAction.FailDataflow, Locale.getDefault(), new ConcurrentHashMap<String, Serializable>());
    /**
     * Null actions are kept here rather than among the options; they start null, are stored
     * exactly as given with no check or default, and are volatile so a value set on one thread is
     * seen on others without locking.
     */
    private volatile String nullActionString;
    private volatile String nullActionBoolean;
    private volatile String nullActionNumeric;
    private volatile String nullActionDates;

    /**
     * Returns the field itself, not a copy, so every setter below changes what holders of this
     * configuration see.
     */
    public ConversionConfiguration getConversionConfiguration() {
        return configuration;
    }

    /**
     * Only fills keys that are still missing, so a later registration of the same key is ignored
     * while the setters below overwrite freely; the null check matters because the concurrent map
     * throws on a null key or value.
     */
    public void registerOption(String key, Serializable value) {
        if (key != null && value != null) {
            configuration.getOptions().putIfAbsent(key, value);
        }
    }

    /**
     * Refuses any target but String, then picks a formatter by the value's runtime type, trying
     * the date types before numbers and falling back to toString, so a Boolean gives true; a null
     * locale uses the configured one.
     */
    public Object convert(Object value, Class<?> targetType, Locale locale, String pattern) throws ConversionConfigurationException {
        if (value == null || targetType.isInstance(value)) {
            return value;
        }
        if (targetType != String.class) {
            throw new ConversionConfigurationException("Cannot convert " + value.getClass().getName() + " to " + targetType.getName());
        }
        Locale loc = locale != null ? locale : getLocale();
        // Dates and date-times are formatted from their epoch milliseconds in the server's default
        // time zone.
        if (value instanceof Date) {
            return dateFormat(pattern, getDatePattern(), "yyyy-MM-dd", loc, TimeZone.getDefault())
                    .format(new java.util.Date(((Date) value).getTimeInMilliSeconds()));
        }
        // Formatted in UTC so the count maps to the same clock reading on every server: 3600000
        // gives 01:00:00, whereas the default zone at UTC+2 would show 03:00:00.
        if (value instanceof Time) {
            // a Time is a count of milliseconds since midnight
            return dateFormat(pattern, getTimePattern(), "HH:mm:ss", loc, TimeZone.getTimeZone("UTC"))
                    .format(new java.util.Date(((Time) value).getMillisOfDay()));
        }
        if (value instanceof DateTime) {
            return dateFormat(pattern, getDateTimePattern(), "yyyy-MM-dd HH:mm:ss", loc, TimeZone.getDefault())
                    .format(new java.util.Date(((DateTime) value).getTimeInMilliSeconds()));
        }
        // Whole-number types, BigInteger included, use the integer pattern; with no pattern set
        // anywhere and locale en-US, 1234 becomes 1,234.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
                || value instanceof BigInteger) {
            return numberFormat(pattern, getIntegerNumberPattern(), NumberFormat.getIntegerInstance(loc), loc).format(value);
        }
        // Every other Number, such as Double, Float or BigDecimal, uses the decimal pattern:
        // pattern 0.00 turns 1234.567 into 1234.57, and with no pattern the en-US number instance
        // gives 1,234.567.
        if (value instanceof Number) {
            return numberFormat(pattern, getDoubleNumberPattern(), NumberFormat.getNumberInstance(loc), loc).format(value);
        }
        return value.toString();
    }

    /**
     * Chooses the caller's pattern, else the stored one, else the fixed fallback; a fresh
     * SimpleDateFormat per call means no formatter is shared between threads, and an illegal
     * pattern throws IllegalArgumentException from the constructor.
     */
    private static DateFormat dateFormat(String pattern, String systemPattern, String fallback, Locale locale, TimeZone zone) {
        String p = !isEmpty(pattern) ? pattern : !isEmpty(systemPattern) ? systemPattern : fallback;
        SimpleDateFormat format = new SimpleDateFormat(p, locale);
        format.setTimeZone(zone);
        return format;
    }

    /**
     * Unlike dates there is no fixed fallback pattern: with no pattern at all the locale's own
     * NumberFormat is used, and a chosen pattern gets that locale's symbols, so #,##0.00 in de-DE
     * writes 1234.567 as 1.234,57.
     */
    private static NumberFormat numberFormat(String pattern, String systemPattern, NumberFormat fallback, Locale locale) {
        String p = !isEmpty(pattern) ? pattern : systemPattern;
        return isEmpty(p) ? fallback : new DecimalFormat(p, DecimalFormatSymbols.getInstance(locale));
    }

    /**
     * Null and empty both count as unset, for patterns passed to convert and for values passed to
     * setters.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The installed locales that language, country and variant can name, by display name. */
    public Collection<LocaleDescriptor> listLocaleDescriptors() {
        List<LocaleDescriptor> descriptors = new ArrayList<LocaleDescriptor>();
        // The pattern for each of the four styles is collected; the LinkedHashSets drop repeats
        // while keeping the order from SHORT to FULL.
        int[] styles = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
        for (Locale locale : Locale.getAvailableLocales()) {
            // Skips the root locale, which has no language, and locales with a script, since a
            // descriptor records only language, country and variant and could not name them.
            if (locale.getLanguage().isEmpty() || !locale.getScript().isEmpty()) {
                continue;
            }
            LocaleDescriptor descriptor = new LocaleDescriptor();
            descriptor.setLanguage(locale.getLanguage());
            descriptor.setCountry(locale.getCountry());
            descriptor.setVariant(locale.getVariant());
            descriptor.setName(locale.getDisplayName(Locale.ENGLISH));
            Set<String> dateTimes = new LinkedHashSet<String>();
            Set<String> dates = new LinkedHashSet<String>();
            Set<String> times = new LinkedHashSet<String>();
            for (int style : styles) {
                addPattern(dateTimes, DateFormat.getDateTimeInstance(style, style, locale));
                addPattern(dates, DateFormat.getDateInstance(style, locale));
                addPattern(times, DateFormat.getTimeInstance(style, locale));
            }
            Set<String> numbers = new LinkedHashSet<String>();
            // The general number pattern comes first, then the integer one unless it is the same.
            addPattern(numbers, NumberFormat.getNumberInstance(locale));
            addPattern(numbers, NumberFormat.getIntegerInstance(locale));
            descriptor.setDateTimePatterns(new ArrayList<String>(dateTimes));
            descriptor.setDatePatterns(new ArrayList<String>(dates));
            descriptor.setTimePatterns(new ArrayList<String>(times));
            descriptor.setNumberPatterns(new ArrayList<String>(numbers));
            descriptors.add(descriptor);
        }
        // Sorted by the English display name, so the order does not depend on the server's default
        // locale.
        descriptors.sort(Comparator.comparing(LocaleDescriptor::getName));
        return descriptors;
    }

    /**
     * Records a pattern only for the JDK's pattern-based format classes; any other format returned
     * for a locale is skipped, leaving that list shorter.
     */
    private static void addPattern(Set<String> patterns, Object format) {
        if (format instanceof SimpleDateFormat) {
            patterns.add(((SimpleDateFormat) format).toPattern());
        } else if (format instanceof DecimalFormat) {
            patterns.add(((DecimalFormat) format).toPattern());
        }
    }

    public Locale getLocale() {
        return configuration.getLocale();
    }

    public void setLocale(Locale locale) {
        // A null locale resets to the JVM default rather than leaving none.
        configuration.setLocale(locale != null ? locale : Locale.getDefault());
    }

    public String getDefaultAction() {
        // Returns the enum constant's name, the same spelling setDefaultAction accepts.
        return configuration.getDefaultAction().name();
    }

    /** One of the FailedTransformationAction names; none means FailDataflow. */
    public void setDefaultAction(String value) {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
        // leaving the previous action in place.
        configuration.setDefaultAction(isEmpty(value) ? FailedTransformationAction.FailDataflow : FailedTransformationAction.valueOf(value));
    }

    private String option(String type, String name) {
        // Null when the key is unset.
        return (String) configuration.getOptions().get(PREFIX + type + "." + name);
    }

    /**
     * Writes one value under each listed type, or removes every such key when the value is null or
     * empty, since the concurrent map cannot hold null.
     */
    private void setOption(String value, String name, String... types) {
        Map<String, Serializable> options = configuration.getOptions();
        for (String type : types) {
            if (isEmpty(value)) {
                options.remove(PREFIX + type + "." + name);
            } else {
                options.put(PREFIX + type + "." + name, value);
            }
        }
    }

    public String getDefaultStringValue() {
        return option("string", "default.value");
    }

    public void setDefaultStringValue(String value) {
        setOption(value, "default.value", "string");
    }

    public String getDefaultIntegerValue() {
        return option("integer", "default.value");
    }

    public void setDefaultIntegerValue(String value) {
        setOption(value, "default.value", "integer");
    }

    public String getDefaultLongValue() {
        return option("long", "default.value");
    }

    public void setDefaultLongValue(String value) {
        setOption(value, "default.value", "long");
    }

    public String getDefaultFloatValue() {
        return option("float", "default.value");
    }

    public void setDefaultFloatValue(String value) {
        setOption(value, "default.value", "float");
    }

    public String getDefaultDoubleValue() {
        return option("double", "default.value");
    }

    public void setDefaultDoubleValue(String value) {
        setOption(value, "default.value", "double");
    }

    public String getDefaultBigDecimalValue() {
        return option("bigdecimal", "default.value");
    }

    public void setDefaultBigDecimalValue(String value) {
        setOption(value, "default.value", "bigdecimal");
    }

    public String getDefaultBooleanValue() {
        return option("boolean", "default.value");
    }

    public void setDefaultBooleanValue(String value) {
        setOption(value, "default.value", "boolean");
    }

    public String getDefaultDateTimeValue() {
        return option("datetime", "default.value");
    }

    public void setDefaultDateTimeValue(String value) {
        setOption(value, "default.value", "datetime");
    }

    public String getDefaultDateValue() {
        return option("date", "default.value");
    }

    public void setDefaultDateValue(String value) {
        setOption(value, "default.value", "date");
    }

    public String getDefaultTimeValue() {
        return option("time", "default.value");
    }

    public void setDefaultTimeValue(String value) {
        setOption(value, "default.value", "time");
    }

    /**
     * Reads only the double key; setDoubleNumberPattern writes the same value under float and
     * bigdecimal too.
     */
    public String getDoubleNumberPattern() {
        return option("double", "pattern");
    }

    /** The pattern of every decimal type (double, float, bigdecimal). */
    public void setDoubleNumberPattern(String value) {
        setOption(value, "pattern", "double", "float", "bigdecimal");
    }

    /**
     * Reads only the integer key, which setIntegerNumberPattern writes together with the long key.
     */
    public String getIntegerNumberPattern() {
        return option("integer", "pattern");
    }

    /** The pattern of every whole-number type (integer, long). */
    public void setIntegerNumberPattern(String value) {
        setOption(value, "pattern", "integer", "long");
    }

    public String getDateTimePattern() {
        return option("datetime", "pattern");
    }

    public void setDateTimePattern(String value) {
        setOption(value, "pattern", "datetime");
    }

    public String getDatePattern() {
        return option("date", "pattern");
    }

    public void setDatePattern(String value) {
        setOption(value, "pattern", "date");
    }

    public String getTimePattern() {
        return option("time", "pattern");
    }

    public void setTimePattern(String value) {
        setOption(value, "pattern", "time");
    }

    public String getNullActionString() {
        return nullActionString;
    }

    public void setNullActionString(String value) {
        nullActionString = value;
    }

    public String getNullActionBoolean() {
        return nullActionBoolean;
    }

    public void setNullActionBoolean(String value) {
        nullActionBoolean = value;
    }

    public String getNullActionNumeric() {
        return nullActionNumeric;
    }

    public void setNullActionNumeric(String value) {
        nullActionNumeric = value;
    }

    public String getNullActionDates() {
        return nullActionDates;
    }

    public void setNullActionDates(String value) {
        nullActionDates = value;
    }
}
