/*
 * Adapts a TypeRuntimeProvider to TypeManager by passing each of the three lookups straight to it
 * and returning its result.
 */
package com.g1.dcg.stage.type;

import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeProvider;

/** The TypeManager of the server: names and classes of the types its type runtime has registered. */
public class RuntimeTypeManager implements TypeManager {
	private final TypeRuntimeProvider typeRuntimeProvider;

	/**
	 * The provider is not checked here; a null one fails with a NullPointerException at the first
	 * lookup.
	 */
	public RuntimeTypeManager(TypeRuntimeProvider typeRuntimeProvider) {
		this.typeRuntimeProvider = typeRuntimeProvider;
	}

	@Override
	public Class getTypeClass(String typeName) throws TypeConverterException {
		return typeRuntimeProvider.getTypeClass(typeName);
	}

	@Override
	public String getTypeName(Class typeClass) throws TypeConverterException {
		return typeRuntimeProvider.getTypeName(typeClass);
	}

	@Override
	public String getDefaultPattern(String typeName) throws TypeConverterException {
		return typeRuntimeProvider.getDefaultPattern(typeName);
	}
}
