/*
 * Reads a Java-serialized Spring RemoteInvocation, calls the named method on an exported bean
 * through one of its interfaces, and streams back the serialized RemoteInvocationResult. The path
 * segment picks both the bean in the services map and the interface whose simple name equals it.
 * The body is read through a filtered stream that resolves classes with that interface's class
 * loader. Exceptions the method throws, and a method the interface lacks, travel back inside the
 * result instead of as HTTP errors.
 */
package com.pb.spectrum.platform.server.rest;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.ClassUtils;
import org.springframework.remoting.rmi.CodebaseAwareObjectInputStream;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * Serves HTTP invoker calls of other servers (RemoteServerEntry.createService): POST /{interface simple
 * name} with a serialized RemoteInvocation answers its RemoteInvocationResult, for that interface only.
 */
@Path("/")
public class RemotingJAXRSService {

    /**
     * Used as both the request and the response media type, so callers must send it and accept it.
     */
    private static final String SERIALIZED_OBJECT = "application/x-java-serialized-object";
    /** Only the invocation and platform, stage and JDK classes are accepted from a request body. */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "maxdepth=64;java.**;com.pb.spectrum.**;com.g1.**;org.springframework.remoting.support.RemoteInvocation;!*");

    private Map<String, Object> services;

    /** The exported beans by the simple name of the interface they are called through. */
    public void setServices(Map<String, Object> services) {
        this.services = services;
    }

    @POST
    @Path("/{service}")
    @Consumes(SERIALIZED_OBJECT)
    @Produces(SERIALIZED_OBJECT)
    public StreamingOutput invoke(@PathParam("service") String service, InputStream body) throws Exception {
        Object target = services.get(service);
        Class<?> serviceInterface = null;
        if (target != null) {
            // There is no break, so when several interfaces in the class hierarchy share the
            // simple name, the last one getAllInterfaces lists wins.
            for (Class<?> candidate : ClassUtils.getAllInterfaces(target.getClass())) {
                if (candidate.getSimpleName().equals(service)) {
                    serviceInterface = candidate;
                }
            }
        }
        if (serviceInterface == null) {
            throw new NotFoundException("No remote service " + service);
        }
        RemoteInvocation invocation;
        try (ObjectInputStream in = new CodebaseAwareObjectInputStream(body, serviceInterface.getClassLoader(), true)) {
            // Set before the first readObject, as the stream requires. A body whose root object is
            // some other accepted class passes the filter but then fails at the cast with a
            // ClassCastException.
            in.setObjectInputFilter(FILTER);
            invocation = (RemoteInvocation) in.readObject();
        }
        RemoteInvocationResult result;
        try {
            // Only public methods of the interface are found, matched by name and parameter types.
            // A bean method outside the interface therefore yields NoSuchMethodException.
            Method method = serviceInterface.getMethod(invocation.getMethodName(), invocation.getParameterTypes());
            result = new RemoteInvocationResult(method.invoke(target, invocation.getArguments()));
        } catch (InvocationTargetException e) {
            result = new RemoteInvocationResult(e.getTargetException());
        } catch (NoSuchMethodException e) {
            result = new RemoteInvocationResult(e);
        }
        RemoteInvocationResult answer = result;
        return out -> {
            ObjectOutputStream objects = new ObjectOutputStream(out);
            objects.writeObject(answer);
            objects.flush();
        };
    }
}
