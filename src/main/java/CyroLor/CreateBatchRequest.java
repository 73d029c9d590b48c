package CyroLor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Adds a batch to a Bulk API job (POST job/{id}/batch): the inputs id (the job), aggregate (the
 * batch's rows, or a query's SOQL) and contenttype (XML, CSV, ZIP_XML or ZIP_CSV). A ZIP batch
 * goes as a zip file whose request.txt holds the rows. It gives the batchInfo record.
 */
final class CreateBatchRequest extends BulkApiCall {
    private final String endpoint;

    // The job URL of the server, such as https://host/services/async/66.0/job; null for that of
    // the request's connection.
    CreateBatchRequest(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public String getName() {
        return "salesforceCreateBatch";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        // A missing type defaults to XML, and upper-casing lets "csv" pass.
        String type = SettingsUtil.defaultIfEmpty(context.param("contenttype"), "XML").toUpperCase();
        // The ZIP types carry no charset, since their body is binary zip data.
        String mime = type.equals("CSV") ? "text/csv; charset=UTF-8" : type.equals("XML") ? "application/xml; charset=UTF-8"
                : type.equals("ZIP_CSV") ? "zip/csv" : type.equals("ZIP_XML") ? "zip/xml" : null;
        if (mime == null) {
            throw ErrorFactory.invalidInput(Messages.format("A batch of type {0} cannot be sent: the type must be XML, CSV, ZIP_XML or ZIP_CSV.", type));
        }
        // Example: the URL .../job with id J gives .../job/J/batch.
        HttpRequest request = new HttpRequestFactory(context).create((endpoint == null ? url(context) : endpoint) + "/" + context.param("id") + "/batch");
        request.setContentType(mime);
        if (type.startsWith("ZIP_")) {
            request.setBody(zip(context.param("aggregate")));
        } else {
            request.setBody(context.param("aggregate"));
        }
        read(context, request.send("POST"), "/batchInfo");
    }

    private static byte[] zip(String rows) throws SfException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip writes its directory, which must happen before toByteArray reads the
        // bytes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("request.txt"));
            // The rows are always sent as UTF-8, and a null aggregate throws NullPointerException.
            zip.write(rows.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
        return bytes.toByteArray();
    }
}
