/*
 * Serves platform version data over REST under /system: two fixed version strings, plus the
 * version groups reported by the injected PlatformConfigurationManager. The four group endpoints
 * share one pattern. Each fetches all groups, keeps those whose label matches, wraps each one in
 * the managers-API VersionGroup, and sorts its contents before adding it. Sorting walks the
 * VersionInfo tree depth-first, ordering each list with the name comparator and each info's
 * attributes with the label comparator.
 */
package com.pb.spectrum.platform.server.config.rest.managers.system;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.managers.api.VersionAttribute;
import com.g1.dcg.managers.api.VersionGroup;
import com.g1.dcg.managers.api.VersionInfo;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.stage.Version;
import com.pb.spectrum.platform.server.config.core.platform.PlatformConfigurationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/system")
@Manager
public class SystemConfigurationJAXRSService {

    /**
     * Sole source of version groups; it must be injected before any versiongroups endpoint is
     * called, as none of them checks for null.
     */
    private PlatformConfigurationManager statusConfigManager;

    public void setStatusConfigurationManager(PlatformConfigurationManager configManager) {
        statusConfigManager = configManager;
    }

    @GET
    @Path("/version")
    @Produces(MediaType.APPLICATION_JSON)
    public Version version() {
        // Built from a constant, so this endpoint and displayVersion do not depend on the injected
        // manager.
        return new Version(CommonSystemUtils.VERSION);
    }

    @GET
    @Path("/displayversion")
    @Produces(MediaType.APPLICATION_JSON)
    public Version displayVersion() {
        return new Version(CommonSystemUtils.DISPLAY_VERSION);
    }

    @GET
    @Path("/versiongroups")
    @Produces(MediaType.APPLICATION_JSON)
    public List<VersionGroup> getVersionGroups() {
        // Two VersionGroup types meet here: the platform API type from the manager and the
        // imported managers-API type returned to clients. The fully qualified name keeps them
        // apart.
        List<com.pb.spectrum.platform.server.config.api.platform.VersionGroup> groups = statusConfigManager
                .getVersionGroups();
        List<VersionGroup> versionGroups = new ArrayList<VersionGroup>();
        for (com.pb.spectrum.platform.server.config.api.platform.VersionGroup group : groups) {
            VersionGroup vp = new VersionGroup(group);
            // Sorts the wrapped group's info list in place, so it is already ordered when the
            // group is added to the response.
            sortVersionInfos(vp.getVersionInfos());
            versionGroups.add(vp);
        }
        return versionGroups;
    }

    @GET
    @Path("/versiongroups/serversystem")
    @Produces(MediaType.APPLICATION_JSON)
    public List<VersionGroup> getServerSystemVersionGroups() {
        List<com.pb.spectrum.platform.server.config.api.platform.VersionGroup> groups = statusConfigManager
                .getVersionGroups();
        List<VersionGroup> versionGroups = new ArrayList<VersionGroup>();
        for (com.pb.spectrum.platform.server.config.api.platform.VersionGroup group : groups) {
            // Labels are compared exactly and case-sensitively, so "Server Information" matches
            // but "server information" does not. Kept groups stay in the manager's relative order.
            if ("Server Information".equals(group.getLabel()) || "System Information".equals(group.getLabel())) {
                VersionGroup vp = new VersionGroup(group);
                sortVersionInfos(vp.getVersionInfos());
                versionGroups.add(vp);
            }
        }
        return versionGroups;
    }

    @GET
    @Path("/versiongroups/service")
    @Produces(MediaType.APPLICATION_JSON)
    public List<VersionGroup> getServiceVersionGroups() {
        List<com.pb.spectrum.platform.server.config.api.platform.VersionGroup> groups = statusConfigManager
                .getVersionGroups();
        List<VersionGroup> versionGroups = new ArrayList<VersionGroup>();
        for (com.pb.spectrum.platform.server.config.api.platform.VersionGroup group : groups) {
            // Same filter with a single label; if no group carries it, an empty list is returned
            // rather than null.
            if ("Service Information".equals(group.getLabel())) {
                VersionGroup vp = new VersionGroup(group);
                sortVersionInfos(vp.getVersionInfos());
                versionGroups.add(vp);
            }
        }
        return versionGroups;
    }

    @GET
    @Path("/versiongroups/component")
    @Produces(MediaType.APPLICATION_JSON)
    public List<VersionGroup> getComponentVersionGroups() {
        List<com.pb.spectrum.platform.server.config.api.platform.VersionGroup> groups = statusConfigManager
                .getVersionGroups();
        List<VersionGroup> versionGroups = new ArrayList<VersionGroup>();
        for (com.pb.spectrum.platform.server.config.api.platform.VersionGroup group : groups) {
            // Only groups labelled exactly "Component Information" pass; every other label is
            // dropped.
            if ("Component Information".equals(group.getLabel())) {
                VersionGroup vp = new VersionGroup(group);
                sortVersionInfos(vp.getVersionInfos());
                versionGroups.add(vp);
            }
        }
        return versionGroups;
    }

    private void sortVersionAttributes(List<VersionAttribute> versionAttrs) {
        // Null and empty lists are skipped, so an info with no attributes is left as it is.
        // Otherwise the list is sorted in place.
        if (versionAttrs != null && !versionAttrs.isEmpty()) {
            Collections.sort(versionAttrs, VersionAttribute.labelComparator);
        }
    }

    /**
     * Recursion stops at infos whose child list is null or empty, so the depth of the calls
     * follows the nesting of the version tree.
     */
    private void sortVersionInfos(List<VersionInfo> versionInfos) {
        if (versionInfos != null && !versionInfos.isEmpty()) {
            Collections.sort(versionInfos, VersionInfo.nameComparator);
            for (VersionInfo versionInfo : versionInfos) {
                // Descends into each child's own list, so every nesting level is sorted and not
                // just the top one.
                sortVersionInfos(versionInfo.getVersionInfos());
                sortVersionAttributes(versionInfo.getAttributes());
            }
        }
    }

}
