/*
 * Uploads files as ContentVersion records, then optionally links their ContentDocuments to other
 * records. execute expands each input record, or each file of its folder, into one indexed row of
 * a single shared RecordMap, so one InsertCommand inserts every version at once. An UploadedFile
 * list kept in the same order as the row indexes is given to the result handler, and after the
 * insert each entry reports success, id and errors. ContentDocumentIds are then queried from
 * ContentVersion, and when any upload has a link target, successful ones get ContentDocumentLink
 * rows and documents whose link fails are deleted. Each upload adds one output row, closed by
 * markDone.
 */
package CyroLor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class FileUploadAction extends BaseSalesforceOperation implements SoapCall
{
    /**
     * Adds one ContentVersion row at position index in map. The content source decides the rules:
     * a local file supplies a missing title (its base name) and extension, while stream or Base64
     * input must carry both or a missing-input error is raised. Stream and file content is
     * Base64-encoded here and replaces base64Data; otherwise the given data is used as is.
     */
    private void addContentVersion(RecordMap map, String base64Data, String title, String extension, String description, String path, InputStream stream, RequestContext stateObject, int index) throws SfException
    {       
        ContentSource type = ContentHelper.detectSource(stateObject, base64Data, path, stream);

        if (type == ContentSource.LocalFile)
        {
            String resolvedPath = ContentHelper.resolvePath(path);

            // Any failure while taking the base name is rethrown through ExceptionUtil.wrap.
            if (PlatformUtils.isEmpty(title))
                try
                {
                    title = PlatformUtils.getBaseName(resolvedPath);
                }
                catch (Exception ex)
                {
                    throw ExceptionUtil.wrap(ex);
                }

            if (PlatformUtils.isEmpty(extension))
                extension = PlatformUtils.normalizeExtension(PlatformUtils.getFileExtension(resolvedPath));
        }
        else if (PlatformUtils.isEmpty(title) || PlatformUtils.isEmpty(extension))
        {
            String cause = type == ContentSource.Stream ? "When providing content as a stream, title and extension must be provided."
                    : "When providing content as Base64 data, title and extension must be provided.";
            throw ErrorFactory.missingInput(stateObject, cause);
        }

        // Encoding happens only after the title and extension checks, so input that fails them is
        // never read.
        if(type == ContentSource.Stream)
            base64Data = ContentHelper.encodeStream(stream);
        else if (type == ContentSource.LocalFile)
            base64Data = ContentHelper.encodeFile(stateObject, path);

        // timeout and objectname are plain keys rewritten the same way on every call; only the
        // new: and datatype: keys are stored per row index.
        map.put("timeout", "0");

        map.put("objectname", "ContentVersion");

        map.setIndexedValue("new:title", title, index);
        map.setIndexedValue("datatype:title", "String", index);
        map.setIndexedValue("new:versiondata", base64Data, index);
        map.setIndexedValue("datatype:versiondata", "String", index);
        // Exactly one dot joins title and extension: title "report" with extension "pdf" or ".pdf"
        // both give "report.pdf".
        map.setIndexedValue("new:pathonclient", title + (PlatformUtils.startsWith(extension, ".", false) ? extension : "." + extension), index);
        map.setIndexedValue("datatype:pathonclient", "String", index);   

        // Description is set for every row, whatever its value.
        map.setIndexedValue("new:description", description, index);
        map.setIndexedValue("datatype:description", "String", index);
    }

    @Override
    public void execute(RequestContext stateObject) throws SfException
    {
        String action = stateObject.param("operationName");
        ServiceContext context = (ServiceContext)stateObject.getAttribute("connection");

        // The constraint check runs first, before any record is read or any file touched.
        context.checkConstraint(stateObject.param("ConstraintType"), action);

        RecordMap[] recordMaps = RecordReader.readRecords(stateObject, context, "ContentDocuments");

        // Fail if there is nothing to upload.
        int count = recordMaps.length;
        
        if (count == 0)
            throw ErrorFactory.missingInput(stateObject, "You must specify either the Base64Data, Title and the FileExtension or the FullPath\\FolderPath to the file.");
        
        InputStream stream = (InputStream)stateObject.getAttribute("stream:Content");
        // One stream can feed only one upload, so a stream together with more than one record is
        // rejected.
        if (count > 1 && stream != null)
            throw ErrorFactory.unsupported("Content stream input is not supported for batch upload. Please provide folder paths or ContentDocument input for batch upload.");

        prepare(stateObject);

        // All rows below go into this one map, which starts from the request values plus
        // defaultParameters.
        RecordMap map = stateObject.toRecordMap();

        PlatformUtils.copyParams(defaultParameters, map, false);

        // LinkedObjectId is the fallback link target for records that carry no objectId of their
        // own.
        String linkedObjectId = stateObject.param("LinkedObjectId");

        ArrayList<UploadedFile> uploads = new ArrayList<UploadedFile>();

        for (RecordMap current : recordMaps)
        {
            String folderPath = current.get("folderpath");
            String fullPath = current.get("fullpath");
            String objectId = current.get("objectId");
            if(PlatformUtils.isEmpty(objectId))
                objectId = linkedObjectId;

            // Access and path checks run per record, before any of its content is read.
            ContentHelper.checkPathAccess(context, action, folderPath, fullPath);
            ContentHelper.validatePaths(stateObject, folderPath, fullPath);

            String extension, title, base64Data, description;

            base64Data = current.get("base64data");
            title = current.get("title");
            extension = current.get("fileextension");
            description = current.get("description");         

            // A folder path takes precedence over fullPath, and each file in it becomes its own
            // row sharing this record's title, extension, description and Base64 data. Because
            // addContentVersion reassigns only its own parameters, a blank title is derived anew
            // from each file's name. The index is uploads.size(), so rows number 0,1,2... across
            // all records: a folder of two files gets 0 and 1, and the next record's fullPath gets
            // 2.
            if (!PlatformUtils.isEmpty(folderPath))
            {
                for (String file : ContentHelper.listFiles(folderPath))
                {
                    addContentVersion(map, base64Data, title, extension, description, file, stream, stateObject, uploads.size());
                    uploads.add(new UploadedFile(ContentObjectType.CONTENT_VERSION, file, objectId));
                }
            }
            else
            {
                addContentVersion(map, base64Data, title, extension, description, fullPath, stream, stateObject, uploads.size());
                // The file identifier is the full path, or the title when there is none, as with
                // stream or Base64 input.
                uploads.add(new UploadedFile(ContentObjectType.CONTENT_VERSION, PlatformUtils.isEmpty(fullPath) ? title : fullPath, objectId));
            }
        }

        map.put("throwsoaperrors", "false");
        
        // One insert covers every row; UploadResultHandler receives uploads, whose order matches
        // the row indexes.
        stateObject.runCommand(new InsertCommand(), map, new UploadResultHandler(uploads));

        // Only successful uploads with a non-empty id are looked up for their ContentDocumentId.
        ArrayList<String> versionIds = new ArrayList<String>();
        for(UploadedFile upload : uploads)
        {
            if(upload.isSuccess() && !PlatformUtils.isEmpty(upload.getId()))
            {
                versionIds.add(upload.getId());
            }
        }

        if(versionIds.size() > 0)
        {
            // A successful upload whose version id is absent from the returned map gets a null
            // ContentDocumentId.
            HashMap<String, String> contentDocumentIds = queryContentDocumentIds(stateObject, versionIds);
            for(UploadedFile uploadedVersion : uploads)
            {
                if(uploadedVersion.isSuccess())
                {
                    uploadedVersion.setContentDocumentId(contentDocumentIds.get(uploadedVersion.getId()));
                }
            }
        }

        // Linking starts if any upload, failed or not, has a linked entity id.
        boolean linkContentDocuments = false;
        for(UploadedFile uploadedVersion : uploads)
        {
            if(!PlatformUtils.isEmpty(uploadedVersion.getLinkedEntityId()))
            {
                linkContentDocuments = true;
                break;
            }
        }

        if(linkContentDocuments)
        {
            ArrayList<UploadedFile> documentsToLink = new ArrayList<UploadedFile>();
            for(UploadedFile uploadedVersion : uploads)
            {
                // Failed uploads and those with no link target are reported here with the values
                // they hold; the rest go to linkContentDocuments, which writes their output rows
                // itself.
                if(!uploadedVersion.isSuccess() || PlatformUtils.isEmpty(uploadedVersion.getLinkedEntityId()))
                {
                    stateObject.addOutput("FileIdentifier", uploadedVersion.getFileIdentifier());
                    stateObject.addOutput("Id", uploadedVersion.getId());
                    stateObject.addOutput("ContentDocumentId", uploadedVersion.getContentDocumentId());
                    stateObject.addOutput("Success", PlatformUtils.booleanToString(uploadedVersion.isSuccess()));
                    stateObject.addOutput("Errors", uploadedVersion.getErrors());
                    stateObject.markDone();
                }
                else
                    documentsToLink.add(uploadedVersion);
            }

            linkContentDocuments(stateObject, documentsToLink);
        }
        else
        {
            // With no link target anywhere, each upload is reported once, and ContentDocumentId is
            // output only for successful ones.
            for(UploadedFile uploadedVersion : uploads)
            {
                stateObject.addOutput("FileIdentifier", uploadedVersion.getFileIdentifier());
                stateObject.addOutput("Id", uploadedVersion.getId());
                stateObject.addOutput("ContentDocumentId", uploadedVersion.isSuccess() ? uploadedVersion.getContentDocumentId() : null);
                stateObject.addOutput("Success", PlatformUtils.booleanToString(uploadedVersion.isSuccess()));
                stateObject.addOutput("Errors", uploadedVersion.getErrors());
                stateObject.markDone();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void linkContentDocuments(RequestContext stateObject, ArrayList<UploadedFile> uploadedVersions) throws SfException
    {
        // An empty list returns before any insert, so no output rows come from this call.
        if(uploadedVersions.size() == 0)
            return;

        RecordMap map = stateObject.toRecordMap();
        PlatformUtils.copyParams(defaultParameters, map, false);

        map.put("objectname", "ContentDocumentLink");
        map.put("timeout", "0");

        // One link row per upload, indexed 0..n-1 in list order, each tying the document to its
        // linked entity with share type "I".
        int index = 0;
        for(UploadedFile uploadedVersion : uploadedVersions)
        {
            map.setIndexedValue("new:Contentdocumentid", uploadedVersion.getContentDocumentId(), index);
            map.setIndexedValue("datatype:Contentdocumentid", "String", index);
            map.setIndexedValue("new:Linkedentityid", uploadedVersion.getLinkedEntityId(), index);
            map.setIndexedValue("datatype:Linkedentityid", "String", index);
            map.setIndexedValue("new:Sharetype", "I", index);
            map.setIndexedValue("datatype:Sharetype", "String", index);
            index++;
        }

        map.put("throwsoaperrors", "false");

        LinkResultHandler linkResults = new LinkResultHandler(ContentObjectType.CONTENT_DOCUMENT_LINK);

        // The link insert runs on a new RequestContext that is given only the connection; outputs
        // are still written to stateObject below.
        RequestContext localStateObject = new StateObjectFactory().create();
        localStateObject.setAttribute("connection", stateObject.getAttribute("connection"));
        localStateObject.runCommand(new InsertCommand(), map, linkResults);

        ArrayList<LinkResult> results = linkResults.getResults();
        
        // Collect IDs of ContentDocuments whose link failed; these ContentDocuments
        // are deleted afterwards.
        ArrayList<String> deletedContentDocumentIds = new ArrayList<String>();

        // Result i is paired with upload i; Id is output only when the link succeeded, while
        // ContentDocumentId is always output.
        for(int i = 0; i < results.size(); i++) {
            LinkResult uploadResult = results.get(i);
            UploadedFile uploadedVersion = uploadedVersions.get(i);

            stateObject.addOutput("FileIdentifier", uploadedVersion.getFileIdentifier());
            stateObject.addOutput("ContentDocumentId", uploadedVersion.getContentDocumentId());
            stateObject.addOutput("Id", uploadResult.isSuccess() ? uploadedVersion.getId() : null);
            stateObject.addOutput("Success", PlatformUtils.booleanToString(uploadResult.isSuccess()));
            stateObject.addOutput("Errors", uploadResult.getErrors());
            stateObject.markDone();

            // Documents with no id are skipped, since there is nothing to delete for them.
            if(!uploadResult.isSuccess() && !PlatformUtils.isEmpty(uploadedVersion.getContentDocumentId())) {
                deletedContentDocumentIds.add(uploadedVersion.getContentDocumentId());
            }
        }

        // Cleanup runs only after every output row has been written.
        if(deletedContentDocumentIds.size() > 0)
            deleteContentDocuments(stateObject, deletedContentDocumentIds);
    }

    /**
     * Builds "DELETE FROM ContentDocument WHERE Id = 'a'" for one id or "... WHERE Id IN
     * ('a','b')" for several; the only caller passes a non-empty list. Failures are logged at
     * level 3 and not rethrown, so the outputs already written stand.
     */
    private void deleteContentDocuments(RequestContext stateObject, ArrayList<String> ids) throws SfException
    {
        ServiceContext connection = (ServiceContext)stateObject.getAttribute("connection");
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ContentDocument").append(" WHERE ").append("Id").append(" ");
        if(ids.size() == 1)
        {
            sb.append("= '").append(ids.get(0)).append("'");
        }
        else
        {
            sb.append("IN (");
            for(int i = 0; i < ids.size(); i++)
            {
                if(i > 0)
                    sb.append(",");
                sb.append("'").append(ids.get(i)).append("'");
            }
            sb.append(")");
        }
        try
        {
            StatementRunner runner = new StatementRunner(connection);
            runner.execute(runner.prepare(sb.toString()));
        }
        catch(Exception ex)
        {
            connection.getLogger().log(3, Log.CONTENT, "Unable to remove created ContentDocuments: " + PlatformUtils.getMessage(ex));
        }
    }

    /**
     * Builds "SELECT Id, ContentDocumentId FROM ContentVersion WHERE Id = 'x'" for one id or an IN
     * list for several, and returns the ContentDocumentIdHandler's map; execute calls it only with
     * a non-empty list.
     */
    private HashMap<String, String> queryContentDocumentIds(RequestContext stateObject, ArrayList<String> versionIds) throws SfException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT Id").append(", ").append("ContentDocumentId");
        sb.append(" FROM ContentVersion");
        sb.append(" WHERE ").append("Id").append(" ");
        if(versionIds.size() == 1)
        {
            sb.append("= '").append(versionIds.get(0)).append("'");
        }
        else
        {
            sb.append("IN (");
            for(int i = 0; i < versionIds.size(); i++)
            {
                if(i > 0)
                    sb.append(",");
                sb.append("'").append(versionIds.get(i)).append("'");
            }
            sb.append(")");
        }

        RecordMap map = defaultParameters;
        map.put("query", sb.toString());
        ContentDocumentIdHandler results = new ContentDocumentIdHandler();
        stateObject.runCommand(new QueryCommand(), map, results);

        return results.getContentDocumentIds();
    }

    @Override
    public String getName()
    {
        return null;
    }
}
