package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The records that a procedure works through. An aggregate input (ConvertLeads, ContentDocuments
 * ...) gives them as JSON, an array of objects or one object, such as
 * [{"LeadId":"00Q...","ConvertedStatus":"Closed - Converted"}]; without it the procedure's inputs
 * are the one record.
 */
final class RecordReader {
    private RecordReader() {
    }

    static RecordMap[] readRecords(RequestContext context, ServiceContext connection, String aggregate) throws SfException {
        String text = context.param(aggregate);
        // Without the aggregate, the request's own inputs map is the single record.
        if (SettingsUtil.isEmpty(text)) {
            return new RecordMap[] { context.inputs() };
        }
        return fromJson(text, aggregate);
    }

    // The objects of JSON text, an array of them or one; aggregate names the text in an error.
    static RecordMap[] fromJson(String text, String aggregate) throws SfException {
        JsonReader reader = new JsonReader(text);
        JsonToken token = reader.next();
        // Anything but [ is taken as one object. Text with no token gives no records.
        boolean array = token != null && "[".equals(token.value);
        List<RecordMap> records = new ArrayList<RecordMap>();
        for (token = array ? reader.next() : token; token != null && !"]".equals(token.value); token = reader.next()) {
            // Commas between objects are skipped. A missing ] just ends the loop at the end of the
            // text.
            if (array && ",".equals(token.value)) {
                continue;
            }
            records.add(readObject(reader, token, aggregate));
            // Without an array, only the first object is read and the rest of the text is ignored.
            if (!array) {
                break;
            }
        }
        return records.toArray(new RecordMap[0]);
    }

    // One object of names and plain values; token is its opening brace.
    private static RecordMap readObject(JsonReader reader, JsonToken token, String aggregate) throws SfException {
        if (!"{".equals(token.value)) {
            throw ErrorFactory.invalidInput(Messages.format("{0} must be a JSON array of objects, or one object.", aggregate));
        }
        RecordMap record = new RecordMap();
        for (token = reader.next(); token != null && !"}".equals(token.value); token = reader.next()) {
            if (",".equals(token.value)) {
                continue;
            }
            JsonToken colon = reader.next();
            JsonToken value = reader.next();
            // Nested objects and arrays are refused, as is a name with no colon or value.
            if (colon == null || !":".equals(colon.value) || value == null || "{".equals(value.value) || "[".equals(value.value)) {
                throw ErrorFactory.invalidInput(Messages.format("{0} must hold objects of names and plain values.", aggregate));
            }
            // JSON null becomes a null value. A repeated name keeps only its last value, since put
            // replaces.
            record.put(token.value, "null".equals(value.value) ? null : value.value);
        }
        return record;
    }
}
