package com.g1.dcg.server.spring;

/** Calls a method by name on a deployed bean. */
public interface BeanInvoker {
	Object invoke(String id, String method, Object... args) throws NoSuchMethodException, IllegalAccessException;
}
