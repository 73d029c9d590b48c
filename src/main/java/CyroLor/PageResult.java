/*
 * Holds the records of one page as the list it was given.
 */
package CyroLor;

import java.util.List;

/**
 * One page of records.
 */
final class PageResult {
    private final List<RecordMap> records;

    PageResult(List<RecordMap> records) {
        this.records = records;
    }

    List<RecordMap> getRecords() {
        return records;
    }
}
