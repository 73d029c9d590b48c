package CyroLor;

/**
 * Operation salesforceGetLimitInfo, behind GetLimitInfo: the REST limits resource, one record per
 * limit: Type (such as DailyApiRequests), Limit (its Max) and Current (what is used: Max less
 * Remaining).
 */
final class LimitInfoHandler implements SoapCall {
    @Override
    public String getName() {
        return "salesforceGetLimitInfo";
    }

    // {"DailyApiRequests":{"Max":15000,"Remaining":14998,"Some App":{...}},...}: the values of
    // each limit are at the second level; deeper ones are per app.
    @Override
    public void execute(RequestContext context) throws SfException {
        JsonReader reader = new JsonReader(new HttpRequestFactory(context).createRest("limits").send("GET"));
        // Depth 1 is the top object; each object opened at depth 2 is one limit.
        int depth = 0;
        String key = null;
        JsonToken last = null;
        RecordMap limit = new RecordMap();
        for (JsonToken token = reader.next(); token != null; last = token, token = reader.next()) {
            if (token.value.equals("{")) {
                depth++;
                if (depth == 2) {
                    limit = new RecordMap();
                    // key still holds the name read before this '{', which is the limit's type.
                    limit.put("Type", key);
                }
            } else if (token.value.equals("}")) {
                if (depth == 2) {
                    // The record is emitted on its closing brace, once all its values have been
                    // read.
                    emit(context, limit);
                }
                depth--;
            } else if (token.value.equals(":")) {
                // The token before each ':' is a name, including names inside the per-app objects.
                key = last.value;
            } else if (depth == 2 && !token.value.equals(",") && last != null && last.value.equals(":")) {
                limit.put(key, token.value);
            }
        }
    }

    private static void emit(RequestContext context, RecordMap limit) {
        int max = SettingsUtil.toInt(limit.get("Max"), 0);
        context.addOutput("Type", limit.get("Type"));
        context.addOutput("Limit", String.valueOf(max));
        // A missing Remaining counts as Max, which makes Current 0. Max 15000 with Remaining 14998
        // gives Current 2, and a missing Max counts as 0.
        context.addOutput("Current", String.valueOf(max - SettingsUtil.toInt(limit.get("Remaining"), max)));
        context.markDone();
    }
}
