package com.g1.dcg.activity;

public interface ActivityLocationStrategyFactory {
    /** The strategy that serves the given file-system path. */
    ActivityLocationStrategy getStrategy(String fileSystemPath);
}
