/*
 * Carries one locale offered for conversion: the parts that rebuild it, an English display name,
 * and lists of date-time, date, time and number patterns. It is a plain bean filled through
 * setters, as listLocaleDescriptors does.
 */
package com.pb.spectrum.platform.server.config.core.convert;

import java.util.ArrayList;
import java.util.List;

/**
 * A locale offered for type conversion, with its display name and the date, time and number
 * patterns usual for it.
 */
public class LocaleDescriptor {

    /**
     * Language, country and variant together identify the locale; when filled from a Locale,
     * country and variant are empty strings rather than null if absent.
     */
    private String language;
    private String country;
    private String variant;
    /**
     * Display name; listLocaleDescriptors fills it in English and sorts the descriptors by it.
     */
    private String name;
    /**
     * The lists start empty so getters return null only after a setter is passed null; setters
     * keep the given list itself, not a copy, so later changes to it show through.
     */
    private List<String> dateTimePatterns = new ArrayList<String>();
    private List<String> datePatterns = new ArrayList<String>();
    private List<String> timePatterns = new ArrayList<String>();
    private List<String> numberPatterns = new ArrayList<String>();

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getDateTimePatterns() {
        return dateTimePatterns;
    }

    public void setDateTimePatterns(List<String> dateTimePatterns) {
        this.dateTimePatterns = dateTimePatterns;
    }

    public List<String> getDatePatterns() {
        return datePatterns;
    }

    public void setDatePatterns(List<String> datePatterns) {
        this.datePatterns = datePatterns;
    }

    public List<String> getTimePatterns() {
        return timePatterns;
    }

    public void setTimePatterns(List<String> timePatterns) {
        this.timePatterns = timePatterns;
    }

    public List<String> getNumberPatterns() {
        return numberPatterns;
    }

    public void setNumberPatterns(List<String> numberPatterns) {
        this.numberPatterns = numberPatterns;
    }
}
