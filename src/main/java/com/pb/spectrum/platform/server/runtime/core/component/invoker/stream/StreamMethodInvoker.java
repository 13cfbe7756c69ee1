/*
 * Turns a local method call into a request written to a stream provider and decodes the reply.
 * invoke() sends the method signature and its serialized parameters, flushes, then reads a
 * one-byte result code that selects a return value or one of three error forms. The streams are
 * taken from the provider at construction and fetched again after the provider reconnects.
 * Per-method serializers are built on first use and cached by signature, and the optional
 * performance monitor times every call.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.Signature;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentWrappedException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Flushable;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Invoker to call methods on a remote component. This is used for serialization/deserialization
 * and calling remote methods using the input/output streams of a stream provider.
 */
public class StreamMethodInvoker implements MethodInvoker {

    private static final Log log = LogFactory.getLog(StreamMethodInvoker.class);
    /**
     * Result codes read as the first byte of every reply; any other value ends the call with an
     * unrecognized-code error.
     */
    public static final byte NORMAL_RESULT = 0, EXCEPTION_RESULT = 1, EXCEPTION_DESCRIPTION_RESULT = 2, UNRECOVERABLE_RESULT = 3;
    private String name;
    private StreamProvider streamProvider;
    private DataInput input;
    private DataOutput output;
    private Serializer stringSerializer = new StringSerializer();
    private Serializer throwableSerializer = new ThrowableSerializer();
    /**
     * Keyed by Signature.getSignature(), so every method with the same signature reuses one
     * MethodSerializer.
     */
    private Map<String, MethodSerializer> serializers = new HashMap<String, MethodSerializer>();

    /**
     * Constructor
     *
     * @param name           The name of the bean
     * @param streamProvider The provider of the input and output streams
     */
    public StreamMethodInvoker(String name, StreamProvider streamProvider) throws IOException {
        this.name = name;
        this.streamProvider = streamProvider;
        this.input = streamProvider.getDataInput();
        this.output = streamProvider.getDataOutput();
    }

    /**
     * Invokes a method on the remote bean
     *
     * @param method The method
     * @param params The parameters
     *
     * @return The result of the method call
     * @throws Exception If an exception occured
     */
    @Override
    public Object invoke(Method method, Object[] params) throws Exception {
        Monitor monitor = null;
        try {
            Object result;

            if (MonitorFactory.isEnabled()) {
                StringBuilder monitorName = new StringBuilder();
                // For example, bean Foo and method bar give the monitor name
                // RemoteComponent.Foo.bar.
                monitorName.append("RemoteComponent.").append(name).append(".").append(method.getName());
                monitor = MonitorFactory.start(monitorName.toString());
            }

            String signature = Signature.getSignature(method);
            MethodSerializer serializer = serializers.get(signature);
            if (serializer == null) {
                serializer = new MethodSerializer(method);
                serializers.put(signature, serializer);
            }

            // The request is the signature string followed by the parameters; the flush needs the
            // output to implement Flushable.
            try {
                stringSerializer.write(output, signature);
                serializer.writeParameters(output, params);
                ((Flushable) output).flush();
            }
            catch (Exception e) {
                // Any failure while sending, not only an IOException, leads to one reconnect and a
                // resend on the refreshed streams; if the resend fails too, its exception leaves
                // invoke().
                log.warn("Disconnected from remote component. Attempting to reconnect.");
                // need to reconnect here
                streamProvider.reconnect();
                input = streamProvider.getDataInput();
                output = streamProvider.getDataOutput();
                stringSerializer.write(output, signature);
                serializer.writeParameters(output, params);
                ((Flushable) output).flush();
            }

            byte rc = 0;
            try {
                // An IOException while reading the code is wrapped and not retried, unlike
                // failures while sending.
                rc = input.readByte();
            }
            catch (IOException e) {
                throw new MethodInvokerException(e);
            }

            switch (rc) {
                case NORMAL_RESULT:
                    // The same serializer that wrote the request reads the return value, and it is
                    // given the call's parameters as well.
                    result = serializer.readResult(input, params);
                    break;
                case EXCEPTION_RESULT:
                    Throwable t;
                    try {
                        t = (Throwable) throwableSerializer.read(input);
                    }
                    catch (IOException e) {
                        throw new MethodInvokerException("Unable to reconstitute exception thrown by file channel controller: " + e.getMessage(), e);
                    }
                    // Timeouts are always logged at error level with the method and its
                    // parameters, and other remote exceptions only at debug level; either way the
                    // exception is rethrown wrapped.
                    if (t instanceof TimeoutException) {
                        log.error("Timeout occurred: " + logMethod(method, params));
                    }
                    else {
                        if (log.isDebugEnabled()) {
                            log.debug(t.getClass() + ": " + logMethod(method, params));
                        }
                    }
                    throw new RemoteComponentWrappedException(t);
                case EXCEPTION_DESCRIPTION_RESULT:
                    String s;

                    try {
                        s = (String) stringSerializer.read(input);
                    }
                    catch (IOException e) {
                        throw new MethodInvokerException("Unable to reconstitute error string returned by file channel controller: " + e.getMessage(), e);
                    }
                    // Code 2 carries only a text description, so the caller gets a
                    // MethodInvokerException with that text instead of the remote exception type.
                    throw new MethodInvokerException("Exception thrown by remote component: " + s);
                case UNRECOVERABLE_RESULT:
                    throw new MethodInvokerException("Unrecoverable exception thrown by remote component");
                default:
                    throw new MethodInvokerException("Method invoker returned unrecognized result code: " + rc);
            }

            return result;
        }
        finally {
            // The monitor is null when monitoring was off as the call began, so stop() runs only
            // for calls that started one, also when invoke() throws.
            if (monitor != null) {
                monitor.stop();
            }
        }
    }

