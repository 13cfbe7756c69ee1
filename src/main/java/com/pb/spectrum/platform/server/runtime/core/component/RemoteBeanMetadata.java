package com.pb.spectrum.platform.server.runtime.core.component;

/**
 * What the platform knows of a remote component bean: its name, module, class, whether one
 * process may serve calls from several threads, and its invoker pool once created.
 */
public class RemoteBeanMetadata {

    private String name;
    private String module;
    private boolean threadsafe;
    private Class<?> beanClass;
    private Pool pool;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public boolean isThreadsafe() {
        return threadsafe;
    }

    public void setThreadsafe(boolean threadsafe) {
        this.threadsafe = threadsafe;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public void setBeanClass(Class<?> beanClass) {
        this.beanClass = beanClass;
    }

    public Pool getPool() {
        return pool;
    }

    public void setPool(Pool pool) {
        this.pool = pool;
    }
}
