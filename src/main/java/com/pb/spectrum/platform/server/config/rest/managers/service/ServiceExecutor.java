/*
 * Runs a named service for REST callers. It looks up the stage metadata, converts each input
 * record into a DataMap using the first input port's schema, and can route the request to a remote
 * server. It then sends the request through the service gateway and converts each returned DataMap
 * back into a sorted plain map using the first output port's schema. The input direction parses
 * strings and numbers into typed values such as date-times, dates and decimals, while the output
 * direction formats date, time and date-time values back to strings. List and schema fields
 * recurse through the same concrete-value converters, with an isInput flag choosing the direction.
 * All four collaborators are injected through setters and must be set before executeService is
 * called; getServiceInputNames needs only the stage descriptor provider.
 */
package com.pb.spectrum.platform.server.config.rest.managers.service;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.FieldType;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.SchemaFieldType;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

import java.math.BigDecimal;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ServiceExecutor {
	
	private static final Log log = LogFactory.getLog(ServiceExecutor.class);
	
	/**
	 * Matches an ISO date-time with a numeric offset, e.g. 2001-12-25T20:37:28-05:00.
	 * Pattern.matches requires the whole string to match, so fractional seconds do not fit this
	 * pattern.
	 */
	private static final String STD_DATETIME_PATTERN = "\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[\\+\\-]\\d\\d:\\d\\d";
	/**
	 * Same form with a literal Z for UTC, e.g. 2001-12-25T20:37:28Z.
	 */
	private static final String STD_DATETIME_PATTERN_2 = "\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ";
	
	/**
	 * Type names compared against FieldType.getName() to pick a conversion; a name not handled by
	 * a converter passes the value through unchanged.
	 */
	private static final String DATETIME_TYPE = "datetime";
	private static final String DATE_TYPE = "date";
	private static final String TIME_TYPE = "time";
	private static final String BIGDECIMAL_TYPE = "bigdecimal";
	private static final String BOOLEAN_TYPE = "boolean";
	private static final String LONG_TYPE = "long";
	private static final String DOUBLE_TYPE = "double";
	private static final String INTEGER_TYPE = "integer";
	private static final String FLOAT_TYPE = "float";
	private static final String STRING_TYPE = "string";
	private static final String BYTEARRAY_TYPE = "bytearray";
	
	private StageDescriptorProvider stageDescriptorProvider;
	private ServiceGateway serviceGateway;
	private RemoteServerConfigurationManager remoteServerConfigManager;
	private DefaultDataMapFactory defaultDataMapFactory;
	
	public ServiceExecutor() {	}

	public void setStageDescriptorProvider(StageDescriptorProvider stageDescriptorProvider) {		
		this.stageDescriptorProvider = stageDescriptorProvider;
	}

	public void setServiceGateway(ServiceGateway gateway) {		
		this.serviceGateway = gateway;		
	}

	public void setRemoteServerConfigurationManager(RemoteServerConfigurationManager mgr) {		
		this.remoteServerConfigManager = mgr;	
	}

	public void setDefaultDataMapFactory(DefaultDataMapFactory defaultDataMapFactory) {
		this.defaultDataMapFactory = defaultDataMapFactory;
	}
	
	/**
	 * Checks that the name refers to a service stage and builds a request with a timestamp, a
	 * request id and the caller's options. It converts every non-null input record, then returns
	 * the converted output records together with the response's error text. A missing or
	 * non-service stage throws before anything is sent, and the preview flag only adds a context
	 * marker.
	 */
	public RestfulServiceData executeService(String serviceName, ProductServiceExecutionData data, boolean preview) throws SpectrumException {
		
		// get stage metadata
		StageMetadata stageMetadata = stageDescriptorProvider.getStage(serviceName);
		
		if (stageMetadata == null) {			
			log.warn("No stage with name " +serviceName + " available.");
			throw new SpectrumException("No stage with name " +serviceName + " available.");
		}
		
		if (!stageMetadata.isService()) {
			log.warn("Stage with name " +serviceName + " is not a service.");
			throw new SpectrumException("Stage with name " +serviceName + " is not a service.");
		}
		
		Map<String, String> options = data.getOptions();
		List<Map<String, Object>> inputDataList = data.getInputData();
		
		// create service request
		ServiceRequest serviceRequest = new ServiceRequest();
		serviceRequest.setServiceName(serviceName);
		serviceRequest.setContext("context.timestamp", Long.toString(System.currentTimeMillis()));
		// VMID yields an identifier unique across JVMs, so each call gets a distinct request id.
		serviceRequest.setContext("request.id", new VMID().toString());
        if (preview) {
            serviceRequest.setContext("__!preview.run.mode!__", "true");
        }
		serviceRequest.setOptions(options);
		List<DataMap> inputDataMaps = new ArrayList<DataMap>();
		// Null entries in the input list are skipped, so the request can carry fewer records than
		// the caller sent; a null list itself would throw here.
		for(Map<String, Object> inputData : inputDataList) {
			if(inputData != null)
				inputDataMaps.add(getInputDataMap(inputData, stageMetadata));
		}
		
		serviceRequest.setDataMaps(inputDataMaps);
		
		// Routing is set only when a non-blank server id names a server other than the local one;
		// a blank id or the local server's own id leaves the request without a routing server
		// name.
		if(data.getRemoteServerId() != null && data.getRemoteServerId().trim().length() > 0) {
		    ServerDefinition localServer = remoteServerConfigManager.getLocalServer();
		    if(!localServer.getId().equals(data.getRemoteServerId())) {
		        // Find the remote server name
		        RemoteServer rs = remoteServerConfigManager.getRemoteServerById(data.getRemoteServerId());
    			// An id that is neither local nor known stops the call before the gateway is
    			// reached.
    			if(rs == null) {
    			    throw new SpectrumException("Specified remote server not found.");
    			}
    			serviceRequest.setContext("routing.server.name", rs.getName());
		    }
		}
		
		// process service request
		ServiceResponse serviceResponse = serviceGateway.process(serviceRequest);
		
		// return the result
		List<DataMap> outputDataMaps = serviceResponse.getDataMaps();	
		RestfulServiceData result = getRestfulServiceData(outputDataMaps, stageMetadata);
		// The error is copied even when output records exist, so callers must check it; the
		// preview endpoint treats any non-empty error as a failure.
		result.setError(serviceResponse.getError());
		
		return result;
	}

	/**
	 * Returns the field names of the stage's first input port, or an empty list when no stage has
	 * that name; unlike executeService it does not check that the stage is a service.
	 */
	public List<String> getServiceInputNames(String serviceName) throws SpectrumException {
		List<String> result = new ArrayList<String>();
		
		// get stage metadata
		StageMetadata stageMetadata = stageDescriptorProvider.getStage(serviceName);
		
		if (stageMetadata != null) {
			List<Field> inputFields = getInputFields(stageMetadata);
			for (Field field : inputFields) {
				result.add(field.getName());
			}
		}
		return result;
	}
	
	/**
	 * Schema fields with a non-null value are converted to their typed form first. Every other
	 * key, including names outside the schema and schema fields whose value is null, is then
	 * copied unchanged, so no caller key is lost. For example {"Date": "2001-12-25", "Extra": 5}
	 * with a date field Date yields a Date object plus the untouched Extra.
	 */
	private DataMap getInputDataMap(Map<String, Object> inputData, StageMetadata stageMetadata) {
		
		Map<String, Object> newDataMap = new HashMap<String, Object>();
		
		List<Field> inputFields = getInputFields(stageMetadata);
		
		for (Field field : inputFields) {
			Object value = inputData.get(field.getName());
			if (value != null) {
				newDataMap.put(field.getName(), convertInputValueToObject(value, field));
			}
		}
		
		for(String key : inputData.keySet()) {
			if(!newDataMap.containsKey(key)) {
				newDataMap.put(key, inputData.get(key));
			}
		}
		
		return defaultDataMapFactory.create(newDataMap);
	}
	
	/**
	 * Mirrors getInputDataMap for output: schema fields are formatted, then remaining keys are
	 * copied under their toString form. The TreeMap orders the keys alphabetically rather than in
	 * schema order.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getOutputDataMap(DataMap outputData, StageMetadata stageMetadata) {
		
		Map<String, Object> newDataMap = new TreeMap<String, Object>();
		
		List<Field> outputFields = getOutputFields(stageMetadata);
		
		for (Field field : outputFields) {
			Object value = outputData.get(field.getName());
			if (value != null) {
				newDataMap.put(field.getName(), convertOutputValueToObject(value, field));
			}
		}
		for(Object key : outputData.keySet()){
			if (!newDataMap.containsKey(key.toString()))
				newDataMap.put(key.toString(), outputData.get(key));
		}
		
		return newDataMap;	
	}
	
	/**
	 * One output map per returned DataMap, kept in the gateway's order.
	 */
	private RestfulServiceData getRestfulServiceData(List<DataMap> outputDataMaps, StageMetadata stageMetadata) {
		RestfulServiceData ret = new RestfulServiceData();
		List<Map<String,Object>> dataMaps = new ArrayList<Map<String,Object>>();
		for(DataMap data: outputDataMaps){
			Map<String, Object> newDataMap = getOutputDataMap(data, stageMetadata);
			dataMaps.add(newDataMap);
		}
		ret.setDataMaps(dataMaps);
		return ret;
	}
	
	/**
	 * Dispatches on the field's type class; a type that is not concrete, list or schema yields
	 * null, which is then stored under the field name.
	 */
	@SuppressWarnings("unchecked")
	private Object convertInputValueToObject(Object value, Field field) {
		Object ret = null;
		
		if (field.getType() instanceof ConcreteFieldType) {
			ret = convertInputConcreteFieldValue(value, field.getType().getName());
		}
		
		if (field.getType() instanceof ListFieldType) {
			ret = convertListFieldValue(value, field, true);
		}
		
		if (field.getType() instanceof SchemaFieldType) {
			ret = convertSchemaFieldValue(value, field, true);
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	private Object convertOutputValueToObject(Object value, Field field) {
		Object ret = null;
		
		if (field.getType() instanceof ConcreteFieldType) {
			ret = convertOutputConcreteFieldValue(value, field.getType().getName());
		}
		
		if (field.getType() instanceof ListFieldType) {
			ret = convertListFieldValue(value, field, false);
		}
		
		if (field.getType() instanceof SchemaFieldType) {
			ret = convertSchemaFieldValue(value, field, false);
		}
		return ret;
	}

	/**
	 * Turns a decoded request value into the typed value the stage expects. Date, time, datetime
	 * and bytearray values must arrive as strings and numeric types as a Number, otherwise the
	 * cast throws ClassCastException.
	 */
	private Object convertInputConcreteFieldValue(Object value, String type) {
		if(value == null) return null;
		Object ret = null;
		switch(type) {
			case DATETIME_TYPE:
				String s = (String)value;
				// An all-digit string is taken as epoch milliseconds, so "1000" becomes one second
				// after the epoch. A non-numeric string shorter than 19 characters, such as an
				// empty one, leaves ret null instead of failing.
				if(!s.isEmpty() && StringUtils.isNumeric(s)) {
					ret = new DateTime(Long.parseLong(s));
				} else if(s.length() >= 19) {
					if(Pattern.matches(STD_DATETIME_PATTERN, s)) {
						// Joda parses the offset form directly, and only the instant in
						// milliseconds is carried into the result.
						org.joda.time.DateTime dt = new org.joda.time.DateTime(s);
						ret = new DateTime(dt.getMillis());
					} else if(Pattern.matches(STD_DATETIME_PATTERN_2, s)) {
						DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
						org.joda.time.DateTime dt = org.joda.time.DateTime.parse(s, formatter);
						ret = new DateTime(dt.getMillis());
					} else {
						throw new IllegalArgumentException("Invalid DateTime string: \"" + s 
								+ "\" Expected ISO DateTime format string: \" For example 2001-12-25T20:37:28-05:00 or 2001-12-25T20:37:28Z");
					}
				}
				break;
			case DATE_TYPE:
				s = (String)value;
				// Only the first ten characters are used, so "2001-12-25T08:00:00" becomes the
				// date 2001-12-25; shorter strings give null.
				if(s.length() >= 10)
					ret = Date.valueOf(s.substring(0, 10));
				break;
			case TIME_TYPE:
				s = (String)value;
				// Likewise the first eight characters, so "20:37:28.500" becomes 20:37:28; shorter
				// strings give null.
				if(s.length() >= 8)
					ret = Time.valueOf(s.substring(0, 8));
				break;
			case LONG_TYPE:
				// Narrowing goes through Number, so a decimal 3.9 becomes 3, and out-of-range
				// values follow Java's primitive narrowing rules.
				ret = new Long(((Number) value).longValue());
				break;
			case INTEGER_TYPE:
				ret = new Integer(((Number) value).intValue());
				break;
			case DOUBLE_TYPE:
				ret = new Double(((Number) value).doubleValue());
				break;
			case FLOAT_TYPE:
				ret = new Float(((Number) value).floatValue());
				break;
			case BIGDECIMAL_TYPE:
				// Going through toString keeps the decimal text, so a Double 0.1 becomes exactly
				// 0.1 rather than its binary expansion.
				ret = new BigDecimal(((Number) value).toString());
				break;
			case BYTEARRAY_TYPE:
				// Encoded with the platform default charset.
				ret =  ((String) value).getBytes();
				break;
			// Strings, booleans and unknown types pass through unchanged.
			case STRING_TYPE:
			case BOOLEAN_TYPE:
			default:
				ret = value;
				break;
		}
		
		return ret;
	}
	
	/**
	 * Reverses the input conversion for date-like values only; every other type, including
	 * bytearray, is returned as is. The value must already be the matching typed object.
	 */
	private Object convertOutputConcreteFieldValue(Object value, String type) {
		if(value == null) return null;
		
		Object ret = null;
		
		switch(type) {
			case DATETIME_TYPE:
				DateTime dateTime = (DateTime) value;		
				long timeInMillis = dateTime.getTimeInMilliSeconds();			
				org.joda.time.DateTime dt = new org.joda.time.DateTime(timeInMillis);		
				// Formatted in the JVM's default time zone with a colon offset, e.g.
				// 2001-12-25T20:37:28-05:00 in a zone five hours behind UTC, which
				// STD_DATETIME_PATTERN accepts again on input.
				ret = dt.toString("yyyy-MM-dd'T'HH:mm:ssZZ");
				break;
			case DATE_TYPE:
				Date date = (Date) value;
				ret = date.toString();
				break;
			case TIME_TYPE:
				Time time = (Time) value;
				ret = time.toString();
				break;
			default:
				ret = value;
				break;
		}
		
		return ret;
	}

	/**
	 * Unwraps the schema field's subfields and delegates to the list-based overload.
	 */
	private Map<Object,Object> convertSchemaFieldValue(Object value, Field schemaField, boolean isInput) {
		SchemaFieldType schemaFieldType = (SchemaFieldType) schemaField.getType();
		List<Field> fields = schemaFieldType.getFields();
		return convertSchemaFieldValue(value, fields, isInput);
	}

	/**
	 * Builds a map with exactly one entry per schema subfield, in schema order, holding null where
	 * the source had no value. Keys not in the schema are dropped, unlike at the top level. The
	 * value must be a Map, and a null value throws when it is read.
	 */
	@SuppressWarnings("unchecked")
	private Map<Object,Object> convertSchemaFieldValue(Object value, List<Field> fields, boolean isInput) {
		Map<Object,Object> newValues = new LinkedHashMap<Object,Object>();
		Map<Object,Object> values = (Map<Object,Object>)value;
		
		Field field;
		Object v = null;
		for (int i  = 0; i < fields.size(); i++) {
			field = fields.get(i);
			v = null;
			if (field.getType() instanceof ConcreteFieldType) {
				if(isInput)
					v = convertInputConcreteFieldValue(values.get(field.getName()), field.getType().getName());
				else 
					v = convertOutputConcreteFieldValue(values.get(field.getName()), field.getType().getName());
			}
			
			if (field.getType() instanceof ListFieldType) {
				v = convertListFieldValue(values.get(field.getName()), field, isInput);
			}
			
			if (field.getType() instanceof SchemaFieldType) {
				v = convertSchemaFieldValue(values.get(field.getName()), field, isInput);
			}
			
			newValues.put(field.getName(), v);
		}
		return newValues;
	}

	/**
	 * Converts each non-null element by the list's element type; nulls are skipped, so [1, null,
	 * 2] becomes two entries. A null list returns null rather than an empty list.
	 */
	@SuppressWarnings({ "unchecked" })
	private List<Object> convertListFieldValue(Object value, Field field, boolean isInput) {
				
		ListFieldType listFieldType = (ListFieldType) field.getType();
		FieldType fieldType = listFieldType.getFieldType();
		
		List<Object> newValues = new ArrayList<Object>();
		
		List<Object> values = (List<Object>) value;
		if (values == null) return null;
		if (fieldType instanceof ConcreteFieldType) {
			for(Object v: values) {
				if(v != null) {
					if(isInput)
						newValues.add(convertInputConcreteFieldValue(v, fieldType.getName()));
					else
						newValues.add(convertOutputConcreteFieldValue(v, fieldType.getName()));
				}
			}
		}

		if (fieldType instanceof SchemaFieldType) {
			for(Object v: values) {
				if(v!= null)
					newValues.add(convertSchemaFieldValue(v, ((SchemaFieldType) fieldType).getFields(), isInput));
			}
		}	
		return newValues;
	}

	/**
	 * Only the first port's schema is consulted, both for conversion and for reporting input
	 * names.
	 */
	private List<Field> getInputFields(StageMetadata stageMetadata) {
		Port inputPort = stageMetadata.getStageInterface().getInputPorts().get(0);		
		return inputPort.getSchema().getFields();		
	}

	private List<Field> getOutputFields(StageMetadata stageMetadata) {
		Port outputPort = stageMetadata.getStageInterface().getOutputPorts().get(0);	
		return outputPort.getSchema().getFields();

	}

}
