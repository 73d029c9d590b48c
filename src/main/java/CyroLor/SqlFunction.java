/*
 * Builds a static map of a fixed set of scalar functions, keyed by each one's getName, when the
 * class loads. forName looks functions up by the upper-cased name. Each function carries its
 * java.sql.Types result code and its argument bounds, which a subclass can check with validateArgs
 * before its evaluate uses the values.
 */
package CyroLor;

import java.util.HashMap;
import java.util.Map;

/**
 * A scalar SQL function that the engine evaluates on this side: its name, the java.sql.Types of
 * its result and how many arguments it takes.
 */
public abstract class SqlFunction {
    /**
     * Filled once by the static block below; a function whose name repeats an earlier one's
     * replaces it here.
     */
    private static final Map<String, SqlFunction> FUNCTIONS = new HashMap<String, SqlFunction>();

    static {
        for (SqlFunction f : new SqlFunction[] {new SquareFunction(), new RadiansFunction(),
                new ToStringFunction(), new TextEncodeFunction(), new RegexpReplaceFunction(),
                new DateAddFunction()}) {
            FUNCTIONS.put(f.getName(), f);
        }
    }

    private final String name;
    private final int type;
    private final int minArgs;
    private final int maxArgs;
    protected final ValueConverter converter = new ValueConverter();

    protected SqlFunction(String name, int type, int minArgs, int maxArgs) {
        this.name = name;
        this.type = type;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    // Null for a name that no function has.
    static SqlFunction forName(String name) {
        // The key is upper-cased, so a function whose getName is not all upper case can never be
        // found: a name of "Square" would not match any lookup.
        return FUNCTIONS.get(name.toUpperCase());
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

    protected void validateArgs(Object[] args) throws SfException {
        // A null argument array counts as zero arguments. With minArgs 1 and maxArgs 3, two
        // arguments pass, while zero fail with the range written as "1 to 3".
        int count = args == null ? 0 : args.length;
        if (count < minArgs || count > maxArgs) {
            String range = minArgs == maxArgs ? String.valueOf(minArgs) : minArgs + " to " + maxArgs;
            throw new SfException(Messages.format("The function {0} takes {1} argument(s) but was given {2}.",
                    name, range, count), "42000", 0);
        }
    }

    protected boolean isNull(Object value) {
        return value == null;
    }
}
