/*
 * Holds a set of value-conversion settings as a JAXB-mapped bean: a default action, per-type
 * default values, number and date patterns, per-family null actions and a locale. Every setting
 * except the locale is a plain String stored exactly as given, with no parsing or validation, and
 * null is allowed everywhere. The locale goes through LocaleXmlAdapter, declared on its getter.
 * equals and hashCode both cover all 21 fields with null-safe checks, so two instances are equal
 * only when every field matches. Because every field is mutable, changing one after the object has
 * been put in a hash-based collection changes its hash code.
 */
package com.pb.spectrum.platform.server.config.rest.managers.conversion;

import com.pb.spectrum.api.datetime.jaxb.LocaleXmlAdapter;

import java.util.Locale;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType
public final class ConversionConfiguration {
    /**
     * Default action kept as an uninterpreted string; it takes part in equals and hashCode like
     * every other field.
     */
    private String defaultAction;
    /**
     * The per-type defaults from here through defaultTimeValue are kept as text, so a value such
     * as "12" for the integer default is never checked against its type in this class.
     */
    private String defaultStringValue;
    private String defaultIntegerValue;
    private String defaultLongValue;
    private String defaultFloatValue;
    private String defaultDoubleValue;
    private String defaultBigDecimalValue;
    private String defaultBooleanValue;
    private String defaultDateTimeValue;
    private String defaultDateValue;
    private String defaultTimeValue;
    /**
     * Pattern for decimal numbers, kept apart from wholesPattern so whole and fractional numbers
     * can be formatted differently.
     */
    private String decimalsPattern;
    private String wholesPattern;
    /**
     * The date-time, date and time patterns are independent strings; nothing here checks that they
     * are valid or consistent with one another.
     */
    private String dateTimePattern;
    private String datePattern;
    private String timePattern;
    /**
     * The four null actions apply to families of types (strings, booleans, numerics, dates) rather
     * than to each type that has its own default.
     */
    private String nullActionString;
    private String nullActionBoolean;
    private String nullActionNumeric;
    private String nullActionDates;
    /**
     * The only field that is not a String; JAXB reads and writes it through the adapter on
     * getLocale.
     */
    private Locale locale;

    /**
     * JAXB uses this no-argument constructor to create the object before filling it through the
     * setters; it leaves every field null.
     */
    public ConversionConfiguration() { }

    /**
     * The parameter order differs from the field order: locale comes after timePattern and before
     * the four null actions. Because nearly all parameters are Strings, swapping two of them still
     * compiles and silently stores values in the wrong fields.
     */
    public ConversionConfiguration(String defaultAction, String defaultStringValue, String defaultIntegerValue, String defaultLongValue,
                                   String defaultFloatValue, String defaultDoubleValue, String defaultBigDecimalValue, String defaultBooleanValue,
                                   String defaultDateTimeValue, String defaultDateValue, String defaultTimeValue,
                                   String decimalsPattern, String wholesPattern, String dateTimePattern, String datePattern, String timePattern,
                                   Locale locale, String nullActionString, String nullActionBoolean, String nullActionNumeric, String nullActionDates) {
        this.defaultAction = defaultAction;
        this.defaultStringValue = defaultStringValue;
        this.defaultIntegerValue = defaultIntegerValue;
        this.defaultLongValue = defaultLongValue;
        this.defaultFloatValue = defaultFloatValue;
        this.defaultDoubleValue = defaultDoubleValue;
        this.defaultBigDecimalValue = defaultBigDecimalValue;
        this.defaultBooleanValue = defaultBooleanValue;
        this.defaultDateTimeValue = defaultDateTimeValue;
        this.defaultDateValue = defaultDateValue;
        this.defaultTimeValue = defaultTimeValue;
        this.decimalsPattern = decimalsPattern;
        this.wholesPattern = wholesPattern;
        this.dateTimePattern = dateTimePattern;
        this.datePattern = datePattern;
        this.timePattern = timePattern;
        this.locale = locale;
        this.nullActionString = nullActionString;
        this.nullActionBoolean = nullActionBoolean;
        this.nullActionNumeric = nullActionNumeric;
        this.nullActionDates = nullActionDates;
    }

