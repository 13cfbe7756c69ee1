/*
 * Builds runtime stage instances for deployed stage specifications by fetching them as beans from
 * a bean registry. The registry must be injected through its setter before createStage is called.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.impl;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.DeployedStageSpecification;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.stage.StageFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageSpecification;

public class DeployedStageFactory implements StageFactory
{
	private BeanRegistry beanRegistry;
	
	public void setBeanRegistry(BeanRegistry registry)
	{
		this.beanRegistry = registry;
	}
	
	@Override
	public Stage createStage(StageSpecification stageSpec)
	{
		// The cast throws ClassCastException for any specification that accepts would reject.
		DeployedStageSpecification deployedStageSpec = (DeployedStageSpecification)stageSpec;
		String name;
		// Component stages are fetched by their component name as is. Other stages use the
		// metadata name with a "Stage." prefix, so metadata name Foo is looked up as bean
		// "Stage.Foo".
		if(deployedStageSpec.isComponentStage())
		{
			name = deployedStageSpec.getComponentName();
		}
		else
		{
			name = "Stage." + deployedStageSpec.getMetadata().getName();
		} 
		return (Stage)beanRegistry.getBean(name);
	}

	@Override
	public boolean accepts(StageSpecification stageSpec)
	{
		return stageSpec instanceof DeployedStageSpecification;
	}

}
