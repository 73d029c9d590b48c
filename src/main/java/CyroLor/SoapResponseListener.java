package CyroLor;

import java.util.ArrayList;

/**
 * Takes the records parsed from a response: all at once, or each as it is read into the
 * context's current record.
 */
public interface SoapResponseListener {
    // A listener that takes each record as it is read may leave the whole list alone.
    default void onRecords(ArrayList<RecordMap> records) throws SfException {
    }

    /**
     * The one method every listener must write; onRecords does nothing unless overridden.
     */
    void onResponse(RequestContext context) throws SfException;
}
