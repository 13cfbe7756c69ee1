package com.pb.spectrum.api.product.job;

public interface ProductJobExecutor {
}
