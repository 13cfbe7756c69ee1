package com.g1.dcg.stage.sort;

import java.util.Iterator;

/** Orders a set of sort indexes and reads the rows back in order. */
public interface Sorter {
    void sort();

    Iterator getRowIterator();

    long getCount();
}
