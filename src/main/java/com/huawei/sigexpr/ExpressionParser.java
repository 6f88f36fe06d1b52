/*
 * Evaluates prefix expressions written as parenthesized calls such as "(> (SIG 1 0 2) 5)", or
 * collects the SIG triples they reference. A recursive descent reads the static expression string
 * from its front and cuts off each consumed character. parseValue opens a call, parseFunction
 * looks the name up in the operator table, and parseArguments reads exactly arity operands, each a
 * number or a nested call. After all arguments are parsed, the operator's apply writes its text
 * result into the caller's Operand. Each public entry point sets mode and expression before
 * parsing, and the helpers read and write those statics, so one parse must finish before another
 * starts.
 */
package com.huawei.sigexpr;

import com.huawei.property.ParameterItem;
import com.huawei.util.log.Logger2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SigExpr language parser. Use to expression the feature conditional clause.
 * The parser clause support limited syntax.
 *
 */

public class ExpressionParser {
    /**
     * Unparsed rest of the current input. Helpers look at its first character and shorten it with
     * substring as they consume tokens.
     */
    private static String expression = "";
    /**
     * CALCULATION_EXP applies operators. GET_SIG_LIST applies none and only records SIG arguments
     * into signatures.
     */
    private static Mode mode;
    /**
     * Distinct SIG triples found by getSignatures. It stays null until the first SIG is recorded.
     */
    private static List<Operand> signatures;
    // key is operator, value is the entry holding its arity and operator class.
    // Add new operator if need.
    private static Map<String, OperatorEntry> operators = new HashMap<String, OperatorEntry>() {
        {
            // operator name, arity,operator logic operation
            put("SIG", new OperatorEntry(3, new SigLookup()));
            put(">", new OperatorEntry(2, new Greater()));
            put("<", new OperatorEntry(2, new Less()));
            put(">=", new OperatorEntry(2, new GreaterEqual()));
            put("<=", new OperatorEntry(2, new LessEqual()));
            put("==", new OperatorEntry(2, new Equal()));
            put("!=", new OperatorEntry(2, new NotEqual()));
            put("*", new OperatorEntry(2, new Multiply()));
            put(">>", new OperatorEntry(2, new RightShift()));
            put("||", new OperatorEntry(2, new LogicalOr()));
            put("&&", new OperatorEntry(2, new LogicalAnd()));
            put("&", new OperatorEntry(2, new BitAnd()));
            put("|", new OperatorEntry(2, new BitOr()));
            // IF takes a condition, a then-value and an else-value. Both branches are parsed and
            // evaluated before the choice is made.
            put("IF", new OperatorEntry(3, new Conditional()));
        }
    };

    private enum Mode {
        CALCULATION_EXP, GET_SIG_LIST
    }

