/*
 * Evaluates TEXT_ENCODE(text, charset name), returning the text encoded by a TextEncoder in the
 * named charset. A null in either argument yields an empty byte array rather than null, and wrong
 * argument types raise a query error.
 */
package CyroLor;

import java.nio.charset.Charset;
import java.sql.Types;

public class TextEncodeFunction extends SqlFunction {

    public TextEncodeFunction() {
        super("TEXT_ENCODE", Types.VARBINARY, 2, 2);

    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);

        if (isNull(args[0]) || isNull(args[1])) {
            return new byte[0];
        }
        if (!(args[0] instanceof String)) {
            throw QueryErrors.create(
                    new ErrorInfo.Builder().code(0x50004).
                    message("TEXT_ENCODE requires a String as the first input.").
                    build());
        }

        // A charset name given as char[] is turned into a String inside args itself, before the
        // type check.
        if (args[1] instanceof char[]) {
            args[1] = new String((char[]) args[1]);
        }
        
        if (!(args[1] instanceof String)) {
            throw QueryErrors.create(
                    new ErrorInfo.Builder().code(0x50004).
                    message("TEXT_ENCODE requires a Charset name as the second input.").
                    build());
        }
        Charset charset;

        // Charset.forName throws for an unknown or invalid name, and that exception leaves
        // evaluate unhandled.
        charset = Charset.forName((String) args[1]);
        final TextEncoder t = new TextEncoder();
        return t.encode(args[0], charset, new byte[0]);

    }
}
