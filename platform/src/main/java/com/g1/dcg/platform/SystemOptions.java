package com.g1.dcg.platform;

import java.io.Serializable;

/**
 * The server-wide options as a stage sees them.
 */
public interface SystemOptions {

    Serializable getOption(String name);
}
