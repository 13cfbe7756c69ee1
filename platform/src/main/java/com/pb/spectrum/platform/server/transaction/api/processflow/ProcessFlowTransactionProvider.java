package com.pb.spectrum.platform.server.transaction.api.processflow;

public interface ProcessFlowTransactionProvider {
}
