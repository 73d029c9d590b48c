package CyroLor;

import java.util.ArrayList;

/**
 * Collects the create results of records of one type, in the order they were sent.
 */
class LinkResultHandler implements ProgressListener {
    private final ContentObjectType type;
    private final ArrayList<LinkResult> results = new ArrayList<LinkResult>();

    LinkResultHandler(ContentObjectType type) {
        this.type = type;
    }

    @Override
    public void handleResult(RecordMap record) throws SfException {
        LinkResult result = new LinkResult(type);
        result.fill(record);
        // There is one result per record, so result i belongs to the i-th record sent.
        results.add(result);
    }

    ArrayList<LinkResult> getResults() {
        return results;
    }
}
