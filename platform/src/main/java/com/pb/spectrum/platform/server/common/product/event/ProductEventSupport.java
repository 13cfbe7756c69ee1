package com.pb.spectrum.platform.server.common.product.event;

public class ProductEventSupport {
}
