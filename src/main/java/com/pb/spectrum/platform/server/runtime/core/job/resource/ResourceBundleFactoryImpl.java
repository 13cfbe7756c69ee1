/*
 * Creates ResourceBundle objects for stages, backed by temporary files under a resources folder
 * inside the system temp directory, and announces each new bundle by firing a
 * RegisterResourceBundleEvent. When built with a stage context, bundles are created only if that
 * context enables resource bundles, and they are tagged with the context's JobID and a source made
 * of namespace plus stage label. Without a context, every call creates a bundle with a null job id
 * and the source "no label", and no event is fired.
 */
package com.pb.spectrum.platform.server.runtime.core.job.resource;

import com.g1.dcg.stage.ResourceBundleFactory;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.file.DefaultTempFileSource;
import com.pb.spectrum.platform.server.common.file.TempFileSource;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;

import java.io.File;

public class ResourceBundleFactoryImpl implements ResourceBundleFactory {

    private TempFileSource fileSource;
    private EventDispatcher dispatcher;
    private ServerStageContext context;

    public ResourceBundleFactoryImpl() {
        File parentDir = null;
        if (CommonSystemUtils.TMP_DIR != null) {
            File tempResourceDir = new File(CommonSystemUtils.TMP_DIR, "resources");
            // The result of mkdirs is ignored and the exists check decides instead. If the folder
            // cannot be made, the file source is given a null parent.
            tempResourceDir.mkdirs();
            parentDir = tempResourceDir.exists() ? tempResourceDir : null;
        }
        this.fileSource = new DefaultTempFileSource(parentDir);
    }

    public ResourceBundleFactoryImpl(ServerStageContext ctx, EventDispatcher dispatcher) {
        this();
        this.context = ctx;
        this.dispatcher = dispatcher;
    }

    @Override
    public ResourceBundle create(String type, String name) {
        ResourceBundle bundle = null;
        // A null return means bundles are disabled for this stage. In that case no event is fired,
        // and callers must handle the null.
        if (context == null || context.isResourceBundlesEnabled()) {
            bundle = new ResourceBundle(fileSource);
            bundle.setJobId(context != null ? context.get("JobID") : null);
            bundle.setType(type);
            bundle.setName(name);
            bundle.setSource(getSource());
        }
        if (dispatcher != null && bundle != null) {
            dispatcher.fireEvent(new RegisterResourceBundleEvent(bundle));
        }
        return bundle;
    }

    private String getSource() {
        if (context == null)
            return "no label";

        String namespace = context.getNamespace().toString();
        String label = context != null ? context.get("StageLabel") : "no label";
        // Namespace and label are joined with no separator, so "ns" and "Stage1" give "nsStage1".
        // An empty namespace yields just the label.
        return (namespace != null && namespace.length() > 0) ? namespace + label : label;
    }

}
