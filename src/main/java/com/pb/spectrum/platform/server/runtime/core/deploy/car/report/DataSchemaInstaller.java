/*
 * Registers a deployment's data schema with the ReportRuntimeManager for the local server, named
 * by the deployment's application display name, and unregisters it by that same name. Both
 * collaborators are injected through setters before use. A ReportRuntimeException from
 * registration is rethrown as a DeploymentException, the only checked exception install declares.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.report;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

public class DataSchemaInstaller implements Installer
{

    private ReportRuntimeManager reportRuntimeManager;
    private LocalServerProvider localServerConfigProvider;
    
    public void setReportRuntimeManager(ReportRuntimeManager runtimeMgr)
    {
        this.reportRuntimeManager = runtimeMgr;
    }
    
    public void setLocalServerConfigurationProvider(LocalServerProvider configProvider)
    {
        this.localServerConfigProvider = configProvider;
    }
    
    @Override
    public boolean accepts(Object o)
    {
        return (o instanceof RuntimeCarDeployment);
    }

    @Override
    @SystemMethod
    public void install(Object o) throws DeploymentException
    {
        try
        {
            RuntimeCarDeployment carDeployment = (RuntimeCarDeployment) o;
            DataSchema dataSchema = carDeployment.getDataSchema();
            
            // Deployments without a data schema skip registration entirely.
            if (dataSchema != null)
            {
                // The display name is the registration key, so uninstall has to derive it the same
                // way to reach the same entry.
                String name = carDeployment.getAppContext().getDisplayName();
                this.reportRuntimeManager.registerDataSchema(this.localServerConfigProvider.getLocalServer(), name, dataSchema);
            }
        }
        catch (ReportRuntimeException e)
        {
            throw new DeploymentException(e);
        }
    }

    @Override
    public void uninstall(Object o) throws DeploymentException
    {
        // Here the manager is asked to unregister the display name for every deployment, without
        // checking for a schema first, and exceptions are not caught.
        RuntimeCarDeployment carDeployment = (RuntimeCarDeployment) o;
        String name = carDeployment.getAppContext().getDisplayName();
        this.reportRuntimeManager.unregisterDataSchema(this.localServerConfigProvider.getLocalServer(), name);
    }

}
