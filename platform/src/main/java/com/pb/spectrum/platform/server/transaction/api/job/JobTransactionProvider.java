package com.pb.spectrum.platform.server.transaction.api.job;

public interface JobTransactionProvider {
}
