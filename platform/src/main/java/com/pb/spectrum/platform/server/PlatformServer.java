package com.pb.spectrum.platform.server;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The server program: loads the server's Spring XML and runs until stopped.
 */
public final class PlatformServer {

    public static final String CONFIGURATION = "platform-server.xml";

    private PlatformServer() {
    }

    public static ConfigurableApplicationContext start() {
        ConfigurableApplicationContext context = new ClassPathXmlApplicationContext(CONFIGURATION);
        context.registerShutdownHook();
        return context;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }
}