    // peekDigit
    private static boolean peekDigit() {
        boolean ret = false;
        // Returns true only when the next character is 0-9. Empty input gives false, so digit
        // loops stop at the end of the string.
        if (expression.length() == 0) {
            ret = false;
        } else if (expression.charAt(0) >= '0' && expression.charAt(0) <= '9') {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    // parseNumber
    private static int parseNumber(Operand operand) {
        // A null operand returns 1 without consuming anything. This happens at the top level of
        // getSignatures when the input does not start with '('.
        if (null == operand)
            return 1;
        // Digits after the point keep accumulating into num while divisor grows tenfold per digit,
        // so "-1.25" gives num 125, divisor 100 and sign -1. num is an int, so literals beyond its
        // range wrap. If there are no digits, the text is "0".
        int num = 0;
        int divisor = 1;
        int sign = 1;
        if (peekChar('-')) {
            sign = -1;
        }
        // Only one leading sign is consumed. sign was already set above, so a '-' negates the
        // value.
        if (peekChar('-') || peekChar('+')) {
            expression = expression.substring(1);
        }
        while (peekDigit()) {
            num = num * 10 + (expression.charAt(0) - '0');
            expression = expression.substring(1);
        }
        //handle possibly decimal floating point number
        if (expression.length() != 0 && expression.charAt(0) == '.') {
            expression = expression.substring(1);
            while (peekDigit()) {
                num = num * 10 + (expression.charAt(0) - '0');
                divisor *= 10;
                expression = expression.substring(1);
            }
            // type 8: decimal operand
            operand.setType(8);
            // The division is done in double, so "-1.25" yields text "-1.25". A literal such as
            // "3." becomes "3.0" with type 8.
            operand.setText(Double.toString((double) (sign * num) / (double) divisor));
        } else {
            // type 7: integer operand
            operand.setType(7);
            operand.setText(String.valueOf(sign * num));
        }
        return 0;
    }

    /**
     * Compares only the first character. It returns false on empty input, so callers can test for
     * ')' or ' ' at the end without their own bounds check.
     */
    private static boolean peekChar(char ch) {
        boolean ret = false;
        if (expression.length() == 0) {
            ret = false;
        } else if (expression.charAt(0) == ch) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Reads one argument: a nested call when it starts with '(', otherwise a number. Afterwards it
     * consumes at most one ')', which closes the innermost open call. In "(> 1 (> 2 3))" the inner
     * 3 consumes the first ')' and the returned nested operand consumes the second.
     */
    private static int parseOperand(Operand operand, List<ParameterItem> sigValues) {
        int ret = 0;
        if (peekChar('(')) {
            ret = parseValue(expression, operand, sigValues);
        } else {
            ret = parseNumber(operand);
        }
        if (peekChar(')')) {
            expression = expression.substring(1);
        }
        return ret;
    }

    /**
     * Collects characters up to the first digit, space or '('. Operator names therefore cannot
     * contain digits, and "(>1 2)" still reads ">" followed by the number 1.
     */
    private static String readName() {
        int i = 0;
        String function = "";
        while ((i < expression.length()) && (expression.charAt(i) < '0' || expression.charAt(i) > '9')) {
            if (expression.charAt(i) == ' ' || expression.charAt(i) == '(') {
                break;
            }
            function = function + expression.charAt(i);
            i++;
        }
        expression = expression.substring(i);
        return function;
    }

    /**
     * Converts the three SIG argument texts into a group, instance and signature id triple. It
     * appends the triple unless an equal one is already listed, so the list keeps first-seen
     * order. Integer.parseInt throws on a decimal or on the empty text of a nested call, and that
     * ends the loop in getSignatures.
     */
    private static void addSignature(List<Operand> operands) {
        int groupId = Integer.parseInt(operands.get(0).getText());
        int instanceId = Integer.parseInt(operands.get(1).getText());
        int signatureId = Integer.parseInt(operands.get(2).getText());

        Operand operand = new Operand(groupId, instanceId, signatureId);
        // The list is created lazily, so getSignatures returns null when no SIG was seen.
        if (signatures == null) {
            signatures = new ArrayList<Operand>();
            signatures.add(operand);
        } else {
            for (int i = 0; i < signatures.size(); i++) {
                Operand instance = signatures.get(i);
                if (instance.getGroupId() == groupId && instance.getInstanceId() == instanceId
                        && instance.getSignatureId() == signatureId) {
                    return;
                }
            }
            signatures.add(operand);
        }
    }

    /**
     * Reads exactly as many operands as the table's arity, each into a fresh Operand, and drops
     * one space after each. The count comes from the table, not from the input.
     */
    private static void parseArguments(String func, List<Operand> operands, List<ParameterItem> sigValues) {
        for (int i = 0; i < operators.get(func).arity; i++) {
            Operand operand = new Operand();
            parseOperand(operand, sigValues);
            operands.add(operand);
            if (peekChar(' ')) {
                expression = expression.substring(1);
            }
        }
    }

    /**
     * Parse functions
     *
     * @param operand
     *            operand
     * @param sigValues
     *            signature values
     * @return ret
     */
    private static int parseFunction(Operand operand, List<ParameterItem> sigValues) {
        int ret = 0;
        ArrayList<Operand> operands = new ArrayList<Operand>();
        String func = readName();
        // An unknown name returns 1, which evaluate and evaluateAll map to "0".
        if (operators == null || operators.get(func) == null) {
            return 1;
        }
        if (peekChar(' ')) {
            expression = expression.substring(1);
        }
        parseArguments(func, operands, sigValues);
        List<String> customFuns = Arrays.asList(new String[] { "SIG" });
        // An operator runs only after all its arguments are parsed, so nested calls are evaluated
        // bottom-up into the operand list. In GET_SIG_LIST mode nothing is applied and only SIG
        // calls are recorded, so nested operands keep their empty text.
        if (Mode.GET_SIG_LIST != mode) {
            operators.get(func).operator.apply(operands, operand, sigValues);
        } else if (customFuns.contains(func)) {
            addSignature(operands);
        }
        return ret;
    }

    /**
     * Callers pass the current expression as exp, so stripping '(' from exp is the same as
     * advancing the cursor. exp must be non-empty for charAt(0). Top-level input without '(' is
     * read as a bare number.
     */
    private static int parseValue(String exp, Operand operand, List<ParameterItem> sigValues) {
        int ret = 0;
        if (exp.charAt(0) != '(') {
            ret = parseNumber(operand);
        } else {
            expression = exp.substring(1);
            ret = parseFunction(operand, sigValues);
        }
        return ret;
    }

    /**
     * evaluate
     *
     * @param exp
     *            expression
     * @param sigValues
     *            sigValues
     * @return the result of the expression, "0" if it cannot be evaluated
     */
    public static String evaluate(String exp, List<ParameterItem> sigValues) {
        // Null or empty input counts as true ("1"), and so does missing sigValues. The literals
        // "1" and "0" are returned without parsing.
        if (exp == null || exp.equals("")) {
            return "1";
        }
        if (Arrays.asList(new String[] { "1", "0" }).contains(exp)) {
            return exp;
        }
        if (sigValues == null) {
            Logger2.debug("", "sig values is null. " + exp);
            return "1";
        }
        mode = Mode.CALCULATION_EXP;
        expression = exp;
        Operand operand = new Operand();
        // Any nonzero code, such as an unknown operator name, yields "0".
        int ret = parseValue(exp, operand, sigValues);
        if (ret != 0) {
            return "0";
        }
        try {
            return operand.getText();
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Evaluates each expression in order into a list aligned with the input, applying the same
     * rules as evaluate for null, empty, "1" and "0". Unlike evaluate, null sigValues is only
     * logged and not mapped to "1". A null expressions list throws inside the outer try, and an
     * empty list is returned.
     */
    public static List<String> evaluateAll(List<String> expressions, List<ParameterItem> sigValues) {
        int ret = 0;
        List<String> results = new ArrayList<String>();
        // mode is set once for the whole batch.
        mode = Mode.CALCULATION_EXP;
        if (sigValues == null) {
            Logger2.debug("", "sig values is null.");
        }
        // An expression that throws gives "0", so the list keeps one result per expression.
        // With null sigValues any SIG call throws here.
        try {
            for (int i = 0; i < expressions.size(); i++) {
                if (expressions.get(i) == null || expressions.get(i).equals("")) {
                    results.add("1");
                    continue;
                }
                if (Arrays.asList(new String[] { "1", "0" }).contains(expressions.get(i))) {
                    results.add(expressions.get(i));
                    continue;
                }
                // The cursor is reset for each item, so a partly consumed previous expression
                // cannot leak into the next one.
                expression = expressions.get(i);
                Operand operand = new Operand();
                try {
                    ret = parseValue(expressions.get(i), operand, sigValues);
                } catch (Exception e) {
                    Logger2.info("", e.getMessage());
                    results.add("0");
                    continue;
                }
                if (ret != 0) {
                    results.add("0");
                } else {
                    try {
                        results.add(operand.getText());
                    } catch (Exception e) {
                        results.add("0");
                    }
                }
            }
        } catch (Exception e) {
            Logger2.info("", e.getMessage());
        }
        return results;
    }

    // isFloat
    private static boolean isFloat(String val) {
        // Requires a whole-string match with at least two digits, so "3.5" and "-12" match, while
        // "7" is left to isInteger.
        boolean ret = false;
        Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]+");
        Matcher match = pattern.matcher(val);
        if (match.matches() == false) {
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    // isInteger
    private static boolean isInteger(String val) {
        // matches() must cover the whole string, so "-42" passes and "42a" does not.
        boolean ret = false;
        Pattern pattern = Pattern.compile("^-?[0-9]+");
        Matcher match = pattern.matcher(val);
        if (match.matches() == false) {
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Collects the distinct SIG (group, instance, signature) triples used across expressions, in
     * first-seen order, without evaluating anything. Empty strings and plain numbers are skipped.
     * A null operand and null sigValues are passed because no operator runs in this mode. Any
     * exception, such as a null element or a non-integer SIG argument, ends the loop, and the
     * triples found so far are returned, or null if there are none.
     */
    public static List<Operand> getSignatures(List<String> expressions) {
        mode = Mode.GET_SIG_LIST;
        // Reset so that triples from an earlier call are not returned again.
        signatures = null;
        try {
            for (int i = 0; i < expressions.size(); i++) {
                if (expressions.get(i).equals("") || isInteger(expressions.get(i))
                        || isFloat(expressions.get(i))) {
                    continue;
                }
                expression = expressions.get(i);
                parseValue(expressions.get(i), null, null);
            }
        } catch (Exception e) {
            Logger2.debug("", e.getMessage());
        }
        return signatures;
    }

    /**
     * Pairs an operator with the number of arguments parseArguments reads for it.
     */
    private static class OperatorEntry {
        private Operator operator;
        private int arity;

        public OperatorEntry(int num, Operator operator) {
            arity = num;
            this.operator = operator;
        }
    }

    // Operators logic class
    private static class BitAnd implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // Text that is not an integer, such as a decimal or "", counts as 0 through getNumber.
            // For example, 12 & 10 gives "8".
            int operand1 = operands.get(0).getNumber();
            int operand2 = operands.get(1).getNumber();
            int tmp = operand1 & operand2;
            result.setText(String.valueOf(tmp));
        }
    }

    private static class BitOr implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // Follows the same integer rule as BitAnd. For example, 12 | 10 gives "14".
            int operand1 = operands.get(0).getNumber();
            int operand2 = operands.get(1).getNumber();
            int tmp = operand1 | operand2;
            result.setText(String.valueOf(tmp));
        }
    }

    private static class LessEqual implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // Compares the two texts with String.compareTo, character by character. Equal texts
            // give "1".
            int ret = operands.get(0).getText().compareTo(operands.get(1).getText());
            if (ret > 0) {
                result.setText("0");
            } else if (ret < 0) {
                result.setText("1");
            } else {
                result.setText("1");
            }
        }
    }

    private static class Less implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // Only a negative compareTo gives "1". Equal texts give "0".
            int ret = operands.get(0).getText().compareTo(operands.get(1).getText());
            if (ret > 0) {
                result.setText("0");
            } else if (ret < 0) {
                result.setText("1");
            } else {
                result.setText("0");
            }
        }
    }

