package com.g1.dcg.component;

/** A component that releases what it holds when it is disposed of. */
public interface Disposable {
	void dispose();
}
