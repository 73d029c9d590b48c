/*
 * Listener that copies each reported record's params into the delegate cursor's target, then tells
 * the cursor it was updated.
 */
package CyroLor;

class ResultHandler implements ProgressListener {
    private final ResultCursor delegate;
    public ResultHandler(ResultCursor delegate) {
        this.delegate = delegate;
    }
    @Override
    public void handleResult(RecordMap record) throws SfException{
        SettingsUtil.copyParams(record, delegate.getTarget(), false);
        delegate.notifyUpdated();
    }
}
