package CyroLor;

import java.util.ArrayList;

/**
 * Gives the create results of an upload to its files, in the order the files were sent.
 */
class UploadResultHandler implements ProgressListener {
    private final ArrayList<UploadedFile> uploads;
    private int next;

    UploadResultHandler(ArrayList<UploadedFile> uploads) {
        this.uploads = uploads;
    }

    @Override
    public void handleResult(RecordMap record) throws SfException {
        // More results than files is an error; fewer leave the last files unfilled.
        if (next == uploads.size()) {
            throw ErrorFactory.create("Salesforce gave more results than files were sent.");
        }
        // Results are paired with files by order alone.
        uploads.get(next++).fill(record);
    }
}
