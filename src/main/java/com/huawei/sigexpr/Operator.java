package com.huawei.sigexpr;

import com.huawei.property.ParameterItem;
import java.util.List;

/**
 *
 * SigExpr language operator interface. Every operation of the language
 *           implements this interface.
 *
 */
public interface Operator {
    /**
     * apply
     *
     * @param operands
     *            operands,which is stored in the operands list.
     * @param result
     *            calculation result.
     * @param sigValues
     *            signature values.
     */
    void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues);
}
