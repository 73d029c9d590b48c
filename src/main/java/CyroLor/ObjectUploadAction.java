/*
 * Uploads local files, Base64 data or one stream as Salesforce attachments or documents in a
 * single insert. execute reads the input records and expands a folder path into its files. For
 * each file, addFile writes its fields into one shared map at a running index, while a matching
 * UploadedFile is added to a list in the same order. After the insert the result handler fills
 * those UploadedFile objects, and each one becomes one output row.
 */
package CyroLor;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Operations salesforceadoUploadAttachment and salesforceadoUploadDocument: one Attachment (on
 * the record ObjectId) or Document (in FolderId) per file, from FullPath, each file of
 * FolderPath, Base64Data with its name, or the Content stream; a batch comes as the Attachments
 * or Documents aggregate. One row per file: Id, FileIdentifier, Success, Errors.
 */
class ObjectUploadAction extends BaseSalesforceOperation implements SoapCall {
    /**
     * Picks the attachment or document shape: the name input, the target fields, and whether the
     * parent record id is kept.
     */
    private final ContentObjectType type;

    ObjectUploadAction(ContentObjectType type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return "Upload" + type.objectName;
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        String action = context.param("operationName");
        ServiceContext connection = context.getAttribute("connection");
        // The constraint check comes before any record is read or any file is touched.
        connection.checkConstraint(context.param("ConstraintType"), action);
        boolean attachment = type == ContentObjectType.ATTACHMENT;
        RecordMap[] records = RecordReader.readRecords(context, connection, attachment ? "Attachments" : "Documents");
        InputStream stream = context.getAttribute("stream:Content");
        // A single stream feeds one file only, so a batch with a stream is refused before any work
        // is done.
        if (records.length > 1 && stream != null) {
            throw ErrorFactory.unsupported("A Content stream uploads one file; give a batch as paths or Base64Data.");
        }
        prepare(context);
        RecordMap map = context.toRecordMap();
        SettingsUtil.copyParams(defaultParameters, map, false);
        map.put("objectname", type.objectName);
        map.put("throwsoaperrors", "false");
        ArrayList<UploadedFile> uploads = new ArrayList<UploadedFile>();
        for (RecordMap record : records) {
            String folderPath = record.get("folderpath");
            String fullPath = record.get("fullpath");
            ContentHelper.checkPathAccess(connection, action, folderPath, fullPath);
            ContentHelper.validatePaths(context, folderPath, fullPath);
            // With FolderPath set, FullPath is not used for that record, and every listed file
            // gets its own index.
            String[] paths = SettingsUtil.isEmpty(folderPath) ? new String[] {fullPath} : ContentHelper.listFiles(folderPath);
            for (String path : paths) {
                // uploads.size() is the index the next file takes, so map indexes and list
                // positions stay equal; two records with three and one files fill indexes 0 to 3.
                String name = addFile(context, map, record, path, stream, uploads.size());
                // The identifier is the local path, or, for Base64 or stream content, the given
                // name.
                uploads.add(new UploadedFile(type, SettingsUtil.isEmpty(path) ? name : path, attachment ? record.get("objectid") : null));
            }
        }
        // One insert sends every file collected above, and the handler records each file's
        // outcome.
        context.runCommand(new InsertCommand(), map, new UploadResultHandler(uploads));
        for (UploadedFile upload : uploads) {
            context.addOutput("Id", upload.getId());
            context.addOutput("FileIdentifier", upload.getFileIdentifier());
            context.addOutput("Success", SettingsUtil.booleanToString(upload.isSuccess()));
            context.addOutput("Errors", upload.getErrors());
            // Each file closes its own output row.
            context.markDone();
        }
    }

    // Adds the fields of one file as record index; returns its name in Salesforce.
    private String addFile(RequestContext context, RecordMap map, RecordMap record, String path, InputStream stream, int index) throws SfException {
        boolean attachment = type == ContentObjectType.ATTACHMENT;
        String nameInput = attachment ? "FileName" : "Name";
        String name = record.get(nameInput);
        String base64Data = record.get("base64data");
        ContentSource source = ContentHelper.detectSource(context, base64Data, path, stream);
        // The Type extension comes from the local path, otherwise from the given name, and is
        // empty when there is none.
        String extension = PlatformUtils.normalizeExtension(PlatformUtils.getFileExtension(source == ContentSource.LocalFile ? path : SettingsUtil.defaultIfEmpty(name, "")));
        if (source == ContentSource.LocalFile) {
            base64Data = ContentHelper.encodeFile(context, path);
            if (SettingsUtil.isEmpty(name)) {
                // An attachment keeps the file's name, a document its name without the extension.
                name = attachment ? new java.io.File(path).getName() : PlatformUtils.getBaseName(path);
            }
        } else if (SettingsUtil.isEmpty(name)) {
            // Without a local file there is no name to fall back on.
            throw ErrorFactory.missingInput(context, Messages.format("When providing content as Base64 data or as a stream, {0} must be provided.", nameInput));
        } else if (source == ContentSource.Stream) {
            // Base64 input is passed on as given; only stream and local file content are encoded
            // here.
            base64Data = ContentHelper.encodeStream(stream);
        }
        // Every field goes in at the file's index, so the insert sees one new record per file.
        map.setIndexedValue("new:Name", name, index);
        map.setIndexedValue("new:Body", base64Data, index);
        if (attachment) {
            map.setIndexedValue("new:ParentId", record.get("objectid"), index);
        } else {
            map.setIndexedValue("new:FolderId", record.get("folderid"), index);
            map.setIndexedValue("new:Description", record.get("description"), index);
            map.setIndexedValue("new:Type", extension, index);
        }
        return name;
    }
}