    private static class Greater implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // Only a positive compareTo of the texts gives "1". Equal texts give "0".
            int ret = operands.get(0).getText().compareTo(operands.get(1).getText());
            if (ret > 0) {
                result.setText("1");
            } else if (ret < 0) {
                result.setText("0");
            } else {
                result.setText("0");
            }
        }
    }

    private static class GreaterEqual implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // A positive or zero compareTo of the texts gives "1".
            int ret = operands.get(0).getText().compareTo(operands.get(1).getText());
            if (ret > 0) {
                result.setText("1");
            } else if (ret < 0) {
                result.setText("0");
            } else {
                result.setText("1");
            }
        }
    }

    private static class NotEqual implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // Uses exact text equality, so "1" and "1.0" count as different.
            String op1 = operands.get(0).getText();
            String op2 = operands.get(1).getText();
            if (op1.equals(op2)) {
                result.setText("0");
            } else {
                result.setText("1");
            }
        }
    }

    private static class LogicalOr implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // Starts at "0". An operand counts as true only when getNumber is above 0, so
            // negatives and non-integer text such as "0.5" are false.
            result.setText("0");
            if (operands.get(0).getNumber() > 0 || operands.get(1).getNumber() > 0) {
                result.setText("1");
            }
        }
    }

    private static class LogicalAnd implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // Both operands were already evaluated by parseArguments, so there is no
            // short-circuit. Each must parse as a positive integer for the result to be "1".
            result.setText("0");
            if (operands.get(0).getNumber() > 0 && operands.get(1).getNumber() > 0) {
                result.setText("1");
            }
        }
    }

    private static class Equal implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // Applies the same exact text test as NotEqual with the results swapped.
            String op1 = operands.get(0).getText();
            String op2 = operands.get(1).getText();
            if (op1.equals(op2)) {
                result.setText("1");
            } else {
                result.setText("0");
            }
         }
    }

    private static class SigLookup implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            // The first argument is matched against the item offset and the third against its
            // property id. The first match wins. With no match the result keeps "" text and null
            // bytes. A nonzero result code is logged, but the value is still used.
            int offset = operands.get(0).getNumber();
            int property_id = operands.get(2).getNumber();
            for (int i = 0; i < sigValues.size(); i++) {
                if (offset == sigValues.get(i).getOffset() && property_id == sigValues.get(i).getPropertyId()) {
                    if (sigValues.get(i).getResultCode() != 0) {
                        Logger2.debug("", "get value fail. " + sigValues.get(i).getOffset() + " "
                                + sigValues.get(i).getPropertyId());
                    }
                    // The text comes from ParameterItem.toString. The raw data bytes are kept so
                    // that an enclosing >> can shift them.
                    result.setText(sigValues.get(i).toString());
                    result.setBytes(sigValues.get(i).getData());
                    break;
                }
            }
        }
    }

    private static class Conditional implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            Operand current = null;
            // Only a condition whose text is exactly the integer 1 selects the second operand;
            // "2", "0" or "1.0" select the third. Only the text is copied, so the result's bytes
            // stay null.
            if (1 == operands.get(0).getNumber()) {
                current = operands.get(1);
            } else {
                current = operands.get(2);
            }
            result.setText(current.getText());
        }
    }

    private static class Multiply implements Operator {
        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            Float val_result;
            try {
                // Both texts are parsed as float. String.valueOf on the Float keeps a decimal
                // point, so 2 * 3 gives "6.0". On a parse failure the result keeps its empty text.
                float op1 = Float.parseFloat(operands.get(0).getText());
                float op2 = Float.parseFloat(operands.get(1).getText());
                val_result = op1 * op2;
                result.setText(String.valueOf(val_result));
            } catch (Exception e) {
                Logger2.debug("", e.getMessage());
            }
        }
    }

    private static class RightShift implements Operator {
        /**
         * Stores the shifted bytes and reads them back big-endian. A 16-bit length becomes a
         * signed short, so 0xFF 0xFE gives -2. Any other length combines the first four bytes into
         * an int.
         */
        private void storeResult(Operand operand, byte[] dstBuf, int length) {
            operand.setBytes(dstBuf);
            if (length == 16) {
                int result = 0;
                result = result | (dstBuf[0] & 0xFF);
                result = result << 8;
                result = result | (dstBuf[1] & 0xFF);
                short shortValue = (short) result;
                operand.setText(String.valueOf(shortValue));
            } else {
                int result = 0;
                result = result | (dstBuf[0] & 0xFF);
                result = result << 8;
                result = result | (dstBuf[1] & 0xFF);
                result = result << 8;
                result = result | (dstBuf[2] & 0xFF);
                result = result << 8;
                result = result | (dstBuf[3] & 0xFF);
                operand.setText(String.valueOf(result));
            }
        }

        @Override
        public void apply(List<Operand> operands, Operand result, List<ParameterItem> sigValues) {
            try {
                // Works on the raw bytes of the first operand, so that operand must be a SIG call
                // or another >>. A number literal has null bytes, which throws and ends in the
                // catch with empty text.
                byte[] originalByte = operands.get(0).getBytes();
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < originalByte.length; ++i) {
                    // Adding 0x100 forces nine binary digits, and substring(1) drops the leading
                    // 1, so each byte becomes exactly eight bits; 0x12 becomes "00010010".
                    stringBuffer.append(Integer.toBinaryString((originalByte[i] & 0xFF) + 0x100).substring(1));
                }
                int length = stringBuffer.toString().length();
                // Shifting by the full width or more gives "0". Two bytes therefore allow shifts
                // from 0 to 15.
                if (length <= operands.get(1).getNumber()) {
                    Logger2.info("", "right shift bit num not enough");
                    result.setText("0");
                    return;
                }
                // Keeping the leading length-minus-shift bits performs the right shift. With bytes
                // 0x12 0x34 shifted by 4, "0001001000110100" becomes "000100100011".
                String shiftStr = stringBuffer.toString().substring(0, length - operands.get(1).getNumber()).replace(" ",
                        "");
                // A bit count other than 16 or 32 is left-padded with zeros to 16
                // bits, or to 32 when above 16. The example becomes "0000000100100011", read back
                // as 291.
                if (shiftStr.length() != 16 && shiftStr.length() != 32) {
                    int num = 0;
                    if (shiftStr.length() > 16) {
                        num = 32;
                    } else {
                        num = 16;
                    }
                    String zeroStrPre = "";
                    for (int i = 0; i < num - shiftStr.length(); ++i) {
                        zeroStrPre += "0";
                    }
                    shiftStr = zeroStrPre + shiftStr;
                }

                // Each eight-bit slice is parsed in base 2 through Long and then truncated to a
                // byte, so "11111111" becomes -1.
                byte[] originalBuffer = new byte[shiftStr.length() / 8];
                for (int i = 0; i < originalBuffer.length; ++i) {
                    originalBuffer[i] = Long.valueOf(shiftStr.substring(i * 8, (i + 1) * 8).trim(), 2).byteValue();
                }
                storeResult(result, originalBuffer, shiftStr.length());
            } catch (Exception e) {
                Logger2.debug("", e.getMessage());
                result.setBytes(null);
                result.setText("");
                return;
            }
        }
    }
}
