/*
 * Maps a file into memory for reading and writing, in native byte order. It either maps an
 * existing file at its current length, or creates a uniquely named file under an "mmap" directory
 * and maps it at the requested size. Each constructor opens the channel and maps it through
 * mapFile, and getByteBuffer hands out that mapping. close drops the buffer, closes the channel
 * and deletes the file, and finalize calls close in case no caller did. The size field is set only
 * by the constructors that create a new file.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.rmi.server.UID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemoryMappedFile implements Closeable {

    private static final Log log = LogFactory.getLog(MemoryMappedFile.class);

    private File tempFile;
    private FileChannel dataChannel;
    private ByteBuffer buffer;
    private long size;

    /**
     * The caller's file becomes tempFile, so close deletes it as well; size stays 0, so getSize
     * returns 0 for objects built this way.
     */
    public MemoryMappedFile(File file) throws IOException {
        tempFile = file;
        if (!file.exists()) {
            throw new FileNotFoundException("File must exist prior to calling this constructor");
        }
        mapFile(file, file.length());
    }

    public MemoryMappedFile(String threadName, int num, long size, String basePath) throws IOException {
        File mappedFileDirectory = new File(basePath, "mmap");
        // The directory is created with parents if it is missing; if it already exists, mkdirs is
        // never called.
        if (!mappedFileDirectory.exists() && !mappedFileDirectory.mkdirs()) {
            throw new IOException("Unable to create mmap temp directory: " + mappedFileDirectory);
        }
        // The file is created before mapping, because mapFile opens it with RandomAccessFile and
        // maps from offset 0.
        this.tempFile = createTempFile(threadName, mappedFileDirectory, num);
        boolean mapped = false;
        try {
            mapFile(tempFile, size);
            mapped = true;
        }
        finally {
            if (!mapped) {
                tempFile.delete();
            }
        }
        this.size = size;
    }

    public MemoryMappedFile(String threadName, int num, long size) throws IOException {
        this(threadName, num, size, CommonSystemUtils.TMP_DIR);
    }

    public long getSize() {
        return this.size;
    }

    public File getFile() {
        return tempFile;
    }

    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    /**
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() {
        // The channel is closed and the file deleted even if the close fails; a failed close or
        // delete is only logged at debug level.
        this.buffer = null;
        try {
            this.dataChannel.close();
        }
        catch (IOException e) {
            log.debug("Unable to close FileChannel: " + dataChannel, e);
        }
        if (!tempFile.delete()) {
            log.debug("Unable to delete temporary memory mapped file: " + tempFile.getAbsolutePath());
        }
        else {
            log.debug("Successfully deleted temporary memory mapped file: " + tempFile.getAbsolutePath());
        }
    }

    private File createTempFile(String threadName, File mappedFileDirectory, int num) throws IOException {
        // The UID makes the name unique even when the same thread name and num are used again; its
        // text contains colons, which are turned into dashes so they never appear in the file
        // name.
        String key = threadName + "-" + new UID() + "-" + num;
        key =  key.replace(':', '-');

        File file = new File(mappedFileDirectory, key + ".mmap");
        if (log.isDebugEnabled()) {
            log.debug("Memory Mapped File=" + file);
        }

        // A leftover file with the same name is deleted first, so the mapping starts from a new,
        // empty file rather than old contents.
        if (file.exists()) {
            file.delete();
        }

        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Unable to create memory map file: " + file);
        }

        // This is a fallback so the file is deleted at JVM exit if close never runs.
        file.deleteOnExit();
        return file;
    }

    private void mapFile(File file, long size) throws IOException {
        this.dataChannel = new RandomAccessFile(file, "rw").getChannel();
        // A READ_WRITE mapping larger than the file grows the file to size bytes; for example, a
        // new empty file mapped at 1048576 becomes 1 MiB long.
        boolean mapped = false;
        try {
            this.buffer = dataChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
            mapped = true;
        }
        finally {
            if (!mapped) {
                try {
                    dataChannel.close();
                }
                catch (IOException e) {
                    log.debug("Unable to close FileChannel: " + dataChannel, e);
                }
            }
        }
        this.buffer.order(ByteOrder.nativeOrder());
        this.buffer.clear();
    }

    @Override
    protected void finalize() {
        close();
    }

}
