package com.pb.spectrum.api.datetime.jaxb;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import com.pb.spectrum.platform.server.common.locale.LocaleUtil;

/**
 * Writes a locale in XML as language_COUNTRY_variant ("en_US") and reads it back.
 */
public class LocaleXmlAdapter extends XmlAdapter<String, Locale> {

    @Override
    public Locale unmarshal(String value) {
        return LocaleUtil.parse(value);
    }

    @Override
    public String marshal(Locale locale) {
        return LocaleUtil.format(locale);
    }
}
