/*
 * Describes one view file by its product and product group, its location, its path and its
 * contents. Equality and hashing use only productName, location and path, so two resources with
 * different contents or product groups count as the same file, and a Set keeps only one of them.
 * toString joins the location and product name and then appends the path with no separator.
 */
package com.pb.spectrum.platform.server.config.api.webview;

import java.io.Serializable;
import java.util.Objects;

/**
 * One file of a deployed archive's web views: which product and product group it belongs to,
 * the server it came from (location), its path below the views folder and its contents.
 */
public class CarViewResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String productName;
    private String productGroup;
    private String location;
    private String path;
    private String resource;

    public CarViewResource() {
    }

    public CarViewResource(String productName, String productGroup, String location, String path, String resource) {
        this.productName = productName;
        this.productGroup = productGroup;
        this.location = location;
        this.path = path;
        this.resource = resource;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The contents of the file. */
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Ignores productGroup and resource. Objects.equals lets a null field match a null field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CarViewResource)) {
            return false;
        }
        CarViewResource other = (CarViewResource) o;
        return Objects.equals(productName, other.productName) && Objects.equals(location, other.location) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, using 0 for null, so equal resources get equal
        // hashes.
        return ((productName == null ? 0 : productName.hashCode()) * 31
                + (location == null ? 0 : location.hashCode())) * 31 + (path == null ? 0 : path.hashCode());
    }

    @Override
    public String toString() {
        // With location "local", product "p" and path "/a.html", this gives "local:p/a.html"; a
        // path without a leading slash runs straight into the product name, and null fields print
        // as "null".
        return location + ":" + productName + path;
    }
}
