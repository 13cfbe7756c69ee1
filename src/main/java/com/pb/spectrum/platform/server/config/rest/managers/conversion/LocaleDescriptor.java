/*
 * Carries one locale's identity together with a name and lists of date-time, date, time and number
 * patterns, in a form the REST layer can serialize. It is built either from explicit values or by
 * copying the fields of the core convert LocaleDescriptor. equals and hashCode extend the
 * inherited locale comparison with the five added fields.
 */
package com.pb.spectrum.platform.server.config.rest.managers.conversion;

import com.pb.spectrum.api.datetime.Locale;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType
public class LocaleDescriptor extends Locale {
    private String name;
    private List<String> dateTimePatterns;
    private List<String> datePatterns;
    private List<String> timePatterns;
    private List<String> numberPatterns;

    public LocaleDescriptor() {}

    /**
     * Stores the given lists by reference without copying, so later changes the caller makes to a
     * list show through the getters.
     */
    public LocaleDescriptor(String name,
                            String language,
                            String country,
                            String variant,
                            List<String> dateTimePatterns,
                            List<String> datePatterns,
                            List<String> timePatterns,
                            List<String> numberPatterns) {
        super(language, country, variant);
        this.name = name;
        this.dateTimePatterns = dateTimePatterns;
        this.datePatterns = datePatterns;
        this.timePatterns = timePatterns;
        this.numberPatterns = numberPatterns;
    }

    /**
     * Copies each field from the core descriptor, keeping the lists exactly as its getters return
     * them.
     */
    public LocaleDescriptor(com.pb.spectrum.platform.server.config.core.convert.LocaleDescriptor localeDescriptor) {
        super(localeDescriptor.getLanguage(), localeDescriptor.getCountry(), localeDescriptor.getVariant());
        name = localeDescriptor.getName();
        dateTimePatterns = localeDescriptor.getDateTimePatterns();
        datePatterns = localeDescriptor.getDatePatterns();
        timePatterns = localeDescriptor.getTimePatterns();
        numberPatterns = localeDescriptor.getNumberPatterns();
    }

    public String getName() {
        return name;
    }

    public List<String> getDateTimePatterns() {
        return dateTimePatterns;
    }

    public List<String> getDatePatterns() {
        return datePatterns;
    }

    public List<String> getTimePatterns() {
        return timePatterns;
    }

    public List<String> getNumberPatterns() {
        return numberPatterns;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means an instance of a subclass never equals a
        // LocaleDescriptor; the inherited check must pass before the added fields are compared.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LocaleDescriptor that = (LocaleDescriptor) o;

        // Each field is compared null-safely: two nulls match, while a null and a value do not.
        if (datePatterns != null ? !datePatterns.equals(that.datePatterns) : that.datePatterns != null) return false;
        if (dateTimePatterns != null ? !dateTimePatterns.equals(that.dateTimePatterns) : that.dateTimePatterns != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (numberPatterns != null ? !numberPatterns.equals(that.numberPatterns) : that.numberPatterns != null)
            return false;
        if (timePatterns != null ? !timePatterns.equals(that.timePatterns) : that.timePatterns != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the inherited hash and folds in the same five fields that equals compares,
        // counting null as 0, so equal descriptors hash alike.
        int result = super.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (dateTimePatterns != null ? dateTimePatterns.hashCode() : 0);
        result = 31 * result + (datePatterns != null ? datePatterns.hashCode() : 0);
        result = 31 * result + (timePatterns != null ? timePatterns.hashCode() : 0);
        result = 31 * result + (numberPatterns != null ? numberPatterns.hashCode() : 0);
        return result;
    }
}