    /**
     * Builds a log line such as Foo={method=<declaring class>.bar, params=[a,null]}; a null method
     * or a null parameter array just leaves that part out.
     */
    private String logMethod(Method method, Object[] params) {
        StringBuilder str = new StringBuilder();

        str.append(name);
        str.append("={");

        if (method != null) {
            str.append("method=").append(method.getDeclaringClass()).append(".").append(method.getName());
        }

        if (params != null) {
            StringBuilder paramStr = new StringBuilder();

            for (Object param : params) {
                paramStr.append(",").append(formatObj(param));
            }

            // The substring drops the leading comma added before every parameter, and an empty
            // array gives params=[].
            str.append(", params=[").append(paramStr.length() > 0 ? paramStr.substring(1) : paramStr.toString()).append("]");
        }

        str.append("}");

        return str.toString();
    }

    /**
     * Formats recursively: maps as [k=v,...], collections and arrays as [a,b], null as the
     * text null, anything else through toString(); an empty container gives [].
     */
    private Object formatObj(Object obj) {
        Object objString = null;

        if (obj == null) {
            objString = "null";
        }
        else if (obj instanceof String) {
            objString = obj;
        }
        else if (obj instanceof Map) {
            StringBuilder str = new StringBuilder();
            Map map = (Map) obj;

            for (Object key : map.keySet()) {
                str.append(",").append(formatObj(key)).append("=").append(formatObj(map.get(key)));
            }

            objString = "[" + (str.length() > 0 ? str.substring(1) : str.toString()) + "]";
        }
        else if (obj instanceof Collection) {
            StringBuilder str = new StringBuilder();

            for (Object item : (Collection) obj) {
                str.append(",").append(formatObj(item));
            }

            objString = "[" + (str.length() > 0 ? str.substring(1) : str.toString()) + "]";
        }
        else if (obj.getClass().isArray()) {
            StringBuilder str = new StringBuilder();

            for (int i = 0; i < Array.getLength(obj); i++) {
                str.append(",").append(formatObj(Array.get(obj, i)));
            }

            objString = "[" + (str.length() > 0 ? str.substring(1) : str.toString()) + "]";
        }
        else {
            objString = obj.toString();
        }

        return objString;
    }

    @Override
    public void close() throws IOException {
        // Closing the invoker closes its provider, which for MethodInvokerSession also closes its
        // share of the connection.
        streamProvider.close();
    }
}
