package com.pb.spectrum.api.audit.log;

public @interface Audit {
}
