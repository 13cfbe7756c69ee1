/*
 * Collects classpath entries as absolute filesystem paths and joins them into one platform path
 * string. Entries come from wildcard directories, file URLs, the location of a loaded class, a
 * class name resolved through the thread's context class loader, or another instance. The Class
 * and String overloads both end in add(URL). An insertion-ordered set holds the entries, so the
 * first-added order is kept and repeats are dropped.
 */
package com.pb.spectrum.platform.server.runtime.core.util;

import com.pb.spectrum.platform.server.common.ClassUtil;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClassPath {

    /**
     * Entries are compared as plain strings, so the same directory written two ways stays twice.
     */
    private Set classPathSet = new LinkedHashSet();

    public void addDirectoryWildcard(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            classPathSet.add(dir.getAbsolutePath() + File.separatorChar + "*");
        }
    }

    public void add(URL url) {
        // Only file URLs map to a local path, so any other protocol, such as jar, is rejected.
        if (!"file".equals(url.getProtocol())) {
            throw new IllegalArgumentException("Unable to setup classpath. Classpath URL must use protocol of file: " + url.toExternalForm());
        }

        // Decoding turns escapes such as %20 back into the characters of the real file name.
        File file = new File(URLDecoder.decode(url.getPath().replace("+", "%2B")));
        String classpath = file.getAbsolutePath();
        classPathSet.add(classpath);
    }

    public void add(Class clazz) {
        URL url = ClassUtil.getLocation(clazz);
        if (url == null) {
            throw new IllegalArgumentException("no URL found for class " + clazz);
        }
        add(url);
    }

    public void add(String className) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Throws ClassNotFoundException if the context class loader cannot see the class.
        Class clazz = cl.loadClass(className);
        add(clazz);
    }

    public void add(ClassPath classpath) {
        if (classpath != null) {
            // A null argument is ignored.
            classPathSet.addAll(classpath.classPathSet);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        for (Iterator iterClassPathSet = classPathSet.iterator(); iterClassPathSet.hasNext();) {
            buffer.append(iterClassPathSet.next());
            // The separator goes only between entries, so an empty set gives an empty string.
            if (iterClassPathSet.hasNext()) {
                buffer.append(File.pathSeparator);
            }
        }

        return buffer.toString();
    }
}
