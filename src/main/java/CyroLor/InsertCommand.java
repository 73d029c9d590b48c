package CyroLor;

/**
 * Creates records with SOAP create: the object is the objectname input, the fields its new:*
 * inputs (several values make several records). Each result record tells success, id and
 * errors; with throwsoaperrors=false a failed record does not fail the call.
 */
class InsertCommand extends RowActionHandler {
    InsertCommand() {
        // The objectname input names the object that the records are created in.
        super("add", "add", "objectname");
    }
}
