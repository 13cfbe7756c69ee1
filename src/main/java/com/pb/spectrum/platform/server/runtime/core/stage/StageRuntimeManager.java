/*
 * Declares how stage registrations are added, removed and looked up, and also provides stage
 * runtimes and settings validation through the interfaces it extends. Lookups go by stage name
 * alone, by name plus server ID, or by what is held locally. Removal works by name, by name plus
 * server, or for every registration of a server, and shouldUnregister decides for a single
 * registration and force flag whether it should go.
 */
package com.pb.spectrum.platform.server.runtime.core.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.stage.StageSettingsValidator;

import java.util.Collection;

/**
 * Manages stage registrations.
 */
public interface StageRuntimeManager extends StageRuntimeProvider, StageSettingsValidator {
    
    /**
     * Name of the runtime setting used to override the server ID that registers the stage.
     */
    public static final String SERVER_ID_OVERRIDE_PROPERTY = "__g1_internal_server_id_override_property__";

    /**
     * Registers a new stage for the runtime manager
     * 
     * @param stage the StageRegistration to register
     * @param overwrite should this overwrite any existing registration of the stage.
     * @throws StageRuntimeException if unable to register the stage.
     */
    public void register(StageRegistration stage, boolean overwrite) throws StageRuntimeException;

    /**
     * Shortest form: only the stage name, with no server and no force flag.
     */
    public void unregister(String stageName);

    /**
     * Same as the name-only form, with a force flag added.
     */
    public void unregister(String stageName, boolean force);

    /**
     * Names the server whose registration of this stage is meant, as well as the force flag.
     */
    public void unregister(String stageName, ServerDefinition server, boolean force);

    /**
     * Applies to every registration tied to the given server, with a force flag.
     */
    public void unregisterAll(ServerDefinition server, boolean force);

    /**
     * Looks up by name alone; the two-argument form also selects by server ID.
     */
    public StageRegistration getRegisteredStage(String stageName);

    /**
     * Returns the registered stage with the given name for the given server ID.
     * 
     * @param stageName
     *            the name of the stage to retrieve
     * @param serverId
     *            the server ID the stage will execute on.
     * 
     * @return the StageRegistration or null if there is no such stage registered.
     */
    public StageRegistration getRegisteredStage(String stageName, String serverId);

    public Collection<StageRegistration> getRegisteredStages();

    /**
     * Returns true if the stage name specified is available (not already registered).
     */
    public boolean isStageNameAvailable(String stageName);

    /**
     * Returns the stage registration held locally for the stage name specified.
     * 
     * @return the registration if found on this server, null if the stage is not found.
     */
    public StageRegistration getLocalRegisteredStage(String stageName);

    /**
     * Determines if the registered stage should be unregistered.
     * 
     * @param registeredStage The stage registration to check.
     * @return true if the registered stage should be unregistered. False if it should not be unregistered.
     */
    public boolean shouldUnregister(StageRegistration registeredStage, boolean force);

    /**
     * Judges from a dataflow stage definition whether that stage may be overwritten, and may throw
     * ValidationException while doing so.
     */
    public boolean isOverwritableStage(DataflowStageDefinition stage) throws ValidationException;

    /**
     * Answers from the stage name alone whether the stage is a subflow.
     */
    public boolean isSubflowStage(String stageName);

}
