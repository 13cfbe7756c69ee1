package com.g1.dcg.license;

/** The platform's source of licence information, handed to deployed modules. */
public interface LicenseFactory {
}
