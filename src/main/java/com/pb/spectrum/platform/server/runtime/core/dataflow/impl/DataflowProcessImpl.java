/*
 * Runs one dataflow and tracks its state for callers on other threads. The constructor wires a
 * pause gate into a port decorator that is applied at postBuild. run initializes the dataflow,
 * applies pre-execute visitors once, executes it and any reports, and always cleans up and fires a
 * final state event. pause, resume, cancel and fail change the state under the object's lock:
 * pause and resume close and open the shared gate, while cancel and fail abort the dataflow.
 * State, started and completed events go to the dispatcher only for a top-level process.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.logging.Slf4JLoggerStack;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.StateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause.PausePortDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause.PauseThreadGate;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *implementation of a <code>DataflowProcess</code>
 */
@SecuredRunnable
public class DataflowProcessImpl implements DataflowProcess {

    private static final Log log = LogFactory.getLog(DataflowProcessImpl.class);

    private String processId;
    private Dataflow dataflow;
    private Map settings;

    private List<String> comments;
    /**
     * Starts in READY, which cancel accepts but pause, resume and fail reject.
     */
    private DataflowProcessState state = DataflowProcessState.READY;

    /**
     * Closed by pause and opened by resume; the same gate is handed to the PausePortDecorator
     * registered in the constructor.
     */
    private PauseThreadGate pauseGate;
    /**
     * When false, fireStateChangeEvent publishes nothing, so state changes stay internal.
     */
    private boolean topLevelProcess = true;

    private EventDispatcher dispatcher;

	private RunMode localRunMode;
	
	private List<StageContextVisitor> postBuildVisitors;
	/**
	 * Each applied flag makes its visitor list run at most once per instance, even if postBuild or
	 * run is called again; visitors added afterwards are never applied.
	 */
	private boolean postBuildVisitorsApplied;
	
	private List<StageContextVisitor> preExecuteVisitors;
	private boolean preExecuteVisitorsApplied;
			
    public DataflowProcessImpl(String processId, Dataflow dataflow,EventDispatcher dispatcher) {
        this.processId = processId;
        if (dataflow == null) {
            throw new IllegalArgumentException("Cannot provide a null dataflow");
        }
        this.dataflow = dataflow;
        this.dispatcher = dispatcher;
        this.settings = new Hashtable();        
        // Synchronized because cancel or fail may add comments from other threads while run
        // appends its own.
        comments = Collections.synchronizedList(new ArrayList());
        addContextValue("DataflowName" , dataflow.getId());

        postBuildVisitors = new ArrayList<StageContextVisitor>();
        preExecuteVisitors = new ArrayList<StageContextVisitor>();
        
        pauseGate = new PauseThreadGate();
        PausePortDecorator decorator = new PausePortDecorator(pauseGate);
        // The pause decorator is first in the post-build list and takes effect only once postBuild
        // is called.
        addPostBuildVisitor(decorator);
    }

    public String getProcessId() {
        return processId;
    }

	public void setParentDataflow(Dataflow parent) {
		dataflow.setParent(parent);
	}
	
	public Dataflow getParentDataflow() {
		return dataflow.getParent();
	}	

	/**
	 * Read-only view; it still reflects comments added later.
	 */
	public List<String> getComments() {
		return Collections.unmodifiableList(comments);
	}

	/**
	 * @param runMode
	 * stored locally and used by {@link #run()}
	 */
	public void setRunMode(RunMode runMode) {
		localRunMode = runMode;
	}

    public void setUser(String user) {
        dataflow.setContextValue("CurrentUser", user);
    }
	
	public EventDispatcher getEventDispatcher() {
		return dispatcher;
	}

	public String getDataflowId() {
		return dataflow.getId();
	}

    public void addContextValue(String key , String value) {
        dataflow.setContextValue(key , value);
    }

    public void setTopLevelProcess(boolean flag) {
        topLevelProcess = flag;
    }

    public boolean isTopLevelProcess() {
        return topLevelProcess;
    }

    public void run() {
		// Falls back to BATCH when setRunMode was never called; options are always null on this
		// path.
		if(localRunMode != null) {
			run(localRunMode, null);
		} else {
			run(RunMode.BATCH, null);
		}
    }
    