    /**
     * The accessors below simply read and write their fields with no copying or checks; the pairs
     * are what JAXB binds by default.
     */
    public String getDefaultAction() {
        return this.defaultAction;
    }

    public void setDefaultAction(String defaultAction) {
        this.defaultAction = defaultAction;
    }

    public String getDefaultStringValue() {
        return this.defaultStringValue;
    }

    public void setDefaultStringValue(String defaultStringValue) {
        this.defaultStringValue = defaultStringValue;
    }

    public String getDefaultIntegerValue() {
        return this.defaultIntegerValue;
    }

    public void setDefaultIntegerValue(String defaultIntegerValue) {
        this.defaultIntegerValue = defaultIntegerValue;
    }

    public String getDefaultLongValue() {
        return this.defaultLongValue;
    }

    public void setDefaultLongValue(String defaultLongValue) {
        this.defaultLongValue = defaultLongValue;
    }

    public String getDefaultFloatValue() {
        return this.defaultFloatValue;
    }

    public void setDefaultFloatValue(String defaultFloatValue) {
        this.defaultFloatValue = defaultFloatValue;
    }

    public String getDefaultDoubleValue() {
        return this.defaultDoubleValue;
    }

    public void setDefaultDoubleValue(String defaultDoubleValue) {
        this.defaultDoubleValue = defaultDoubleValue;
    }

    public String getDefaultBigDecimalValue() {
        return this.defaultBigDecimalValue;
    }

    public void setDefaultBigDecimalValue(String defaultBigDecimalValue) {
        this.defaultBigDecimalValue = defaultBigDecimalValue;
    }

    public String getDefaultBooleanValue() {
        return this.defaultBooleanValue;
    }

    public void setDefaultBooleanValue(String defaultBooleanValue) {
        this.defaultBooleanValue = defaultBooleanValue;
    }

    public String getDefaultDateTimeValue() {
        return this.defaultDateTimeValue;
    }

    public void setDefaultDateTimeValue(String defaultDateTimeValue) {
        this.defaultDateTimeValue = defaultDateTimeValue;
    }

    public String getDefaultDateValue() {
        return this.defaultDateValue;
    }

    public void setDefaultDateValue(String defaultDateValue) {
        this.defaultDateValue = defaultDateValue;
    }

    public String getDefaultTimeValue() {
        return this.defaultTimeValue;
    }

    public void setDefaultTimeValue(String defaultTimeValue) {
        this.defaultTimeValue = defaultTimeValue;
    }

    public String getDecimalsPattern() {
        return this.decimalsPattern;
    }

    public void setDecimalsPattern(String decimalsPattern) {
        this.decimalsPattern = decimalsPattern;
    }

    public String getWholesPattern() {
        return this.wholesPattern;
    }

    public void setWholesPattern(String wholesPattern) {
        this.wholesPattern = wholesPattern;
    }

    public String getDateTimePattern() {
        return this.dateTimePattern;
    }

    public void setDateTimePattern(String dateTimePattern) {
        this.dateTimePattern = dateTimePattern;
    }

