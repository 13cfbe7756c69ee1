package com.g1.dcg.activity;

import java.io.File;
import java.net.URL;

/** Resolves an activity location URL to a file on this server. */
public abstract class ActivityLocationStrategy {
    public abstract File getFile(URL url) throws Exception;
}
