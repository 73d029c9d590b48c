/*
 * Evaluates DATEADD: a null amount or date gives null, the unit text is upper-cased and stripped
 * of any SQL_TSI_ prefix, and the amount is truncated to a whole number. The date, whether
 * Timestamp, java.sql.Date or text, becomes a LocalDateTime that is shifted by the unit and
 * returned as a Timestamp. An unknown unit raises a DATEADD error.
 */
package CyroLor;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * DATEADD(unit, amount, date): the date moved by amount units. TIMESTAMPADD is rewritten to it.
 */
public class DateAddFunction extends SqlFunction {
    public DateAddFunction() {
        super("DATEADD", Types.TIMESTAMP, 3, 3);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);
        if (isNull(args[1]) || isNull(args[2])) {
            return null;
        }
        // The JDBC escape {fn TIMESTAMPADD(SQL_TSI_DAY, ...)} names the parts with a prefix.
        String unit = converter.asString(args[0], "").toUpperCase().replaceFirst("^SQL_TSI_", "");
        // The cast truncates toward zero, so 2.9 adds 2 units and -1.5 subtracts 1.
        long amount = (long) NumericConverter.toDouble(args[1], 0);
        LocalDateTime date = toDateTime(args[2]);
        switch (unit) {
            case "YEAR": return Timestamp.valueOf(date.plusYears(amount));
            case "QUARTER": return Timestamp.valueOf(date.plusMonths(3 * amount));
            // plusMonths clamps to the last valid day, so January 31 plus one month gives the end
            // of February.
            case "MONTH": return Timestamp.valueOf(date.plusMonths(amount));
            case "WEEK": return Timestamp.valueOf(date.plusWeeks(amount));
            case "DAY": return Timestamp.valueOf(date.plusDays(amount));
            case "HOUR": return Timestamp.valueOf(date.plusHours(amount));
            case "MINUTE": return Timestamp.valueOf(date.plusMinutes(amount));
            case "SECOND": return Timestamp.valueOf(date.plusSeconds(amount));
            case "MILLISECOND": return Timestamp.valueOf(date.plus(amount, ChronoUnit.MILLIS));
            default:
                throw FunctionErrors.createError("DATEADD",
                        FunctionErrors.localizeFormat("Unknown date part: '{0}'.", new Object[] {unit}), new Object[0]);
        }
    }

    // A date without a time is midnight of that day.
    private static LocalDateTime toDateTime(Object value) throws SfException {
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toLocalDateTime();
        }
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).toLocalDate().atStartOfDay();
        }
        String text = ValueConverter.toText(value, "").trim();
        try {
            // Text of ten characters or fewer is read as an ISO yyyy-MM-dd date, and longer text
            // must fit the yyyy-mm-dd hh:mm:ss[.f] form of Timestamp.valueOf. A failure of either
            // parse becomes SQL state 22007.
            return text.length() <= 10 ? LocalDate.parse(text).atStartOfDay() : Timestamp.valueOf(text).toLocalDateTime();
        } catch (RuntimeException e) {
            throw new SfException(Messages.format("The value '{0}' is not a date.", text), "22007", 0);
        }
    }
}
