/*
 * Writes a java.util.Locale as JSON by copying its language, country and variant into the API
 * datetime Locale and letting Jackson serialize that object.
 */
package com.pb.spectrum.platform.server.config.rest.managers.conversion.marshal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Locale;

public class LocaleJsonSerializer extends JsonSerializer<Locale> {
    @Override
    public void serialize(Locale value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Only these three parts are carried, so a script or extensions on the Locale do not
        // appear in the output.
        jgen.writeObject(new com.pb.spectrum.api.datetime.Locale(value.getLanguage(), value.getCountry(), value.getVariant()));
    }
}
