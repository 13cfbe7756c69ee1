/*
 * The visitor is handed each stage context of a dataflow in turn and keeps the URL of the first
 * stage whose label, alone or with its namespace in front, equals the location name and whose
 * settings provide a URL.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.activities.job;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

import java.net.URL;

/** Finds the stream URL of the job stage whose namespaced label is the location's name. */
public class JobLocationVisitor implements StageContextVisitor {
    private final String locationName;
    private URL url;

    public JobLocationVisitor(String locationName) {
        this.locationName = locationName;
    }

    @Override
    public void visit(ServerStageContext context) throws Exception {
        String label = context.get("StageLabel");
        String name = context.getNamespace() + label;
        // With namespace N and label L, a location name of either N+L or L matches. Once url is
        // set, later matches are ignored. A matching stage whose settings are not a URLProvider
        // leaves url null, so a later stage can still match.
        if (url == null && (locationName.equals(name) || locationName.equals(label))) {
            Settings settings = context.getSettings();
            if (settings instanceof URLProvider) {
                url = ((URLProvider) settings).getUrl();
            }
        }
    }

    /** The URL found, or null. */
    public URL getURL() {
        return url;
    }
}
