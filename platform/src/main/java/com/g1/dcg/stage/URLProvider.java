package com.g1.dcg.stage;

import java.net.URL;

/**
 * Settings (or a part of them) that name a stream location by URL.
 */
public interface URLProvider {

    URL getUrl();

    void setUrl(URL url);
}
