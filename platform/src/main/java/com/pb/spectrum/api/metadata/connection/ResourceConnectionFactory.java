package com.pb.spectrum.api.metadata.connection;

import java.util.Map;

/** Creates connections of a resource connection type; a module names its class in rcm.xml. */
public interface ResourceConnectionFactory {

	/** Opens a connection with the values of the type's properties; the caller closes it. */
	AutoCloseable createConnection(Map<String, String> properties) throws Exception;
}
