package com.pb.spectrum.platform.server.config.rest.managers.metadata;

import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;

/**
 * ElementVisitor - extension point called for each vertex and edge while the
 * graph is traversed.
 *
 */
public interface ElementVisitor {
    /**
     * accepts - Returns true if you can visit this element.
     *
     * @param element
     *            Element to visit
     * @return true if you want to visit the element
     */
    public boolean accepts(Element element);

    /**
     * visit - does something when accepted
     *
     * @param element
     *            Element to visit
     * @throws EntityException
     *             if there is an error while visiting
     */
    public void visit(Element element) throws EntityException;
}
