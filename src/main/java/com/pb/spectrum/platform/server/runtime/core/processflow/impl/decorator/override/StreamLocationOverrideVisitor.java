/*
 * Replaces the data source locations of an activity's inputs and outputs with locations held in
 * ProcessflowSettings. For each interface it builds a key from the activity label and the
 * interface name and, when the settings hold a location for that key, sets it on the interface.
 * Interfaces without a matching key keep their current location.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl.decorator.override;

import com.g1.dcg.activity.ActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamActivityVisitor;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.Activity;

import java.net.MalformedURLException;
import java.util.List;

public class StreamLocationOverrideVisitor implements StreamActivityVisitor{

    private ProcessflowSettings processflowSettings;
    
    public StreamLocationOverrideVisitor(ProcessflowSettings processflowSettings) {
        this.processflowSettings = processflowSettings;
    }
    
    @Override
    public void visit(Activity activity) throws MalformedURLException {
        // Null settings or a null activity make the visit a no-op.
        if(processflowSettings == null || activity == null) return; 
        
        List<ActivityInterfaceLocation> inputs = activity.getInputs();
        overwriteLocation(activity.getLabel(), inputs);
        
        List<ActivityInterfaceLocation> outputs = activity.getOutputs();
        overwriteLocation(activity.getLabel(), outputs);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void overwriteLocation(String ActivityName, List<ActivityInterfaceLocation> locations) {
        // The double cast through the raw List only changes the static element type and copies
        // nothing, so each element must really be an ActivityLocation or iteration throws
        // ClassCastException.
        for(ActivityLocation activityInterfaceLocation : (List<ActivityLocation>) (List) locations) {
            // For activity label Reader and interface name out the key is Reader|out, so override
            // keys must use the same pipe-separated form.
            String label = ActivityName + "|" + activityInterfaceLocation.getName();
            StreamDataSourceLocation loc = processflowSettings.getLocation((label));
            if(loc != null) {
                // Only interfaces with an override are cast, so one that is not a
                // ConcreteActivityLocation throws ClassCastException only when its key matches.
                ConcreteActivityLocation concrete = (ConcreteActivityLocation)activityInterfaceLocation;
                concrete.setLocation(loc);
            }
        }
    }

}
