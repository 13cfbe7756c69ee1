package com.g1.dcg.platform;

/**
 * Given to a collector stage: released when every upstream port has been read to its end.
 */
public interface Latch {

    void await() throws InterruptedException;
}
