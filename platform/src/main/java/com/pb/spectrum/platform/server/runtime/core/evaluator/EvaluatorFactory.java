package com.pb.spectrum.platform.server.runtime.core.evaluator;

import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

/**
 * Filter and condition expressions are Groovy expressions over the context's names, for example
 * {@code status == 'failed' || returnCode > 0}; a malformed expression fails when it is parsed.
 */
public final class EvaluatorFactory {

    private EvaluatorFactory() {
    }

    public static Evaluator getEvaluator(String expression) {
        if (expression == null) {
            throw new IllegalArgumentException("No expression given");
        }
        final Script script = new GroovyShell(EvaluatorFactory.class.getClassLoader()).parse(expression);
        return new Evaluator() {
            @Override
            public Object evaluate(Map context) throws Exception {
                script.setBinding(new Binding(context));
                return script.run();
            }

            @Override
            public void close() {
                InvokerHelper.removeClass(script.getClass());
            }
        };
    }
}
