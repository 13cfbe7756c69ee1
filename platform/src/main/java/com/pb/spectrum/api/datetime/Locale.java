/*
 * Serializable value of language, country and variant strings, compared field by field. The text
 * form is delegated to java.util.Locale. Fields start as empty strings, and the three-argument
 * constructor turns null into empty. The setters store their values unchanged.
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;

/**
 * A locale as clients send and receive it: language, country and variant.
 */
public class Locale implements Serializable {

    private static final long serialVersionUID = 1L;

    private String language = "";
    private String country = "";
    private String variant = "";

    public Locale() {
    }

    public Locale(String language, String country, String variant) {
        // Null becomes "" so that equals and hashCode can call methods on each field.
        this.language = language == null ? "" : language;
        this.country = country == null ? "" : country;
        this.variant = variant == null ? "" : variant;
    }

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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Locale)) {
            return false;
        }
        Locale other = (Locale) o;
        // The comparison is case-sensitive, so "en" and "EN" are different locales.
        return language.equals(other.language) && country.equals(other.country) && variant.equals(other.variant);
    }

    @Override
    public int hashCode() {
        // Combines the three hashes with the multiplier 31, so locales that are equal always give
        // equal hashes.
        return (language.hashCode() * 31 + country.hashCode()) * 31 + variant.hashCode();
    }

    @Override
    public String toString() {
        // Produces the underscore form; for example ("en", "US", "") prints "en_US".
        return new java.util.Locale(language, country, variant).toString();
    }
}
