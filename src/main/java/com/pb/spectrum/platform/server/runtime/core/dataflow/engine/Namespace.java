/*
 * Immutable dotted prefix used to scope state variables. append never changes an instance; it
 * returns a new Namespace, so calls can be chained and a shared instance is never altered.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

/**
 * Defines a namespace for state variables (such as Exceptions)
 *
 */
public final class Namespace {

    /**
     * The package delimeter
     */
    private static final String NAMESPACE_DELIMITER = ".";

    /**
     * The actual namespace
     */
    private final String namespace;

    /**
     * Constructs a new namespace
     */
    public Namespace() {
        namespace = "";
    }

    /**
     * Copies a namespace
     * @param namespace
     */
    public Namespace(Namespace namespace) {
        // The copy shares the source's String, which is fine because the field is final and
        // Strings cannot change.
        this.namespace = namespace.namespace;
    }

    /**
     * Initializes a new namespace
     * @param namespace the namespace
     */
    private Namespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Retrieves the namespace
     * @return the namespace
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Appends the specified package elements to the existing namespace
     * @param pkg
     * @return the new namespace for chaining
     */
    public Namespace append(String pkg) {
        // Null and zero-length segments are rejected, but whitespace-only segments and segments
        // that contain dots are accepted as given.
        if (pkg == null || pkg.length() == 0) {
            throw new IllegalArgumentException("pkg must be specified");
        }
        // Build the new namespace
        StringBuilder newNamespace = new StringBuilder(namespace);

        // Separate from an already defined namespace
        if (namespace.length() > 0) {
            // The delimiter goes only between segments: the root plus "a" gives "a", and appending
            // "b" to that gives "a.b".
            newNamespace.append(NAMESPACE_DELIMITER);
        }
        newNamespace.append(pkg);

        // Return new namespace
        return new Namespace(newNamespace.toString());
    }

    @Override
    public String toString() {
        // Return the printable namespace object
        if (namespace.length() > 0) {
            // The trailing dot lets the result be put directly in front of a name: "a.b" prints as
            // "a.b.", so a variable x becomes "a.b.x".
            return namespace.toString() + NAMESPACE_DELIMITER;
        } else {
            return "";
        }
    }

}
