package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;

/**
 * Names a method by its name and JVM descriptor, e.g. {@code find(Ljava/lang/String;I)Ljava/util/List;},
 * so both sides of a remote call agree on the method.
 */
public final class Signature {

    private Signature() {
    }

    public static String getSignature(Method method) {
        return method.getName() + Type.getMethodDescriptor(method);
    }
}
