/*
 * Sets up and tears down one client-side channel to a remote component: a pair of memory mapped
 * buffers for request and response data, plus a loopback socket that carries control messages.
 * connect() must run before getMethodInvoker(), because the invoker cached there takes the data
 * input and output current at that moment, and they stay null until a connection exists. The
 * owning Connection supplies the port and is told to reconnect or close along with the session.
 * Each connect() call first releases the previous streams and mapped files, so a session can be
 * re-established in place after a failure.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a session to call methods on a remote component. A call to connect(),
 * creates new mapped files and a new socket to the remote component.
 */
public class MethodInvokerSession implements StreamProvider {

    /**
     * Appended to the bean name to form the request and response file names, so bean Foo gives
     * Foo-request and Foo-response; count is passed to MemoryMappedFile separately.
     */
    public static final String REQUEST_SUFFIX = "-request";
    public static final String RESPONSE_SUFFIX = "-response";

    /**
     * The logger
     */
    private static final Log log = LogFactory.getLog(MethodInvokerSession.class);
    /**
     * Objects used to manage the logic of sending/receiving method calls through the files
     */
    private MemoryMappedFile requestFile;
    private MemoryMappedFile responseFile;
    /**
     * The name of the bean used by this session
     */
    private String beanName;
    /**
     * The unique identifier added to the bean name
     */
    private int count;
    /**
     * The size of the memory mapped files
     */
    private long bufferSize;
    /**
     * The reply timeout of the remote method invoker
     */
    private int replyTimeout;
    /**
     * The remote component connection
     */
    private Connection connection;
    /**
     * The control input stream from the socket
     */
    private DataInputStream controlInput;
    /**
     * The control output stream from the socket
     */
    private DataOutputStream controlOutput;
    /**
     * ByteBufferDataInput.
     */
    private DataInput dataInput;
    /**
     * ByteBufferDataOutput.
     */
    private DataOutput dataOutput;
    /**
     * The method invoker
     */
    private MethodInvoker methodInvoker;

    /**
     * Constructor
     *
     * @param connection         The remote component connection
     * @param beanName           The name of the bean
     * @param count              The connection count
     * @param bufferSize         The size of the memory mapped file buffers
     * @param replyTimeout       The reply timeout
     */
    public MethodInvokerSession(Connection connection, String beanName, int count, long bufferSize, int replyTimeout) {
        this.connection = connection;
        this.beanName = beanName;
        this.count = count;
        this.bufferSize = bufferSize;
        this.replyTimeout = replyTimeout;
    }

    /**
     * Connect to the remote component
     *
     * @throws java.io.IOException
     */
    @Override
    public void connect() throws IOException {
        // Releases the streams and mapped files left by an earlier connect, so reconnect() does
        // not leave the previous buffers open; on the first call every field is null and nothing
        // happens.
        closeInternal();

        /**
         * Create memory mapped files (buffers)
         */
        requestFile = new MemoryMappedFile(beanName + REQUEST_SUFFIX, count, bufferSize);
        responseFile = new MemoryMappedFile(beanName + RESPONSE_SUFFIX, count, bufferSize);

        /**
         * Create a new client socket
         */
        int port = connection.getPort();
        if (log.isDebugEnabled())
            log.debug("*** Establishing connection on port " + port);

        // Blocking mode means connect() returns only once the loopback connection to the
        // component's port is established, and the socket streams taken below use ordinary
        // blocking reads.
        SocketChannel eventChannel = SocketChannel.open();
        try {
            eventChannel.configureBlocking(true);
            eventChannel.connect(new InetSocketAddress("127.0.0.1", port));
            Socket eventSocket = eventChannel.socket();

            /**
             * Setup the input/output streams used for controlling the session
             */
            controlInput = new DataInputStream(eventSocket.getInputStream());
            controlOutput = new DataOutputStream(eventSocket.getOutputStream());
        } catch (IOException e) {
            eventChannel.close();
            throw e;
        }

        // Reads come from the response buffer and writes go into the request buffer, and both also
        // get the control streams; the output is handed the input as a Clearable, so
        // ByteBufferDataInput must implement that interface or this cast fails.
        dataInput = new ByteBufferDataInput(controlInput, controlOutput, responseFile.getByteBuffer());
        dataOutput = new ByteBufferDataOutput(controlOutput, controlInput, requestFile.getByteBuffer(), (Clearable) dataInput);
        
        /**
         * Send channel information to the connection.  Send the path to the remote component
         * so that it can link to the memorymapped files.  It also needs to know how they
         * are mapped in the client VM.
         */
        controlOutput.writeUTF(requestFile.getFile().getAbsolutePath());
        controlOutput.writeLong(bufferSize);
        controlOutput.writeUTF(responseFile.getFile().getAbsolutePath());
        controlOutput.writeLong(bufferSize);
        controlOutput.writeInt(replyTimeout);
    }

    @Override
    public void reconnect() throws IOException {
        // The connection is asked to revive its controller first, so that connect() below reads a
        // current port from it.
        connection.reconnect();
        connect();
    }

    /**
     * Gets the method invoker used for this session
     *
     * @return The method invoker used for this session
     */
    public MethodInvoker getMethodInvoker() throws MethodInvokerException {
        // Created once and reused; after a reconnect the existing invoker fetches fresh streams
        // from this session itself, so no new invoker is needed.
        if (methodInvoker == null) {
            try {
                StreamMethodInvoker invoker = new StreamMethodInvoker(beanName, this);
                methodInvoker = invoker;
            } catch (IOException e) {
                throw new MethodInvokerException(e);
            }
        }
        return methodInvoker;
    }

    /**
     * Closes only what the session opened itself and leaves the shared connection open, which is
     * why connect() uses this rather than close().
     */
    private void closeInternal() throws IOException {
        if (controlInput != null) {
            controlInput.close();
        }

        if (controlOutput != null) {
            controlOutput.close();
        }

        if (requestFile != null) {
            requestFile.close();
        }

        if (responseFile != null) {
            responseFile.close();
        }
    }
    
    /**
     * Close the remote connection
     * @throws java.io.IOException
     */
    @Override
    public void close() throws IOException {
        // The connection is closed after the session's own resources; for
        // RemoteComponentConnection that counts one session down rather than always stopping the
        // controller.
        closeInternal();
        if (connection != null) {
            connection.close();
        }
    }
    
    @Override
    public DataInput getDataInput() throws IOException {
        return dataInput;
    }
    
    @Override
    public DataOutput getDataOutput() throws IOException {
        return dataOutput;
    }
    
}
