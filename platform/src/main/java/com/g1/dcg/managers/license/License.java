/*
 * Bean tree of the installed licence as clients read it: a License holds Modules, each Module its
 * Features, each Feature its Modes and each Mode its Restrictions. Each level has a name and a
 * list that starts empty, with setters so the tree can be filled level by level. Restriction is
 * the leaf that carries the numbers.
 */
package com.g1.dcg.managers.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The installed licence as clients read it: modules, their features, modes and restrictions.
 */
public class License {

    /**
     * Starts as an empty list, so a new License can be added to without a null check; setModules
     * replaces the list object itself.
     */
    private List<Module> modules = new ArrayList<Module>();

    public List<Module> getModules() {
        return modules;
    }

    public void setModules(List<Module> modules) {
        this.modules = modules;
    }

    public static class Module {
        private String name;
        private List<Feature> features = new ArrayList<Feature>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Feature> getFeatures() {
            return features;
        }

        public void setFeatures(List<Feature> features) {
            this.features = features;
        }
    }

    public static class Feature {
        private String name;
        private List<Mode> modes = new ArrayList<Mode>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Mode> getModes() {
            return modes;
        }

        public void setModes(List<Mode> modes) {
            this.modes = modes;
        }
    }

    public static class Mode {
        private String name;
        private List<Restriction> restrictions = new ArrayList<Restriction>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Restriction> getRestrictions() {
            return restrictions;
        }

        public void setRestrictions(List<Restriction> restrictions) {
            this.restrictions = restrictions;
        }
    }

    /** type is "usage" (limit transactions, usages used) or "expiration" (limit days from startDate). */
    public static class Restriction {
        private String type;
        /**
         * A plain long, 0 until set; the class does not compare usages against it.
         */
        private long limit;
        private long usages;
        /**
         * Null until set.
         */
        private Date startDate;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public long getLimit() {
            return limit;
        }

        public void setLimit(long limit) {
            this.limit = limit;
        }

        public long getUsages() {
            return usages;
        }

        public void setUsages(long usages) {
            this.usages = usages;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }
    }
}
