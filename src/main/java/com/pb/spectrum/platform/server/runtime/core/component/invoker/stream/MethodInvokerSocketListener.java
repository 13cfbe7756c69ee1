/*
 * Serves a component object to callers on other connections. The constructor indexes the target
 * class's public methods by signature. run() accepts connections until closed and gives each one a
 * daemon session thread. A session then loops: it reads a signature and its parameters from the
 * request buffer, runs the method on a pooled thread under the reply timeout, and writes a result
 * code with the result or the failure to the response buffer. close() stops all of this and then
 * ends the process.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.Signature;

/**
 * Runs in the remote component process. Accepts sessions on the loopback socket; for each one it
 * reads the handshake (request file path and size, response file path and size, reply timeout in
 * ms, 0 or less for none), maps both files and then serves calls: signature and parameters in, one
 * result code and the result (or the exception) out, as StreamMethodInvoker expects.
 */
public class MethodInvokerSocketListener implements Runnable {

    private static final Log log = LogFactory.getLog(MethodInvokerSocketListener.class);
    /**
     * Wait in close() before System.exit.
     */
    private static final long EXIT_DELAY_MS = 500;

    private final Object target;
    private final ServerSocketChannel serverChannel;
    /**
     * Keyed by name plus JVM descriptor, so overloads get distinct entries; serializers uses the
     * same keys.
     */
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, MethodSerializer> serializers = new HashMap<>();
    /**
     * Calls run here so a session thread can wait on them with a timeout. The threads are daemons
     * so they do not hold the JVM open.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RemoteComponent-call");
        t.setDaemon(true);
        return t;
    });
    /**
     * Written by close() and read by the accept loop and every session thread, so it is volatile.
     */
    private volatile boolean closed;

    public MethodInvokerSocketListener(Object target, Class<?> targetClass, ServerSocketChannel serverChannel) {
        this.target = target;
        this.serverChannel = serverChannel;
        // getMethods covers public methods, inherited ones included. Both maps are filled only
        // here and only read afterwards.
        for (Method method : targetClass.getMethods()) {
            String signature = Signature.getSignature(method);
            methods.put(signature, method);
            serializers.put(signature, new MethodSerializer(method));
        }
    }

