/*
 * Outcome that the model manager reports in each reply.
 */
package com.pb.spectrum.iem;

public enum ResponseType {
    SUCCESS,
    ERROR
}
