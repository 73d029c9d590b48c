package CyroLor;

import java.util.HashMap;

/**
 * Reads the rows of a ContentVersion query: the ContentDocumentId of each version, by its Id.
 */
class ContentDocumentIdHandler implements ProgressListener {
    private final HashMap<String, String> contentDocumentIds = new HashMap<String, String>();

    @Override
    public void handleResult(RecordMap record) throws SfException {
        // A repeated Id keeps the last row's value. HashMap also stores a null Id or value.
        contentDocumentIds.put(record.get("Id"), record.get("ContentDocumentId"));
    }

    HashMap<String, String> getContentDocumentIds() {
        return contentDocumentIds;
    }
}
