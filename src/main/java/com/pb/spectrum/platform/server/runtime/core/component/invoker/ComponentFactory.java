package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Creates a remote component in its own process: through a public constructor taking the
 * environment Properties if the class has one, else through its no-argument constructor.
 */
public class ComponentFactory {

    public Object createComponent(String classname, Properties env) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class<?> cls = Class.forName(classname, true, Thread.currentThread().getContextClassLoader());
        try {
            Constructor<?> withEnv = cls.getConstructor(Properties.class);
            return withEnv.newInstance(env);
        } catch (NoSuchMethodException e) {
            return cls.getConstructor().newInstance();
        }
    }
}
