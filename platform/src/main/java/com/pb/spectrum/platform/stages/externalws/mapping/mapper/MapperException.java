package com.pb.spectrum.platform.stages.externalws.mapping.mapper;

/**
 * A schema that cannot be mapped, or data that does not fit the mapping.
 */
public class MapperException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MapperException(String message) {
        super(message);
    }

    public MapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
