/*
 * Wraps JavaProcess.execute as a Runnable for start's executor; a JavaProcessException is printed
 * and not rethrown.
 */
package com.pb.spectrum.platform.server.runtime.core.process;

class JavaProcessRunnable implements Runnable {
    private JavaProcess javaProcess;

    public JavaProcessRunnable(JavaProcess javaProcess) {
        this.javaProcess = javaProcess;
    }

    public void run() {
        try {
            javaProcess.execute();
        } catch (JavaProcessException e) {
            e.printStackTrace();
        }
    }
}
