/*
 * Writes a DataflowData as XML-style text in UTF-8 to an output stream. marshall emits a
 * dataflow_data element holding the state, the comments and a channels element. Each channel
 * element, keyed by an id attribute, lists its pre- and post-transform data maps, and each data
 * map carries its correlations followed by its fields. Field values are written recursively:
 * strings directly, maps as nested data maps, lists as items, and other objects through a type
 * converter. encode escapes element text and attribute values; no XML declaration is written.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataflowDataMarshaller {
	
	private static final Log log = LogFactory.getLog(DataflowDataMarshaller.class);
	
	private static final String ENCODING = "UTF-8";
	private static final String OPEN_START_ELEMENT = "<";
	private static final String OPEN_END_ELEMENT = "</";
	private static final String CLOSE_ELEMENT = ">";
	private static final String DATAFLOWDATA_ELEMENT = "dataflow_data";
	private static final String STATE_ELEMENT = "state";
	private static final String COMMENTS_ELEMENT = "comments";
	private static final String COMMENT_ELEMENT = "comment";
	private static final String CHANNELS_ELEMENT = "channels";
	private static final String CHANNEL_ELEMENT = "channel";
	private static final String CHANNELID_ATTRIBUTE = "id";
	private static final String PRE_TRANSFORM_DATAMAPS_ELEMENT = "pre_transform_data_maps";
	private static final String POST_TRANSFORM_DATAMAPS_ELEMENT = "post_transform_data_maps";
	private static final String DATAMAP_ELEMENT = "data_map";
	private static final String CORRELATIONS_ELEMENT = "correlations";
	private static final String CORRELATION_ELEMENT = "correlation";
	private static final String CHANNELID_ELEMENT = "channel_id";
	private static final String INDEX_ELEMENT = "index";
	private static final String FIELDS_ELEMENT = "fields";
	private static final String FIELD_ELEMENT = "field";
	private static final String NAME_ELEMENT = "name";
	private static final String VALUE_ELEMENT = "value";
	private static final String ITEMS_ELEMENT = "items";

	private TypeConverterFactory typeConverterFactory;
	
	/**
	 * This writer is buffered, so nothing reaches the stream until marshall flushes, and this
	 * class never closes the stream.
	 */
	private Writer writer;

	public DataflowDataMarshaller(OutputStream outputStream, TypeConverterFactory typeConverterFactory) throws UnsupportedEncodingException {
		assert outputStream != null;
		this.writer = new BufferedWriter(new OutputStreamWriter(outputStream, ENCODING));
		this.typeConverterFactory = typeConverterFactory;
	}

	public void marshall(DataflowData dataflowData) throws IOException, TypeRuntimeException, TypeConverterException, ConversionRuntimeException {
		if (log.isTraceEnabled()) {
			log.trace("Marshaling dataflow data: " + dataflowData);
		}
		marshallDataflowHeader(dataflowData);
		marshallChannelsData(dataflowData.getChannels());
		marshallDataflowFooter();
		// The flush is required because the writer is buffered; the caller keeps ownership of the
		// stream and must close it.
		writer.flush();
	}
	
	private void marshallDataflowHeader(DataflowData dataflowData) throws IOException {
		// Marshall the state and the comments
		marshallStartElement(DATAFLOWDATA_ELEMENT);
		// State and comments are dereferenced directly, so both must be set on the DataflowData
		// before marshalling.
		marshallElement(STATE_ELEMENT, dataflowData.getState().toString());
		marshallStartElement(COMMENTS_ELEMENT);
		// Each comment becomes its own comment element inside comments, in list order.
		for (String comment : dataflowData.getComments()) {
			marshallElement(COMMENT_ELEMENT, comment);
		}
		marshallEndElement(COMMENTS_ELEMENT);
	}
		
	private void marshallChannelsData(Collection<ChannelData> channelsData) throws IOException, TypeRuntimeException, TypeConverterException, ConversionRuntimeException {
		marshallStartElement(CHANNELS_ELEMENT);
		for (ChannelData channelData : channelsData) {
			marshallChannelData(channelData);
		}		
		marshallEndElement(CHANNELS_ELEMENT);
	}

	private void marshallChannelData(ChannelData channelData) throws IOException, TypeRuntimeException, TypeConverterException, ConversionRuntimeException {
		// The channel element carries the id as an attribute and holds the pre_transform_data_maps
		// element, then the post_transform_data_maps element.
		marshallStartElement(CHANNEL_ELEMENT, CHANNELID_ATTRIBUTE, channelData.getChannelId());
		marshallStartElement(PRE_TRANSFORM_DATAMAPS_ELEMENT);
		marshallDataMaps(channelData.getPreTransformDataMaps());
		marshallEndElement(PRE_TRANSFORM_DATAMAPS_ELEMENT);
		marshallStartElement(POST_TRANSFORM_DATAMAPS_ELEMENT);
		marshallDataMaps(channelData.getPostTransformDataMaps());
		marshallEndElement(POST_TRANSFORM_DATAMAPS_ELEMENT);
		marshallEndElement(CHANNEL_ELEMENT);
	}

	private void marshallDataMaps(List<Map> dataMaps) throws IOException, TypeRuntimeException, TypeConverterException, ConversionRuntimeException {
		// An empty list leaves the enclosing element with no children.
		for (Map<String, Object> dataMap : dataMaps) {
			marshallDataMap(dataMap);
		}
	}

	private void marshallDataMap(Map<String, Object> dataMap) throws IOException, TypeRuntimeException, TypeConverterException, ConversionRuntimeException {
		marshallStartElement(DATAMAP_ELEMENT);
		marshallStartElement(CORRELATIONS_ELEMENT);
		// Every captured map, including nested maps reached through marshallValue, must be a
		// DefaultDataMap so its correlation info can be read.
		DefaultDataMap defaultDataMap = (DefaultDataMap)dataMap;
		Map<String, Integer> correlationMap = defaultDataMap.getCorrelationInfo().getCorrelations();
		for (String channelId : correlationMap.keySet()) {
			marshallStartElement(CORRELATION_ELEMENT);
			marshallElement(CHANNELID_ELEMENT, channelId);
			// Example: a record tagged with channel c1 and index 3 becomes a correlation element
			// holding channel_id c1 and index 3.
			marshallElement(INDEX_ELEMENT, correlationMap.get(channelId).toString());
			marshallEndElement(CORRELATION_ELEMENT);
		}
		marshallEndElement(CORRELATIONS_ELEMENT);
		marshallStartElement(FIELDS_ELEMENT);
		// Field order follows the map's own iteration order.
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			marshallStartElement(FIELD_ELEMENT);
			marshallElement(NAME_ELEMENT, entry.getKey());
			marshallValue(entry.getValue());
			marshallEndElement(FIELD_ELEMENT);
		}		
		marshallEndElement(FIELDS_ELEMENT);
		marshallEndElement(DATAMAP_ELEMENT);
	}

	@SuppressWarnings("unchecked")
	private void marshallValue(Object value) throws IOException, TypeRuntimeException, TypeConverterException, ConversionRuntimeException {
		// Order matters here: String, Map and List are checked before the fallback to type
		// conversion, so a Map or List is never handed to a converter.
		if (value instanceof String) {
			marshallElement(VALUE_ELEMENT, value);
		} else if (value instanceof Map) {
			marshallDataMap((Map)value);
		} else if (value instanceof List) {
			// Example: a list of "a" and null becomes an items element holding a value element
			// with text a and an empty value element.
			marshallStartElement(ITEMS_ELEMENT);
			List listEntries = (List) value;
			for (Object listEntry : listEntries) {
				marshallValue(listEntry);
			}		
			marshallEndElement(ITEMS_ELEMENT);
		} else if (value != null) {
			if (typeConverterFactory.canConvert(value.getClass(), String.class)) {
				// A new converter is created for each value, and the value must be Serializable
				// for the cast.
				TypeConverter converter = typeConverterFactory.create(value.getClass(), String.class, FailedTransformationAction.UseDefaultValue, null, null, null);
				marshallElement(VALUE_ELEMENT, converter.convert((Serializable)value));				
			} else {
				// Without a converter only the class name is written; for example, a value of
				// class x.Y is written as [x.Y].
				marshallElement(VALUE_ELEMENT, "[" + value.getClass().getName() + "]");
			}
		} else {
			// Null yields a value element with no text.
			marshallElement(VALUE_ELEMENT, null);
		}
	}
	
	private void marshallDataflowFooter() throws IOException {
		// Closes the root element opened in the header; it is called after all channels are
		// written.
		marshallEndElement(DATAFLOWDATA_ELEMENT);
	}

	private void marshallStartElement(String elementName) throws IOException {
		marshallStartElement(elementName, null, null);
	}

	private void marshallStartElement(String elementName, String attributeName, String attributeValue) throws IOException {
		writer.write(OPEN_START_ELEMENT);
		writer.write(elementName);
		// The attribute is written only when a name is given, and its value is escaped like
		// element text.
		if (attributeName != null) {
			writer.write(" ");
			writer.write(attributeName);
			writer.write("=\"");
			writer.write(encode(attributeValue));
			writer.write("\"");
		}
		writer.write(CLOSE_ELEMENT);
	}
	
	private void marshallEndElement(String elementName) throws IOException {
		writer.write(OPEN_END_ELEMENT);
		writer.write(elementName);
		writer.write(CLOSE_ELEMENT);
	}

	/**
	 * Non-string values are converted with toString before escaping; a null value writes an empty
	 * element.
	 */
	private void marshallElement(String elementName, Object value) throws IOException {
		marshallStartElement(elementName);
		if (value != null) {
			writer.write(encode(value.toString()));
		}
		marshallEndElement(elementName);
	}

    private String encode(String value) {
        // Null passes through unchanged.
        if(value==null) {
            return value;
        }
        char[] chars = new char[value.length()];
        value.getChars(0,value.length(),chars,0);
        StringBuilder builder = new StringBuilder();
        for(char c:chars) {
            // Escapes the five XML special characters and copies every other char as is; for
            // example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
            switch (c) {
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '&':
                    builder.append("&amp;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\'':
                    builder.append("&apos;");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }
	
}
