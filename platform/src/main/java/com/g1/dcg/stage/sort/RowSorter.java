package com.g1.dcg.stage.sort;

import com.g1.dcg.stage.DataMap;

import java.util.Iterator;

/** Sorts rows: add them all, sort once, then read them back in order. */
public interface RowSorter {
    void add(DataMap row) throws SortException;

    void sort() throws SortException;

    Iterator getRowIterator();

    long getCount();
}