    public String getDatePattern() {
        return this.datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    public String getTimePattern() {
        return this.timePattern;
    }

    public void setTimePattern(String timePattern) {
        this.timePattern = timePattern;
    }

    /**
     * The adapter is placed on the getter so that JAXB converts this property between Locale and
     * its XML form in both directions.
     */
    @XmlJavaTypeAdapter(LocaleXmlAdapter.class)
    public Locale getLocale() {
        return this.locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The null-action accessors work the same way as the others, even though they read the fields
     * without the this prefix.
     */
    public String getNullActionString() {
        return nullActionString;
    }

    public void setNullActionString(String nullActionString) {
        this.nullActionString = nullActionString;
    }

    public String getNullActionBoolean() {
        return nullActionBoolean;
    }

    public void setNullActionBoolean(String nullActionBoolean) {
        this.nullActionBoolean = nullActionBoolean;
    }

    public String getNullActionNumeric() {
        return nullActionNumeric;
    }

    public void setNullActionNumeric(String nullActionNumeric) {
        this.nullActionNumeric = nullActionNumeric;
    }

    public String getNullActionDates() {
        return nullActionDates;
    }

    public void setNullActionDates(String nullActionDates) {
        this.nullActionDates = nullActionDates;
    }

    /**
     * Compares all 21 fields, stopping at the first mismatch. The getClass check behaves like
     * instanceof here because the class is final. The checks run in a different order from the
     * field declarations, so when adding a field, check that it appears both here and in hashCode.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            ConversionConfiguration that = (ConversionConfiguration)o;
            // Null-safe check repeated for every field: if both values are null, the comparison
            // moves on; if only one is null, or the two strings differ, equals returns false. For
            // example, "dd/MM/yyyy" against null gives false.
            if(this.datePattern != null) {
                if(!this.datePattern.equals(that.datePattern)) {
                    return false;
                }
            } else if(that.datePattern != null) {
                return false;
            }

            if(this.dateTimePattern != null) {
                if(!this.dateTimePattern.equals(that.dateTimePattern)) {
                    return false;
                }
            } else if(that.dateTimePattern != null) {
                return false;
            }

            if(this.decimalsPattern != null) {
                if(!this.decimalsPattern.equals(that.decimalsPattern)) {
                    return false;
                }
            } else if(that.decimalsPattern != null) {
                return false;
            }

            // From here the fields are compared roughly in alphabetical order, not in declaration
            // order.
            if(this.defaultAction != null) {
                if(!this.defaultAction.equals(that.defaultAction)) {
                    return false;
                }
            } else if(that.defaultAction != null) {
                return false;
            }

            if(this.defaultBigDecimalValue != null) {
                if(!this.defaultBigDecimalValue.equals(that.defaultBigDecimalValue)) {
                    return false;
                }
            } else if(that.defaultBigDecimalValue != null) {
                return false;
            }

            if(this.defaultBooleanValue != null) {
                if(!this.defaultBooleanValue.equals(that.defaultBooleanValue)) {
                    return false;
                }
            } else if(that.defaultBooleanValue != null) {
                return false;
            }

            if(this.defaultDateTimeValue != null) {
                if(!this.defaultDateTimeValue.equals(that.defaultDateTimeValue)) {
                    return false;
                }
            } else if(that.defaultDateTimeValue != null) {
                return false;
            }

            if(this.defaultDateValue != null) {
                if(!this.defaultDateValue.equals(that.defaultDateValue)) {
                    return false;
                }
            } else if(that.defaultDateValue != null) {
                return false;
            }

            if(this.defaultDoubleValue != null) {
                if(!this.defaultDoubleValue.equals(that.defaultDoubleValue)) {
                    return false;
                }
            } else if(that.defaultDoubleValue != null) {
                return false;
            }

            if(this.defaultFloatValue != null) {
                if(!this.defaultFloatValue.equals(that.defaultFloatValue)) {
                    return false;
                }
            } else if(that.defaultFloatValue != null) {
                return false;
            }

            if(this.defaultIntegerValue != null) {
                if(!this.defaultIntegerValue.equals(that.defaultIntegerValue)) {
                    return false;
                }
            } else if(that.defaultIntegerValue != null) {
                return false;
            }

            if(this.defaultLongValue != null) {
                if(!this.defaultLongValue.equals(that.defaultLongValue)) {
                    return false;
                }
            } else if(that.defaultLongValue != null) {
                return false;
            }

            if(this.defaultStringValue != null) {
                if(!this.defaultStringValue.equals(that.defaultStringValue)) {
                    return false;
                }
            } else if(that.defaultStringValue != null) {
                return false;
            }

            if(this.defaultTimeValue != null) {
                if(!this.defaultTimeValue.equals(that.defaultTimeValue)) {
                    return false;
                }
            } else if(that.defaultTimeValue != null) {
                return false;
            }

            // Locale is compared with its own equals, so two different Locale objects with the
            // same value still match.
            if(this.locale != null) {
                if(!this.locale.equals(that.locale)) {
                    return false;
                }
            } else if(that.locale != null) {
                return false;
            }

            if(this.timePattern != null) {
                if(!this.timePattern.equals(that.timePattern)) {
                    return false;
                }
            } else if(that.timePattern != null) {
                return false;
            }

            if(this.wholesPattern != null) {
                if(!this.wholesPattern.equals(that.wholesPattern)) {
                    return false;
                }
            } else if(that.wholesPattern != null) {
                return false;
            }

            // The four null-action fields are compared last, after the patterns and the locale.
            if(this.nullActionString != null) {
                if(!this.nullActionString.equals(that.nullActionString)) {
                    return false;
                }
            } else if(that.nullActionString != null) {
                return false;
            }

            if(this.nullActionBoolean != null) {
                if(!this.nullActionBoolean.equals(that.nullActionBoolean)) {
                    return false;
                }
            } else if(that.nullActionBoolean != null) {
                return false;
            }

            if(this.nullActionNumeric != null) {
                if(!this.nullActionNumeric.equals(that.nullActionNumeric)) {
                    return false;
                }
            } else if(that.nullActionNumeric != null) {
                return false;
            }

            if(this.nullActionDates != null) {
                if(!this.nullActionDates.equals(that.nullActionDates)) {
                    return false;
                }
            } else if(that.nullActionDates != null) {
                return false;
            }

            // Reached only when every one of the 21 fields is null on both sides or equal.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Standard 31-multiplier fold over the same 21 fields that equals uses, in declaration order,
     * with null counted as 0, so equal objects always give equal hashes. When every field is null
     * the result is 0; when only nullActionDates is "A", the result is 65, because the last field
     * is added with no multiplication after it. Large products wrap silently in int arithmetic.
     */
    public int hashCode() {
        // The first field seeds the result directly, which is why a lone defaultAction ends up
        // multiplied by 31 twenty times.
        int result = this.defaultAction != null?this.defaultAction.hashCode():0;
        result = 31 * result + (this.defaultStringValue != null?this.defaultStringValue.hashCode():0);
        result = 31 * result + (this.defaultIntegerValue != null?this.defaultIntegerValue.hashCode():0);
        result = 31 * result + (this.defaultLongValue != null?this.defaultLongValue.hashCode():0);
        result = 31 * result + (this.defaultFloatValue != null?this.defaultFloatValue.hashCode():0);
        result = 31 * result + (this.defaultDoubleValue != null?this.defaultDoubleValue.hashCode():0);
        result = 31 * result + (this.defaultBigDecimalValue != null?this.defaultBigDecimalValue.hashCode():0);
        result = 31 * result + (this.defaultBooleanValue != null?this.defaultBooleanValue.hashCode():0);
        result = 31 * result + (this.defaultDateTimeValue != null?this.defaultDateTimeValue.hashCode():0);
        result = 31 * result + (this.defaultDateValue != null?this.defaultDateValue.hashCode():0);
        result = 31 * result + (this.defaultTimeValue != null?this.defaultTimeValue.hashCode():0);
        result = 31 * result + (this.decimalsPattern != null?this.decimalsPattern.hashCode():0);
        result = 31 * result + (this.wholesPattern != null?this.wholesPattern.hashCode():0);
        result = 31 * result + (this.dateTimePattern != null?this.dateTimePattern.hashCode():0);
        result = 31 * result + (this.datePattern != null?this.datePattern.hashCode():0);
        result = 31 * result + (this.timePattern != null?this.timePattern.hashCode():0);
        // The locale contributes its own hashCode, which matches how equals compares it.
        result = 31 * result + (this.locale != null?this.locale.hashCode():0);
        result = 31 * result + (this.nullActionString != null?this.nullActionString.hashCode():0);
        result = 31 * result + (this.nullActionBoolean != null?this.nullActionBoolean.hashCode():0);
        result = 31 * result + (this.nullActionNumeric != null?this.nullActionNumeric.hashCode():0);
        // The last field is added without a further multiply, so its hash appears unchanged in the
        // low part of the sum.
        result = 31 * result + (this.nullActionDates != null?this.nullActionDates.hashCode():0);
        return result;
    }
}
