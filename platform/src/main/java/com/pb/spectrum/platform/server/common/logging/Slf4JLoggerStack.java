package com.pb.spectrum.platform.server.common.logging;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.MDC;

/**
 * Per thread, the stack of log names of the work the thread is doing (for example the running
 * dataflow); the top name is kept in the logging context under "logName".
 */
public final class Slf4JLoggerStack {

    private static final String KEY = "logName";

    private static final ThreadLocal<Deque<String>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private Slf4JLoggerStack() {
    }

    public static void push(String logName) {
        STACK.get().push(logName);
        MDC.put(KEY, logName);
    }

    public static void pop() {
        Deque<String> stack = STACK.get();
        stack.poll();
        if (stack.isEmpty()) {
            MDC.remove(KEY);
            STACK.remove();
        } else {
            MDC.put(KEY, stack.peek());
        }
    }
}
