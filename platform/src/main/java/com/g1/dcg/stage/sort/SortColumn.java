package com.g1.dcg.stage.sort;

public class SortColumn {
}
