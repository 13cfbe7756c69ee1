/*
 * Supplies the type and XML adapter classes for a remotely configured type. Each getter asks the
 * superclass first and, only when that gives null, loads the configured class name through the
 * classloader given at construction.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.type;

import com.pb.spectrum.platform.server.config.api.type.TypeConfiguration;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Type definition whose classes are loaded lazily by name from the given classloader.
 */
public class RemoteTypeDefinition extends TypeDefinition {

    private ClassLoader cl;
    private TypeConfiguration typeDesc;

    RemoteTypeDefinition(ClassLoader cl, TypeConfiguration desc) {
        this.cl = cl;
        this.typeDesc = desc;
        this.setName(desc.getName());
    }

    @Override
    public synchronized Class<?> getTypeClass() {
        try {
            Class<?> typeClass = super.getTypeClass();
            // Nothing is stored after loading, so each call that gets null from the superclass
            // asks the classloader again; a null class name makes the method return null.
            if (typeClass == null && typeDesc.getTypeClassname() != null) {
                typeClass = cl.loadClass(typeDesc.getTypeClassname());
            }
            return typeClass;
        } catch (ClassNotFoundException e) {
            throw new RemoteClassNotFoundException(e);
        }
    }

    @Override
    public synchronized Class<XmlAdapter> getXmlAdapterClass() {
        try {
            Class<?> adapterClass = super.getXmlAdapterClass();
            if (adapterClass == null && typeDesc.getXmlAdapterClassname() != null) {
                adapterClass = cl.loadClass(typeDesc.getXmlAdapterClassname());
            }
            return (Class<XmlAdapter>) adapterClass;
        } catch (ClassNotFoundException e) {
            throw new RemoteClassNotFoundException(e);
        }
    }
}