    public void run(RunMode runMode, Map<String,String> options) {
		
        Monitor monitor = MonitorFactory.start("DataflowProcess");
        try {
			
			String dataflowId = dataflow.getId();
			// Checked only when assertions are enabled.
			assert dataflowId != null && dataflowId.length() != 0;
			// The logger name is pushed here and popped in the finally block below, even on
			// failure.
			String logName = "com.g1.dcg.component." + dataflowId;
			Slf4JLoggerStack.push(logName);
			addContextValue("g1server.logName",logName);

			setState(DataflowProcessState.RUNNING);
            
			// The run mode is set before the event so the DataflowStartedEvent fired with RUNNING
			// reads this mode from the dataflow.
			dataflow.setRunMode(runMode);
			fireStateChangeEvent(); 
            
			dataflow.initialize();

			// Pre-execute visitors are applied after initialize and before run, and only on the
			// first call.
			if(preExecuteVisitorsApplied == false)
			{
				accept(preExecuteVisitors);
				preExecuteVisitorsApplied = true;
			}

			dataflow.run(options);
						
            // If another thread moved the state to a dead one during dataflow.run, reports are
            // skipped and that state is kept rather than overwritten by SUCCEEDED.
            if (!state.isDead()) {
                try {
                    if (dataflow.hasReports() && setStateUnlessDead(DataflowProcessState.REPORTING, null)) {
                        fireStateChangeEvent();
                        dataflow.runReports();                                        
                    }
                    setStateUnlessDead(DataflowProcessState.SUCCEEDED, null);
                }catch(Exception e) {
                	// A reporting failure still ends in SUCCEEDED, with the exception's toString
                	// recorded as a comment.
                	if(log.isDebugEnabled())
                		log.debug("Reporting Exception",e);
                    //reporting exceptions do not fail the process
					setStateUnlessDead(DataflowProcessState.SUCCEEDED,e.toString());
                }
            }                                   
        } catch (RuntimeException e) {
            // Runtime exceptions propagate unchanged; checked ones below are wrapped in
            // DataflowRuntimeException. Both record FAILED with a comment built from the
            // exception.
            setState(DataflowProcessState.FAILED,e);
            throw e;
        } catch (Exception e) {
            setState(DataflowProcessState.FAILED,e);
            throw new DataflowRuntimeException(e);
        } finally {
            try {
                // Cleanup always runs; its own failure is logged rather than thrown, so it cannot
                // replace an exception from the try block.
                dataflow.cleanup();
            } catch(Exception e) {
            	log.error("Error during dataflow cleanup" , e);
            } finally {
                // The inner finally pops the logger name and stops the monitor even if cleanup
                // throws an Error.
                Slf4JLoggerStack.pop();
                monitor.stop();
            }
            // Publishes the final state, including FAILED before the exception leaves run.
            fireStateChangeEvent();
        }            
    }

	public void pause() throws Exception {

    	if(log.isTraceEnabled())
    		log.trace("Pausing" + getProcessId());
    	
      // Pausing twice is a no-op; any state other than PAUSED or RUNNING throws
      // IllegalStateException.
      if ( getState().equals(DataflowProcessState.PAUSED) )
         return;  // already paused!

      if ( getState().equals(DataflowProcessState.RUNNING) ) {
    	  synchronized (this) {  
          if ( getState().equals(DataflowProcessState.PAUSED) )
             return;  // already paused!
          if ( !getState().equals(DataflowProcessState.RUNNING) )
             throw new IllegalStateException("state=" + getState() + ": can pause a dataflow only if it is " + DataflowProcessState.PAUSED + " or " + DataflowProcessState.RUNNING);
          setState(DataflowProcessState.PAUSED);    
          pauseGate.close();       
  		    fireStateChangeEvent();		  
    		  // Wakes one thread waiting on this object's monitor, if any; resume, cancel and fail
    		  // end their locked blocks the same way.
    		  notify();
         }
      } else
         throw new IllegalStateException("state=" + getState() + ": can pause a dataflow only if it is " + DataflowProcessState.PAUSED + " or " + DataflowProcessState.RUNNING);
    }

    public void resume() throws Exception {
    	    	
    	if(log.isTraceEnabled())
    		log.trace("Resuming " + getProcessId());
    	      
      // Resuming a running process is a no-op; any state other than RUNNING or PAUSED throws.
      if ( getState().equals(DataflowProcessState.RUNNING) ) 
         return;   // already running!

      if ( getState().equals(DataflowProcessState.PAUSED) ) {
    	  synchronized (this) {  
            setState(DataflowProcessState.RUNNING);   
            pauseGate.open(); 
    	    // With state RUNNING again, this also fires a new DataflowStartedEvent for a top-level
    	    // process.
    	    fireStateChangeEvent();		  
    		  notify();
        }
      } else
         throw new IllegalStateException("state=" + getState() + ": can resume a dataflow only if it is " + DataflowProcessState.RUNNING + " or " + DataflowProcessState.PAUSED);
    }

    public void cancel(String comment) throws Exception {
			
    	if(log.isTraceEnabled())
    		log.trace("Canceling " + getProcessId());
    	
        // Cancelling a dead process is a no-op. READY, RUNNING and PAUSED become CANCELLED;
        // REPORTING only logs a warning and keeps reporting, and any other state is just
        // debug-logged.
        if (getState().isDead()) {
            return;   // already canceled or completed
        }
        if ( getState().equals(DataflowProcessState.RUNNING) || getState().equals(DataflowProcessState.PAUSED) || 
        		 getState().equals(DataflowProcessState.READY) ) {          
        	synchronized (this) {      
             setState(DataflowProcessState.CANCELLED);   
             dataflow.abort();
             // The comment is added before the event fires, so listeners reading the event's
             // comments see it.
             addComment(comment);
             fireStateChangeEvent();
             notify();
         } 
      } else if ( getState().equals(DataflowProcessState.REPORTING) ) {
    	  log.warn("Cannot cancel dataflow while it is in " + DataflowProcessState.REPORTING + " state");
      } else {
    	  if(log.isDebugEnabled())
    		  log.debug("Cancelling dataflow process with state: " + getState());
      }
    }

