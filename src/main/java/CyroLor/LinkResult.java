package CyroLor;

/**
 * The result of creating one record of a file procedure: whether it was created, its id, and
 * the errors Salesforce gave, named after the object so that the row tells which step failed.
 */
class LinkResult {
    private final ContentObjectType type;
    private boolean success;
    private String id;
    private String errors;

    LinkResult(ContentObjectType type) {
        this.type = type;
    }

    // From a record of a create result: success, id, and errors_statusCode / errors_message.
    void fill(RecordMap result) {
        // A missing success counts as false.
        success = SettingsUtil.toBoolean(result.get("success"), false);
        id = result.get("id");
        StringBuilder text = new StringBuilder();
        // Codes and messages are paired by index, so two errors give "object: CODE1 : msg1; CODE2
        // : msg2".
        for (int i = 0; i < result.count("errors_statusCode"); i++) {
            text.append(text.length() == 0 ? type.objectName + ": " : "; ");
            text.append(result.get("errors_statusCode", i)).append(" : ").append(result.get("errors_message", i));
        }
        // errors is null, not empty, when there are no errors.
        errors = text.length() == 0 ? null : text.toString();
    }

    boolean isSuccess() {
        return success;
    }

    String getId() {
        return id;
    }

    String getErrors() {
        return errors;
    }
}
