package com.g1.dcg.license;

/** The platform's licence source handed to deployed modules; no licence is installed. */
public class LicenseFactoryImpl implements LicenseFactory {
}
