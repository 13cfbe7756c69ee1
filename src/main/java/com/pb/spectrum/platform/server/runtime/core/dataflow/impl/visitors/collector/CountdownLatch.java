/*
 * The Latch a collector stage waits on until every upstream writer feeding it has closed.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.collector;

import com.g1.dcg.platform.Latch;

import java.util.concurrent.CountDownLatch;

public class CountdownLatch implements Latch {

    private final CountDownLatch latch;

    public CountdownLatch(int count) {
        latch = new CountDownLatch(count);
    }

    public void countDown() {
        latch.countDown();
    }

    @Override
    public void await() throws InterruptedException {
        latch.await();
    }
}
