package com.g1.dcg.stage.sort;

/** Where null keys sort: by the system setting (DEFAULT), before all values, or after them. */
public enum NullPrecedenceType {
    DEFAULT, SMALLEST, LARGEST
}
