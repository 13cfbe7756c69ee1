/*
 * Rebuilds a java.util.Locale from JSON by first binding the JSON to the API datetime Locale and
 * then copying its language, country and variant.
 */
package com.pb.spectrum.platform.server.config.rest.managers.conversion.marshal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Locale;

public class LocaleJsonDeserializer extends JsonDeserializer<Locale> {
    @Override
    public Locale deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // The input layout is whatever Jackson produces for the API Locale type, not Locale's own
        // tag or toString form.
        com.pb.spectrum.api.datetime.Locale locale = jp.readValueAs(com.pb.spectrum.api.datetime.Locale.class);
        return new Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant());
    }
}
