package com.g1.dcg.component;

/** A component that reports its version. */
public interface Versionable {
	VersionInfo getVersionInfo();
}
