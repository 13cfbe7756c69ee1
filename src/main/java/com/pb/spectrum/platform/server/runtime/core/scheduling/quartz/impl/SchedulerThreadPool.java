/*
 * Adapts a Spring ThreadPoolTaskExecutor to the Quartz ThreadPool SPI, so the jobs Quartz fires
 * run on the executor's threads. The executor is kept in a static field, so every instance shares
 * whichever executor was set last. setTaskExecutor must run before the size setters, initialize or
 * any other method, or those calls hit a null. The isShutdown flag, set by shutdown, changes the
 * behaviour of runInThread and releases blockForAvailableThreads.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.impl;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.SchedulerConfigException;
import org.quartz.spi.ThreadPool;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The Quartz SchedulerThreadPool uses the spring ThreadPoolTaskExecutor.  Since its factory elements are expected to be set
 * by spring, this class exposes the expected threadpool settings as setters so they can be specified in the bean
 * definitions.
 */
public class SchedulerThreadPool implements ThreadPool
{
	private static final Log log = LogFactory.getLog(SchedulerThreadPool.class);

	/**
	 * Static, so it is shared by every SchedulerThreadPool instance in the class loader.
	 */
	private static ThreadPoolTaskExecutor taskExecutor;
	private boolean isShutdown = false;

	/**
	 * Required init method - must set the injected ThreadPoolTaskExecutor as the thread pool.
	 * @param taskExecutor
	 */
	public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
		SchedulerThreadPool.taskExecutor = taskExecutor;
	}

	/**
	 * Tell the thread pool to run while it isn't shutdown.
	 *
	 * @param runnable
	 *
	 * @return false if the executor rejected the runnable
	 * @see org.quartz.spi.ThreadPool#runInThread(java.lang.Runnable)
	 */
	@Override
	public boolean runInThread(Runnable runnable)
	{
		if (!isShutdown) {
            try {
                taskExecutor.execute(runnable);
                return true;
            }
			catch (TaskRejectedException exc) {
				// Returning false tells Quartz the runnable was not run.
				log.warn("Task rejected by ThreadPoolTaskExecutor.  Probable causes are 1) Thread pool size is too small, 2) Executor is shutting down.", exc);
				return false;
			}
		}
		return false;
	}

	/**
	 * Waits until a thread is available in the executor pool (or the pool is shut down) and returns the number of
	 * available threads.
	 *
	 * @return
	 * @see org.quartz.spi.ThreadPool#blockForAvailableThreads()
	 */
	@Override
	public int blockForAvailableThreads()
	{
		int available = 0;
		// Example: with a max pool size of 10 and 10 active threads, available is 0, so the loop
		// sleeps 500 ms and checks again; with 7 active threads it returns 3. After shutdown the
		// loop exits even when the result is zero or negative.
		while (((available = (taskExecutor.getMaxPoolSize() - taskExecutor.getActiveCount())) <= 0) && (!isShutdown)) {
			try {
				// Interrupts are swallowed, so an interrupted thread keeps polling until a thread
				// frees up or the pool shuts down.
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
				// ignore
			}
		}
		return available;
	}

	/**
	 * Initialize the factory by creating the underlying pool of threads. This should be called one time only,
	 * after all mutators for the thread pool have been called.
	 *
	 * @see org.quartz.spi.ThreadPool#initialize()
	 */
	@Override
	public void initialize() throws SchedulerConfigException
	{
		// Creates the executor's underlying ThreadPoolExecutor. shutdown depends on it through
		// getThreadPoolExecutor, so initialize must be called first.
		taskExecutor.initialize();
	}

	/**
	 * Shuts down the executor and waits up to five minutes for running tasks. The setting "waitForJobs"
	 * is ignored.
	 *
	 * @param waitForJobs
	 * @see org.quartz.spi.ThreadPool#shutdown(boolean)
	 */
	@Override
	public void shutdown(boolean waitForJobs)
	{
		// The flag is raised before the executor shuts down, so runInThread stops handing work to
		// an executor that would reject it.
		isShutdown = true;
		ThreadPoolExecutor executor = taskExecutor.getThreadPoolExecutor();
		executor.shutdown();
		try {
			// Neither a timeout nor an interrupt is reported. The method logs "Shutdown" and
			// returns either way, and tasks may still be running.
			executor.awaitTermination(5, TimeUnit.MINUTES);
		}
		catch (InterruptedException e) {
			// ignore
		}
		log.debug("Shutdown");
	}

	/**
	 * Returns the maximum pool size
	 *
	 * @return maximum pool size
	 */
	@Override
	public int getPoolSize()
	{
		// Reports the maximum pool size, the same figure blockForAvailableThreads measures free
		// capacity against.
		return taskExecutor.getMaxPoolSize();
	}

	/**
	 * Ignored
	 *
	 * @param name
	 */
	@Override
	public void setInstanceId(String name)
	{
		// ignore
	}

	/**
	 * Ignored
	 *
	 * @param name
	 */
	@Override
	public void setInstanceName(String name)
	{
		// ignore
	}

	/**
	 * Sets the core pool size of the executor.
	 *
	 * @param size
	 */
	public void setCorePoolSize(int size) {
		// Like the other size setters, this writes straight to the shared static executor, so
		// setTaskExecutor must already have run.
		taskExecutor.setCorePoolSize(size);
	}

	/**
	 * Sets the queue capacity of the executor.
	 *
	 * @param size
	 */
	public void setQueueCapacity(int size) {
		taskExecutor.setQueueCapacity(size);
	}


	/**
	 * Sets the maximum pool size of the executor.
	 *
	 * @param size
	 */
	public void setMaxPoolSize(int size)
	{
		taskExecutor.setMaxPoolSize(size);
	}

	/**
	 * Ignored, only for spring compatibility
	 *
	 * @param ignore
	 */
	public void setThreadCount(int ignore)
	{
		// ignore
	}

	/**
	 * Ignored, only for spring compatibility
	 *
	 * @param ignore
	 */
	public void setThreadPriority(int ignore) {
		// ignore
	}

	/**
	 * Ignored, only for spring compatibility
	 *
	 * @param ignore
	 */
	public void setThreadsInheritContextClassLoaderOfInitializingThread(boolean ignore) {
		// ignore
	}
}
