package com.pb.spectrum.platform.server.common.audit.core.marshal;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

/**
 * JSON form of audit log entries: the timestamp as epoch milliseconds, empty values left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class LogEntryMixin {

    @JsonFormat(shape = JsonFormat.Shape.NUMBER)
    public abstract Date getTimestamp();
}
