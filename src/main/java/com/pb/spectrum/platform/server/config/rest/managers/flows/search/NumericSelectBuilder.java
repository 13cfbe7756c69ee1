/*
 * Builds selects that compare a configured numeric operand with the 'from' query parameter and,
 * for between, also 'to'. Both build methods read the two strings, map the operator name to an
 * EqualsOperator and AND the caller's clause with the comparison from createClause. Subclasses can
 * override createClause to add conditions to that comparison.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Operand;
import com.pb.spectrum.api.persistence.query.OperandBuilder;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.EqualsOperator;

import javax.ws.rs.core.MultivaluedMap;

public class NumericSelectBuilder extends SelectBuilder
{
    /**
     * Left side of every comparison; it must be set before building, since createClause uses it
     * directly.
     */
    private Operand operand;

    public void setOperand(Operand operand)
    {
        this.operand = operand;
    }

    @Override
    public Select buildSelect(String operator, MultivaluedMap<String, String> queryParams, Clause clause)
       
    {
        String fromParamValue = queryParams.getFirst("from");
        String toParamValue = queryParams.getFirst("to");
        // An unknown operator name throws IllegalArgumentException here.
        EqualsOperator numericOperator = EqualsOperator.valueOf(operator);
        Clause clauseInternal = StatementBuilder.and(clause, createClause(numericOperator, fromParamValue, toParamValue));
        return statementBuilder.select(entityClass).where(clauseInternal);
    }

    @Override
    public AggregateSelect buildAggregateSelect(String operator, MultivaluedMap<String, String> queryParams, Clause clause)
      throws SpectrumLocalizedException
    {
        String fromParamValue = queryParams.getFirst("from");
        String toParamValue = queryParams.getFirst("to");
        EqualsOperator numericOperator = EqualsOperator.valueOf(operator);
        Clause clauseInternal = StatementBuilder.and(clause, createClause(numericOperator, fromParamValue, toParamValue));
        return statementBuilder.selectAggregate(entityClass).where(clauseInternal);

    }

    /**
     * Package-private hook that subclasses such as CalculatedNumericSelectBuilder call and extend.
     * The values arrive as the raw parameter strings and are cast to String.
     */
    Clause createClause(EqualsOperator operator, Object value1, Object value2)
    {
        // Every operator requires 'from': a null or non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        long from = Long.valueOf((String) value1);
        String toStr = (String) value2;
        // Missing upper bound means no upper limit
        long to = (toStr != null) && !toStr.isEmpty() ? Long.valueOf(toStr) : Long.MAX_VALUE;
        switch (operator) {
            case equals:
                return StatementBuilder.eq(operand,OperandBuilder.value(Long.valueOf(from)));
            case greaterThan:
                return StatementBuilder.gt(operand, OperandBuilder.value(Long.valueOf(from)));
            case greaterThanEquals:
                return StatementBuilder.gte(operand, OperandBuilder.value(Long.valueOf(from)));
            case lessThan:
                return StatementBuilder.lt(operand, OperandBuilder.value(from));
            case lessThanEquals:
                return StatementBuilder.lte(operand, OperandBuilder.value(Long.valueOf(from)));
            case between:
                return StatementBuilder.between(operand, OperandBuilder.value(Long.valueOf(from)), OperandBuilder.value(Long.valueOf(to)));
            default:
                throw new IllegalArgumentException("Invalid operator: " + operator);
        }
    }
}
