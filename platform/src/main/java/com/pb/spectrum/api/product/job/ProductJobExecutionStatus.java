package com.pb.spectrum.api.product.job;

public class ProductJobExecutionStatus {
}
