package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.pb.spectrum.platform.server.runtime.core.evaluator.Evaluator;
import com.pb.spectrum.platform.server.runtime.core.evaluator.EvaluatorFactory;

import java.util.Map;

/**
 * Builds transition conditions from expressions such as {@code returnCode == 0}. The expression
 * sees the variables the process flow puts in its context: returnCode and status.
 */
public class ConditionFactory {

    public Condition create(final String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("A conditional transition needs a condition");
        }
        // Parse now so a malformed expression fails while the flow is built.
        EvaluatorFactory.getEvaluator(expression).close();
        return new Condition() {
            @Override
            public boolean evaluate(Map<String, Object> context) throws Exception {
                Evaluator evaluator = EvaluatorFactory.getEvaluator(expression);
                try {
                    Object result = evaluator.evaluate(context);
                    if (!(result instanceof Boolean)) {
                        throw new IllegalArgumentException("Condition [" + expression + "] is not a boolean expression");
                    }
                    return (Boolean) result;
                } finally {
                    evaluator.close();
                }
            }

            @Override
            public String toString() {
                return expression;
            }
        };
    }
}
