package com.pb.spectrum.platform.server;

import java.io.File;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;

/**
 * The server program: sets up its folders (the repository's logs folder, where error records and
 * dumps of hung dataflows go), loads the server's Spring XML and runs until stopped.
 */
public final class PlatformServer {

    public static final String CONFIGURATION = "platform-server.xml";

    private PlatformServer() {
    }

    public static ConfigurableApplicationContext start() {
        new File(CommonSystemUtils.REPOSITORY_DIR, "logs").mkdirs();
        ConfigurableApplicationContext context = new ClassPathXmlApplicationContext(CONFIGURATION);
        context.registerShutdownHook();
        return context;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }
}
