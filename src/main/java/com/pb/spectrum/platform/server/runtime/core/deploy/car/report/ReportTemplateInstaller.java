/*
 * Registers each report template specification of a RuntimeCarDeployment with the
 * ReportRuntimeManager against the local server, and unregisters the same specifications on
 * uninstall. The manager and the local server provider come from setters and have to be set first.
 * Failures reported by the manager reach the caller as DeploymentException in both directions.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.report;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;

import java.util.Collection;

public class ReportTemplateInstaller implements Installer
{

    private ReportRuntimeManager reportRuntimeManager;
    private LocalServerProvider localServerConfigProvider;

    public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
        this.reportRuntimeManager = reportRuntimeManager;
    }
    
    public void setLocalServerConfigurationProvider(LocalServerProvider configProvider)
    {
        this.localServerConfigProvider = configProvider;
    }
    

    /*
     * (non-Javadoc)
     * @see com.g1.dcg.server.deploy.Installer#accepts(java.lang.Object)
     */
    @Override
    public boolean accepts(Object o) {
        return (o instanceof RuntimeCarDeployment);
    }

    @Override
    @SystemMethod
    public void install(Object o) throws DeploymentException {
        assert (o instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
        Collection<ReportTemplateSpecification> reportSpecs = deployment.getReportTemplateSpecifications();

        // A null collection means there are no templates; otherwise specs are registered in the
        // collection's iteration order.
        if (reportSpecs != null) {
            for (ReportTemplateSpecification spec : reportSpecs) {
                // Any exception from one registration is wrapped and thrown at once, so templates
                // after it are not registered while those before it stay registered.
                try {
                    this.reportRuntimeManager.registerTemplate(spec, this.localServerConfigProvider.getLocalServer());
                }
                catch (Exception e) {
                   throw new DeploymentException(e);
                }
            }
        }
    }

    @Override
    public void uninstall(Object o) throws DeploymentException {
        assert (o instanceof RuntimeCarDeployment);

        // The try covers the whole loop, so the first ReportRuntimeException ends unregistration
        // of the remaining specs; runtime exceptions pass through without being wrapped.
        try {
            RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
            Collection<ReportTemplateSpecification> reportSpecs = deployment.getReportTemplateSpecifications();

            if (reportSpecs != null) {
                for (ReportTemplateSpecification spec : reportSpecs) {

                    // The local server is looked up again for each spec, the same way install does
                    // it.
                    this.reportRuntimeManager.unregisterTemplate(spec, this.localServerConfigProvider.getLocalServer());
                }
            }
        }
        catch (ReportRuntimeException e) {
            throw new DeploymentException(e);
        }
    }
}
