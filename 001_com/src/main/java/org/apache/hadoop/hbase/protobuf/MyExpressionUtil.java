package org.apache.hadoop.hbase.protobuf;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlEngine;

/**
 * Builds the JEXL expressions that ExpressionColumnFilter evaluates on a row's data context.
 */
public class MyExpressionUtil {
    private static final JexlEngine jexl = new JexlEngine();

    public static Expression toExpression(String expr) {
        return jexl.createExpression(expr);
    }
}
