package com.g1.dcg.stage.sort;

import java.io.Serializable;

/**
 * A sort key: the field name, its type (0 string, 1 integer, 2 long, 3 float, 4 double, 5 boolean,
 * 6 date, 7 datetime, 8 time, 9 big decimal), the order (1 ascending, -1 descending), where nulls
 * go and whether strings are trimmed.
 */
public class SortColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int ASCENDING = 1;

    private String name;
    private int type;
    private int order = ASCENDING;
    private NullPrecedenceType nullPrecedence = NullPrecedenceType.DEFAULT;
    private TrimType trim = TrimType.NONE;

    public SortColumn() {
    }

    public SortColumn(String name, int type, int order) {
        this.name = name;
        this.type = type;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public NullPrecedenceType getNullPrecedence() {
        return nullPrecedence;
    }

    public void setNullPrecedence(NullPrecedenceType nullPrecedence) {
        this.nullPrecedence = nullPrecedence;
    }

    public TrimType getTrim() {
        return trim;
    }

    public void setTrim(TrimType trim) {
        this.trim = trim;
    }

    @Override
    public String toString() {
        return name + (order < 0 ? " desc" : " asc");
    }
}
