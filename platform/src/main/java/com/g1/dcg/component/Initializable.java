package com.g1.dcg.component;

/** A component that must be initialized before its first use. */
public interface Initializable {
	void initialize() throws Exception;
}
