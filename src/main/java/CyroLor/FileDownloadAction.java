package CyroLor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Operations salesforceadoDownloadClassicObject (DownloadAttachment, DownloadDocument, by the
 * operationname input) and salesforceadoDownloadContentDocument: finds the files that the inputs
 * name (all of them when none is given), reads each one's body through the REST API and gives it
 * as a file in the LocalPath folder, to the FileStream output stream, or as FileData (Base64, or
 * the text itself with Encoding=NONE). One row per file: FileId, FileName, FullPath, FileData,
 * Success, FailureMessage.
 */
final class FileDownloadAction implements SoapCall {
    /**
     * What is read of each kind of file: the query, whose columns are the id of the record whose
     * body is read, the file id, the name and the extension (these three by name); the filters
     * it takes as "input=column"; and the body's path under sobjects/, {0} standing for the id.
     */
    private enum Kind {
        ATTACHMENT("SELECT Id, Name FROM Attachment", "Id", "Name", null, "Attachment/{0}/Body", "ObjectId=ParentId", "Id=Id", "Name=Name"),
        DOCUMENT("SELECT Id, Name, Type FROM Document", "Id", "Name", "Type", "Document/{0}/Body", "Id=Id", "Name=Name", "FolderId=FolderId"),
        CONTENT("SELECT Id, ContentDocumentId, Title, FileExtension FROM ContentVersion WHERE IsLatest = true", "ContentDocumentId", "Title",
                "FileExtension", "ContentVersion/{0}/VersionData", "Id=ContentDocumentId", "Title=Title"),
        // The files of the record ObjectId in Lightning (LightningMode=true): its linked content.
        LINKED_CONTENT(CONTENT.query + " AND ContentDocumentId IN (SELECT ContentDocumentId FROM ContentDocumentLink WHERE LinkedEntityId = ?)",
                "ContentDocumentId", "Title", "FileExtension", CONTENT.body, "Id=ContentDocumentId", "Name=Title");

        final String query;
        final String fileId;
        final String name;
        final String extension;
        final String body;
        final String[] filters;

        Kind(String query, String fileId, String name, String extension, String body, String... filters) {
            this.query = query;
            this.fileId = fileId;
            this.name = name;
            this.extension = extension;
            this.body = body;
            this.filters = filters;
        }
    }

    @Override
    public String getName() {
        return "salesforceadoDownloadFile";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        String operation = context.param("operationname");
        Kind kind = SettingsUtil.equalsIgnoreCase(operation, "DownloadDocument") ? Kind.DOCUMENT
                : SettingsUtil.equalsIgnoreCase(operation, "DownloadContentDocument") ? Kind.CONTENT
                : SettingsUtil.toBoolean(context.param("LightningMode"), false) ? Kind.LINKED_CONTENT : Kind.ATTACHMENT;
        OutputStream stream = context.getAttribute("stream:FileStream");
        String localPath = context.param("LocalPath");
        for (RecordMap file : findFiles(context, kind)) {
            String extension = kind.extension == null ? null : file.get(kind.extension);
            String fileName = file.get(kind.name);
            // The extension goes after a name that does not end with it already.
            if (!SettingsUtil.isEmpty(extension) && !fileName.toLowerCase().endsWith("." + extension.toLowerCase())) {
                fileName += "." + extension;
            }
            context.addOutput("FileId", file.get(kind.fileId));
            context.addOutput("FileName", fileName);
            try {
                byte[] bytes = new HttpRequestFactory(context).createRest("sobjects/" + Messages.format(kind.body, file.get("Id"))).sendForBytes("GET");
                if (!SettingsUtil.isEmpty(localPath)) {
                    File target = new File(localPath, new File(fileName.replace('\\', '/')).getName());
                    Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
                    Files.write(target.toPath(), bytes);
                    context.addOutput("FullPath", target.getAbsolutePath());
                } else if (stream != null) {
                    stream.write(bytes);
                } else {
                    boolean base64 = !SettingsUtil.equalsIgnoreCase(context.param("Encoding"), "NONE");
                    context.addOutput("FileData", base64 ? Base64.getEncoder().encodeToString(bytes) : new String(bytes, StandardCharsets.UTF_8));
                }
                context.addOutput("Success", "true");
            } catch (SfException | IOException e) {
                context.addOutput("Success", "false");
                context.addOutput("FailureMessage", e.getMessage());
            }
            context.markDone();
        }
    }

    // The rows of the kind's query, with a filter for each input that is given.
    private static List<RecordMap> findFiles(RequestContext context, Kind kind) throws SfException {
        StringBuilder sql = new StringBuilder(kind.query);
        List<String> values = new ArrayList<String>();
        if (kind == Kind.LINKED_CONTENT) {
            SettingsUtil.check(context.param("ObjectId"), Messages.format("The '{0}' input attribute must be specified.", "ObjectId"));
            values.add(context.param("ObjectId"));
        }
        for (String filter : kind.filters) {
            String[] parts = filter.split("=");
            if (!SettingsUtil.isEmpty(context.param(parts[0]))) {
                sql.append(kind.query.contains(" WHERE ") || !values.isEmpty() ? " AND " : " WHERE ").append(parts[1]).append(" = ?");
                values.add(context.param(parts[0]));
            }
        }
        StatementRunner runner = new StatementRunner(context.<ServiceContext>getAttribute("connection"));
        try {
            SqlCommand query = runner.prepare(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                runner.bind(query, i + 1, values.get(i));
            }
            ResultTable table = runner.execute(query);
            List<RecordMap> files = new ArrayList<RecordMap>();
            for (Object[] row : table.getRows()) {
                RecordMap file = new RecordMap();
                for (int i = 0; i < row.length; i++) {
                    file.put(table.getColumns()[i].getName(), row[i] == null ? null : row[i].toString());
                }
                files.add(file);
            }
            return files;
        } catch (SQLException e) {
            SfException error = new SfException(e.getMessage(), e.getSQLState(), e.getErrorCode());
            error.initCause(e);
            throw error;
        }
    }
}
