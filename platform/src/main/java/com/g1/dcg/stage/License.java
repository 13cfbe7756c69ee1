package com.g1.dcg.stage;

/**
 * Tells a stage whether the licence module it belongs to is licensed.
 */
public interface License {

    boolean isLicensed();
}