    @Override
    public void run() {
        while (!closed) {
            try {
                SocketChannel channel = serverChannel.accept();
                // Each session gets its own thread, so sessions run concurrently against the same
                // target object.
                Thread session = new Thread(() -> serve(channel.socket()), "RemoteComponent-session");
                session.setDaemon(true);
                session.start();
            } catch (ClosedChannelException e) {
                break;
            } catch (IOException e) {
                // Other accept errors are logged and the loop tries again.
                if (!closed) {
                    log.error("Error accepting remote component session", e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        MemoryMappedFile requestFile = null;
        MemoryMappedFile responseFile = null;
        // The resources close the streams and socket. The mapped files are opened later, so the
        // finally block closes them.
        try (Socket s = socket;
             DataInputStream controlIn = new DataInputStream(s.getInputStream());
             DataOutputStream controlOut = new DataOutputStream(s.getOutputStream())) {
            // The handshake must be read in the writer's order. The two sizes are read only to
            // keep the stream aligned.
            String requestPath = controlIn.readUTF();
            controlIn.readLong();
            String responsePath = controlIn.readUTF();
            controlIn.readLong();
            int replyTimeout = controlIn.readInt();
            requestFile = new MemoryMappedFile(new File(requestPath));
            responseFile = new MemoryMappedFile(new File(responsePath));
            ByteBufferDataInput input = new ByteBufferDataInput(controlIn, controlOut, requestFile.getByteBuffer());
            // Both sides share the socket's streams, each using the opposite direction for
            // acknowledgements. Passing input as the paired input means starting a reply drops any
            // unread rest of the request.
            ByteBufferDataOutput output = new ByteBufferDataOutput(controlOut, controlIn, responseFile.getByteBuffer(), input);
            StringSerializer strings = new StringSerializer();
            ThrowableSerializer throwables = new ThrowableSerializer();
            while (!closed) {
                String signature;
                try {
                    // Reaching EOF where a signature should start means the caller closed the
                    // session between calls, so the loop ends quietly.
                    signature = (String) strings.read(input);
                } catch (EOFException e) {
                    break;
                }
                Method method = methods.get(signature);
                // Parameters are not read here. Writing the reply clears the input, which discards
                // them.
                if (method == null) {
                    output.writeByte(StreamMethodInvoker.EXCEPTION_DESCRIPTION_RESULT);
                    strings.write(output, "No method " + signature + " on " + target.getClass().getName());
                    output.flush();
                    continue;
                }
                MethodSerializer serializer = serializers.get(signature);
                Object[] params = serializer.readParameters(input);
                Object result;
                try {
                    // A failure, timeouts included, becomes an exception reply and the session
                    // keeps serving.
                    result = call(method, params, replyTimeout);
                } catch (Throwable t) {
                    writeException(output, throwables, strings, t);
                    continue;
                }
                output.writeByte(StreamMethodInvoker.NORMAL_RESULT);
                // The result is followed by the final array parameters, which the caller copies
                // back.
                serializer.writeResult(output, result, params);
                output.flush();
            }
        } catch (IOException e) {
            if (!closed) {
                log.warn("Remote component session ended: " + e);
            }
        } finally {
            if (requestFile != null) {
                requestFile.close();
            }
            if (responseFile != null) {
                responseFile.close();
            }
        }
    }

    private Object call(Method method, Object[] params, int replyTimeout) throws Throwable {
        Future<Object> future = executor.submit(() -> method.invoke(target, params));
        try {
            // A replyTimeout of 0 or less waits without limit. 5000 waits at most 5 seconds.
            return replyTimeout > 0 ? future.get(replyTimeout, TimeUnit.MILLISECONDS) : future.get();
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            // ExecutionException wraps the InvocationTargetException, which wraps what the method
            // threw, so unwrapping twice sends the component's own exception. Reflection errors
            // such as IllegalArgumentException are sent as they are.
            throw cause instanceof InvocationTargetException ? cause.getCause() : cause;
        } catch (TimeoutException e) {
            // Interrupts the pool thread still running the call. The TimeoutException thrown next
            // is java.util.concurrent's, per the import.
            future.cancel(true);
            throw new TimeoutException("Remote component call " + method.getName() + " took longer than " + replyTimeout + " ms");
        }
    }

    /** Sends the exception itself, or its description when it cannot be serialized. */
    private void writeException(ByteBufferDataOutput output, ThrowableSerializer throwables, StringSerializer strings, Throwable t) throws IOException {
        boolean serializable = true;
        // Tries serializing into a throwaway stream; NotSerializableException is an IOException,
        // so a failure lands in the catch.
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream())) {
            out.writeObject(t);
        } catch (IOException notSerializable) {
            serializable = false;
        }
        if (serializable) {
            output.writeByte(StreamMethodInvoker.EXCEPTION_RESULT);
            throwables.write(output, t);
        } else {
            output.writeByte(StreamMethodInvoker.EXCEPTION_DESCRIPTION_RESULT);
            strings.write(output, t.toString());
        }
        output.flush();
    }

    /**
     * Stops serving. The component process has nothing left to do then, so it ends shortly
     * after, once the controller's close call has returned to the platform.
     */
    public void close() {
        // Set first, so the loops stop and the errors that follow from closing are not logged.
        closed = true;
        // Interrupts calls still running.
        executor.shutdownNow();
        try {
            serverChannel.close();
        } catch (IOException e) {
            log.debug("Error closing remote component listener", e);
        }
        // Exits on a separate thread after the delay so close() itself returns first. System.exit
        // ends the JVM whatever other threads are running.
        Thread exit = new Thread(() -> {
            try {
                Thread.sleep(EXIT_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            System.exit(0);
        }, "RemoteComponent-exit");
        exit.setDaemon(true);
        exit.start();
    }
}
