/*
 * Narrows the numeric comparisons of NumericSelectBuilder to rows whose recordsProcessed is above
 * zero.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.EqualsOperator;

public class CalculatedNumericSelectBuilder extends NumericSelectBuilder
{
    @Override
    protected Clause createClause(EqualsOperator operator, Object value1, Object value2)
    {
        // The parent parses from and to and builds the comparison on the configured operand; that
        // result is then ANDed with the processed test.
        Clause calculate = super.createClause(operator,value1,value2);
        // Only consider items that actually processed records
        Clause processed = StatementBuilder.gt("recordsProcessed", 0);
        return StatementBuilder.and(processed, calculate); 
    }
}
