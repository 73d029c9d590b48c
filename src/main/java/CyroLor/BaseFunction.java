package CyroLor;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the script formatters, [value | name(args)], and their table by name. A formatter
 * gets the value first and its own arguments after it.
 */
public abstract class BaseFunction implements Function {
    private static final Map<String, ValueFunction> FORMATTERS = new HashMap<String, ValueFunction>();

    static {
        Function abs = new AbsFunction();
        // abs takes only the values; the texts are ignored.
        FORMATTERS.put("abs", (args, texts) -> abs.evaluate(args));
        FORMATTERS.put("max", new MaxAggregateFunction());
        // def('x'): the value, or x when the value is unset or empty.
        FORMATTERS.put("def", (args, texts) -> SettingsUtil.isEmpty(args[0]) ? (args.length > 1 ? args[1] : "") : args[0]);
    }

    // where tells the script, for the error of an unknown formatter.
    static String call(String name, String[] args, String[] texts, String where) throws SfException {
        // The table's keys are lower case, so a formatter name may be written in any case.
        ValueFunction formatter = FORMATTERS.get(name.toLowerCase());
        if (formatter == null) {
            throw new SfException("script", "Unknown formatter " + name + where + ".");
        }
        // args[0] is the value and the formatter's own arguments follow it.
        return formatter.evaluate(args, texts);
    }
}