	public void addComment(String comment) {
		// Null comments are dropped, which lets setState and cancel pass null freely.
		if (comment != null) {
			comments.add(comment);
		}
	}

    public void fail(String comment) throws Exception {
 	
    	if(log.isTraceEnabled())
    		log.trace("Failing " + getProcessId());      
      // Only RUNNING and PAUSED can fail; FAILED is a no-op, and READY, CANCELLED or any other
      // state throws. Unlike cancel, no event is fired here; when run is in progress its finally
      // block publishes the state.
      if (getState().equals(DataflowProcessState.FAILED)) {
         return;   // already failed
      }
        if ( getState().equals(DataflowProcessState.RUNNING) || getState().equals(DataflowProcessState.PAUSED) ) {          
      	synchronized (this) {      
    	         setState(DataflowProcessState.FAILED);            
    	         dataflow.abort();
    	         addComment(comment);
    	         notify();
    	     } 
        }else {
         throw new IllegalStateException("state=" + getState() + ": can fail a dataflow only if it is " + DataflowProcessState.RUNNING + ", " + DataflowProcessState.PAUSED + ", or " + DataflowProcessState.FAILED);
      }
    }

	public void addPostBuildVisitor(StageContextVisitor visitor) {		
		postBuildVisitors.add(visitor);
	}
    
    public void postBuild() throws Exception {
    	// Called separately from run; applies the post-build list, including the pause decorator,
    	// the first time only.
    	if(postBuildVisitorsApplied == false) {
    		accept(postBuildVisitors);
    		postBuildVisitorsApplied = true;
    	}    	    	
    }

	public void addPreExecuteVisitor(StageContextVisitor visitor) {		
		preExecuteVisitors.add(visitor);
	}
	
	public void accept(StageContextVisitor visitor) throws Exception {		
		// A null visitor is ignored.
		if(visitor != null){ 
			dataflow.visit(visitor);
		}
	}
	
	private void accept(List<StageContextVisitor> visitors) throws Exception {		
		dataflow.visit(visitors);
	}
	
    public void registerListener(EventListener listener, Class eventType) {
        dispatcher.registerListener(listener, eventType);
    }

    public String getSetting(String key) {
        // Null only if setSettings was given null; a value that is not a String throws
        // ClassCastException here.
        if (settings == null) {
            return null;
        }
        return (String) settings.get(key);
    }

    /**
     * sets the settings for this process
     */
    public void setSettings(Map settings) {
        // Replaces the Hashtable created in the constructor rather than copying into it.
        this.settings = settings;
    }

    public DataflowProcessState getState() {
        return state;
    }
    
    private void setState(DataflowProcessState state, String comment) {
        this.state = state;
		addComment(comment);
    }
    
    private void setState(DataflowProcessState state) {
		setState(state, (String)null);
    }
    
    private synchronized boolean setStateUnlessDead(DataflowProcessState state, String comment) {
        if (this.state.isDead()) {
            return false;
        }
        setState(state, comment);
        return true;
    }
    
    /**
     * The comment takes its name from the root cause's class and its message from t itself: name N
     * with message M gives "N: M", a null message gives "N", a null name gives "M", and both null
     * give an empty string.
     */
    private void setState(DataflowProcessState state, Throwable t) {
		String comment = null;
        if (t != null) {
        	//Regular Exception
            Throwable rootCause = ThrowableUtil.getRootCause(t);
            String name = ThrowableUtil.getUnqualifiedName(rootCause.getClass().getName());
            String message = t.getMessage();
            comment = (name == null ? "" : name) + ((name != null && message != null) ? ": " : "")+ (message == null? "" : message);
        }
        setState(state, comment);
    }
    
    private void fireStateChangeEvent() {
        if (topLevelProcess) {
            // The event shares the live comments list, not a snapshot.
            StateChangeEvent event = new StateChangeEvent(this, this.state, comments);
            dispatcher.fireEvent(event);
        	// Every top-level RUNNING event, from run or resume, also fires DataflowStartedEvent;
        	// any dead state fires DataflowCompletedEvent.
        	if(state.equals(DataflowProcessState.RUNNING)) {
        		dispatcher.fireEvent(new DataflowStartedEvent(dataflow.getRunMode(),this));
        	} else if (state.isDead()) {
        		dispatcher.fireEvent(new DataflowCompletedEvent(this));
        	}
        } 
    }       
		
	@Override
	public void setRemote(boolean flag){
		if(dataflow != null){
			dataflow.setRemote(flag);			
		}
	}

	public Collection<FileResource> getFileResources(){ 
		return dataflow.getFileResources();
	}

	@Override
	public Dataflow getDataflow() {
		return dataflow;
	}
}
