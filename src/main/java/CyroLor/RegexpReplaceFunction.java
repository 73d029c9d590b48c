/*
 * Implements REGEXP_REPLACE over up to six arguments: source, pattern, replacement, 1-based start
 * position, occurrence and match flags. escapeReplacement turns the replacement into
 * java.util.regex replacement syntax, and parseFlags turns the flag letters into Pattern flags.
 * Matcher.appendReplacement and appendTail then build the result after the untouched prefix.
 */
package CyroLor;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpReplaceFunction extends SqlFunction {

    public RegexpReplaceFunction() {
        super("REGEXP_REPLACE", Types.VARCHAR, 2, 6);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {

        validateArgs(args);
        String sourceString = SettingsUtil.normalize(converter.asString(args[0], null));
        String regexString = converter.asString(args[1], null);
        // An empty source or pattern yields null rather than the source unchanged.
        if (SettingsUtil.isEmpty(sourceString) || SettingsUtil.isEmpty(regexString)) {
            return null;
        }

        // Defaults: an empty replacement deletes matches, start 1 searches from the beginning,
        // occurrence 0 replaces every match, and no flags are set.
        String replaceString = "";
        int startIndex = 1;
        int occurrenceIndex = 0;
        int options = 0;
        int numArgs = args.length;
        if (numArgs > 2 && !isNull(args[2])) {
            replaceString = escapeReplacement(converter.asString(args[2], ""));
        }

        if (numArgs > 3 && !isNull(args[3])) {
            startIndex = converter.asInt(args[3], 1);
        }

        if (numArgs > 4 && !isNull(args[4])) {
            occurrenceIndex = converter.asInt(args[4], 0);
        }

        if (numArgs > 5 && !isNull(args[5])) {
            options = parseFlags(converter.asString(args[5], "c"));
        }

        StringBuffer result = new StringBuffer();
        // The start may be one past the end. For "abc", start 4 copies "abc" and leaves an empty
        // string to search, while start 5 throws.
        if (startIndex < 1 || startIndex - 1 > sourceString.length()) {
            throw FunctionErrors.createError("Function",
                    FunctionErrors.localize("Position is out of range for the expression."), new Object[0]);
        }

        // Copy the part before the start position unchanged
        if (startIndex > 1) {
            // Example: source "hello" with start 3 copies "he" unchanged, and matching then runs
            // only on "llo".
            result.append(sourceString, 0, startIndex - 1);
            sourceString = sourceString.substring(startIndex - 1);
        }

        Pattern pattern = Pattern.compile(regexString, options);
        Matcher matcher = pattern.matcher(sourceString);
        int numFound = 0;
        while (matcher.find()) {
            numFound++;
            // With occurrence N above 0, only the Nth match is replaced and the loop stops there;
            // appendTail copies the rest unchanged. Example: pattern "a" with occurrence 2 on
            // "banana" keeps the first "a", replaces the second and appends "na".
            if (occurrenceIndex == 0 || numFound == occurrenceIndex) {
                matcher.appendReplacement(result, replaceString);
                if (occurrenceIndex > 0) {
                    break;
                }
            } else {
                // Skipped matches are written back literally; quoteReplacement stops any $ or
                // backslash in the matched text being read as group syntax.
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
            }
        }
        // Adds the text after the last appended match; with no match at all, this is the whole
        // searched text.
        matcher.appendTail(result);

        return result.toString();
    }

    private String escapeReplacement(String r) {
        if (SettingsUtil.isEmpty(r)) {
            return r;
        }
        StringBuilder sb = new StringBuilder();
        int len = r.length();
        for (int i = 0; i < len; i++) {
            char c = r.charAt(i);
            // Characters with code 1 to 9 become the group references $1 to $9.
            if (c >= 1 && c <= 9) {
                sb.append('$');
                sb.append((char) ('0' + c));
            } else if (c == '\\' && i + 1 < len) {
                char next = r.charAt(i + 1);
                i++;
                switch (next) {
                    case 'n':
                        sb.append('\n');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        sb.append('$').append(next);
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    default:
                        sb.append("\\\\").append(next);
                        break;
                }
            } else if (c == '$') {
                // A literal $ is escaped so appendReplacement does not read it as a group
                // reference. Example: \1-$ becomes $1-\$.
                sb.append("\\$");
            } else {
                sb.append(c);
            }

        }
        return sb.toString();
    }

    private int parseFlags(String flags)
            throws SfException {
        // A null flag string means no flags. Letters combine, so "im" gives CASE_INSENSITIVE plus
        // MULTILINE, and 'n' maps to DOTALL. Any other letter throws.
        if (flags == null) {
            return 0;
        }
        int flagSet = 0;
        for (int i = 0; i < flags.length(); i++) {
            char c = flags.charAt(i);
            switch (c) {
                case 'i':
                    // Each letter adds its Pattern flag; 'c' (case-sensitive) adds nothing.
                    flagSet |= Pattern.CASE_INSENSITIVE;
                    break;
                case 'x':
                    flagSet |= Pattern.COMMENTS;
                    break;
                case 'n':
                    flagSet |= Pattern.DOTALL;
                    break;
                case 'm':
                    flagSet |= Pattern.MULTILINE;
                    break;
                case 'c':
                    break;
                default:
                    throw FunctionErrors.createError("Function",
                            FunctionErrors.localizeFormat("Invalid match type character: '{0}'. Valid characters are 'c', 'i', 'm', 'n', 'x'.",
                            new Object[]{"" + c}), new Object[0]);
            }
        }
        return flagSet;
    }
}
