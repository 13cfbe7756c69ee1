package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import java.util.List;
import java.util.Map;

import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.runtime.core.stage.StageSpecification;

/**
 * A stage a CAR declares in its component XML: its class (or the name of an existing component
 * bean it reuses), the beans its properties refer to and the report tables it uses.
 */
public class DeployedStageSpecification extends StageSpecification {

    private String classname;
    private String componentName;
    private Map<String, String> dependencies;
    private List<String> tablenames;

    public DeployedStageSpecification(StageMetadata metadata) {
        super(metadata);
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    /** Name of the component bean that serves as the stage, or null. */
    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /** True when the stage is an existing component bean rather than a class of its own. */
    public boolean isComponentStage() {
        return componentName != null && !componentName.trim().isEmpty();
    }

    /** Bean property name to the name of the bean it refers to. */
    public Map<String, String> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Map<String, String> dependencies) {
        this.dependencies = dependencies;
    }

    public List<String> getTablenames() {
        return tablenames;
    }

    public void setTablenames(List<String> tablenames) {
        this.tablenames = tablenames;
    }
}
