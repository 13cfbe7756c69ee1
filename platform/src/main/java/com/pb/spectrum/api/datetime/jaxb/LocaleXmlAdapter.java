package com.pb.spectrum.api.datetime.jaxb;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a locale in XML as language_COUNTRY_variant ("en_US") and reads it back.
 */
public class LocaleXmlAdapter extends XmlAdapter<String, Locale> {

    @Override
    public Locale unmarshal(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.trim().split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    @Override
    public String marshal(Locale locale) {
        return locale == null ? null : locale.toString();
    }
}
