package com.pb.spectrum.api.product.service;

/** The platform's service look-up handed to deployed modules. */
public class ProductServiceManagerImpl implements ProductServiceManager {
}
