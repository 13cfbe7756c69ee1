/*
 * Settings of a "converter" field transformer, read from the transformer definition's XML: the
 * field to convert, its current and wanted type, what to do when a value does not convert, and the
 * locale, pattern and default value used by the conversion.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.converter;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.pb.spectrum.platform.server.common.locale.LocaleUtil;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ConverterFieldTransformerSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConverterFieldTransformerSettings {

    private String fieldName;
    private String fromType;
    private String toType;
    private FailedTransformationAction action;
    /**
     * A language tag or Java locale name, e.g. "en-US" or "en_US".
     */
    private String locale;
    private String pattern;
    private String defaultValue;

    public String getFieldName() {
        return fieldName;
    }

    public String getFromType() {
        return fromType;
    }

    public String getToType() {
        return toType;
    }

    public FailedTransformationAction getAction() {
        return action;
    }

    public Locale getLocale() {
        return LocaleUtil.parse(locale);
    }

    public String getPattern() {
        return pattern;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
