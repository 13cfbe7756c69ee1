/*
 * Turns platform localized errors or any Throwable into a JAX-RS WebApplicationException whose
 * Response carries a LocalizedErrorInfo as its entity and an HTTP status that defaults to 500. The
 * constructors chain into three super calls. Two of them build the response from an error info
 * alone, and the third also records the Throwable as the cause and takes the exception message
 * from it. Varargs key/value pairs are collected into a map for the error info.
 */
package com.pb.spectrum.platform.server.config.rest.common;

import com.pb.spectrum.platform.server.common.api.KeyValue;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedRuntimeException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class SpectrumWebApplicationException extends WebApplicationException{

	/**
	 * Status used by every constructor that takes no explicit code; it equals
	 * Response.Status.INTERNAL_SERVER_ERROR.
	 */
	public static final int HTTP_CODE = 500;
	
	/**
	 * The localized exception becomes the cause, and its own error info becomes the response body
	 * with status 500.
	 */
	public SpectrumWebApplicationException(SpectrumLocalizedException spectrumException) {
		this(spectrumException, spectrumException.getLocalizedErrorInfo(), HTTP_CODE);
	}

	public SpectrumWebApplicationException(SpectrumLocalizedRuntimeException spectrumException) {
		this(spectrumException, spectrumException.getLocalizedErrorInfo(), HTTP_CODE);
	}

	/**
	 * Lets a caller choose the status; for example, 404 with pairs (id, 7) gives a body whose
	 * params map holds id to 7.
	 */
	public SpectrumWebApplicationException(String localizedMessage, String errorBundleKey, int httpCode, KeyValue... params) {
		this(new LocalizedErrorInfo(localizedMessage, errorBundleKey, createParams(params)), httpCode);
	}

	public SpectrumWebApplicationException(String localizedMessage, String errorBundleKey, KeyValue... params) {
		this(new LocalizedErrorInfo(localizedMessage, errorBundleKey, createParams(params)), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}

	public SpectrumWebApplicationException(LocalizedErrorInfo error) {
		super(error.getMessage(), Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error).build());
	}
	
	public SpectrumWebApplicationException(LocalizedErrorInfo error, int httpCode) {
		super(error.getMessage(), Response.status(httpCode).entity(error).build());
	}

	/**
	 * The message of a plain Throwable is wrapped into a minimal LocalizedErrorInfo so the
	 * response still has a body.
	 */
	public SpectrumWebApplicationException(Throwable throwable) {
		this(throwable, new LocalizedErrorInfo(throwable.getMessage()), HTTP_CODE);
	}
	
	public SpectrumWebApplicationException(Throwable throwable, LocalizedErrorInfo error) {
		this(throwable, error, HTTP_CODE);
	}

	/**
	 * The exception message comes from the Throwable, not from the error info, so the two can
	 * differ.
	 */
	public SpectrumWebApplicationException(Throwable throwable, LocalizedErrorInfo error, int httpCode) {
		super(throwable.getMessage(), throwable, Response.status(httpCode).entity(error).build());
	}

	/**
	 * With no varargs the array is empty and the map is empty; if two pairs share a key, the later
	 * pair's value wins through HashMap.put.
	 */
	private static Map<String, Object> createParams(KeyValue[] params) {
		// Create map from the key value pairs
		Map<String, Object> paramMap = new HashMap<>();
		for(KeyValue keyValue : params){
			paramMap.put(keyValue.getKey(), keyValue.getValue());
		}
		
		return paramMap;
	}
}
