/*
 * Runs the stage runners of one dataflow on a supplied executor and lets the caller wait for all
 * of them. startStage submits each runner, wrapped so it runs under the authentication captured
 * when this service was built, and keeps its Future. Each stopStage counts down a latch sized by
 * the constructor's count. submit blocks until the latch reaches zero, then waits on every Future
 * and logs failures instead of throwing them.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.server.security.SecurityHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;

public class DataflowExecutorService {

	private static Log log = LogFactory.getLog(DataflowExecutorService.class);
	private Collection<Future> futures = Collections.synchronizedList(new ArrayList());
    private ExecutorService executor;
    private CountDownLatch latch;	
	private Authentication authentication;
	private SecurityHelper securityHelper;

	
	public DataflowExecutorService(ExecutorService executor, int count, SecurityHelper securityHelper) {
		super();
		this.executor = executor;
		// count must equal the number of stopStage calls expected; if there are fewer calls,
		// submit keeps waiting.
		latch = new CountDownLatch(count);
		this.securityHelper = securityHelper;
		// Captured on the constructing thread so it can be set again on each worker thread.
		authentication = SecurityHelper.getAuthentication();
	}
	
	/**
	 * This method waits for all the stage runners to complete. 
	 * @throws InterruptedException
	 */
	public void submit() throws InterruptedException {
		latch.await();
		
		//check if any stage runner failed
		for(Future future : futures) {
			try {
				// get also waits for runners still in progress; an ExecutionException is only
				// logged, so a failed stage does not make submit throw.
				future.get();
			} catch (ExecutionException e) {
				log.warn("Error getting from future", e);
			}
		}
	}

	public void startStage(StageRunner stageRunner) {
		futures.add(executor.submit(new AuthenticatedStageRunner(stageRunner)));
	}

	public void stopStage(StageRunner stageRunner) {
		// The runner argument is not used; any call counts the latch down by one.
		latch.countDown();
	}

	public synchronized List invokeAll(Collection tasks) throws InterruptedException {
		return executor.invokeAll(tasks);
	}

	public boolean isFinished() {
		// True once stopStage has been called count times.
		return latch.getCount() == 0;
	}
	
	//Just wrapper class to set the authentication
	private class AuthenticatedStageRunner implements Callable {
		private StageRunner stageRunner;
		AuthenticatedStageRunner(StageRunner runner) {
			stageRunner = runner;
		}
		public Object call() throws Exception {
			try {
				if (securityHelper != null){
					// Sets the captured authentication on the worker thread before the runner
					// runs, and logs out in finally so the pooled thread does not carry it into
					// its next task.
					securityHelper.setAuthentication(authentication);
				}
				return stageRunner.call();
			} finally {
				if (securityHelper != null){
					securityHelper.logout();
				}
			}
		}
	}
}
