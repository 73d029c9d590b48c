package CyroLor;

/**
 * The result of one row of a call, such as a SaveResult: id, success, created and its errors
 * (errors_statusCode, errors_message), one value per error.
 */
class ResultRecord extends RecordMap {
    ResultRecord(RecordMap values) {
        SettingsUtil.copyParams(values, this, true);
    }

    // The index counts from 1; null past the last value.
    String getAt(String name, int index) {
        // get counts from 0, so index 1 is the first value.
        return get(name, index - 1);
    }
}
