/*
 * A Runnable unit of work that owns one Dataflow and binds it to a dataflow id, a process id, a
 * user, a run mode, context values and a list of comments. StageContextVisitors registered as
 * post-build visitors are used by postBuild, and accept handles a visitor as the first stage is
 * about to run. Callers control execution through pause, resume, cancel and fail, each of which
 * may throw. They observe it through getState, the EventDispatcher and registerListener. The
 * top-level flag separates processes submitted by an agent from microflows, which also carry a
 * parent Dataflow.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Represents a unit of work running a Dataflow
 */
public interface DataflowProcess extends Runnable, Visitable<StageContextVisitor> {

    /**
     * @return ID of the dataflow
     */
    String getDataflowId();

    /**
     * return the unique id of the process
     * @return process id
     */
    String getProcessId();

    /**
     * @return Dataflow controlled by the process
     */
    Dataflow getDataflow();

    /**
     *
     * @param parent
     */
    void setParentDataflow(Dataflow parent);

    /**
     * Returns what setParentDataflow stored; the Dataflow interface documents its own parent as
     * null for main flows.
     */
    Dataflow getParentDataflow();

    /**
     * Comments added through addComment, which is declared to throw.
     */
    List<String> getComments();

    /**
     * @param runMode
     */
    void setRunMode(RunMode runMode);

    /**
     * @param user
     *            The user's login id.
     */
    void setUser(String user);

    /**
     * Dispatcher for this process; DataflowFactory's create methods each take one as a parameter.
     */
    EventDispatcher getEventDispatcher();

    /**
     * @param name
     * @param value
     */
    void addContextValue(String name, String value);

    /**
     * Whether this process was submitted directly by an agent. Set to false for microflows
     * @param isTopLevel
     */
    void setTopLevelProcess(boolean isTopLevel);

    /**
     * Reflects setTopLevelProcess, which its documentation says is false for microflows.
     */
    boolean isTopLevelProcess();

    /**
     * Executes the dataflow process
     */
    @Override
    void run();

    /**
     * @param runMode
     * @param cacheOnly
     */
    void run(RunMode runMode, Map<String, String> cacheOnly);

    /**
     * Suspends the current execution of the Dataflow
     */
    public void pause() throws Exception;

    /**
     * Resumes the execution of the Dataflow
     */
    public void resume() throws Exception;

    /**
     * Cancels the execution of the Dataflow
     */
    public void cancel(String reason) throws Exception;

    /**
     * @param reason
     */
    public void fail(String reason) throws Exception;

    /**
     * @param comment
     */
    void addComment(String comment) throws Exception;

    /**
     *
     * @param postBuildVisitor
     */
    public void addPostBuildVisitor(StageContextVisitor postBuildVisitor);

    /**
     * Visit the dataflow
     */
    public void postBuild() throws Exception;

    /**
     *
     * @param preExecuteVisitor
     */
    public void addPreExecuteVisitor(StageContextVisitor preExecuteVisitor);

    /**
     * Visit the dataflow as the first stage about to be executed.
     *
     * @param visitor
     */
    @Override
    public void accept(StageContextVisitor visitor) throws Exception;

    /**
     * @param listener
     * @param eventType
     */
    public void registerListener(EventListener listener, Class eventType);

    /**
     * get dataflow process setting
     * @param settingName name of the setting to retrieve
     * @return setting value
     */
    public String getSetting(String settingName);

    /**
     * return the running state of the dataflow process
     * @return dataflow process state
     */
    public DataflowProcessState getState();

    /**
     * Indicates whether this dataflow should be run in a remote JVM
     * @param remote
     */
    void setRemote(boolean remote);

    /**
     * Uses the same element type as Dataflow.getFileResources, which collects resources added
     * through addFileResource.
     */
    Collection<FileResource> getFileResources();
}
