/*
 * Maps lower-case operation names to factories, so find builds a new handler for every call and no
 * handler state carries from one call to the next. Several names share one class and differ only
 * in what its constructor gets: a display name with a row operation or verb, a content type, a
 * describe kind, a flag or a script name. The map is filled once in the static block and only read
 * afterwards.
 */
package CyroLor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The operations that the scripts call by name (op= and operationname), each made anew per call.
 */
public final class OperationRegistry {
    // Keyed by the lower-case name; each operation class adds its line here, such as
    // OPERATIONS.put("salesforceadolisttables", ListTablesOperation::new).
    private static final Map<String, Supplier<SoapCall>> OPERATIONS = new HashMap<String, Supplier<SoapCall>>();

    static {
        // Keys must be lower case because find lowers the name before the lookup, so a mixed-case
        // key here would never be found.
        OPERATIONS.put("salesforceadoselect", SelectHandler::new);
        OPERATIONS.put("salesforceadolisttables", ListTablesHandler::new);
        OPERATIONS.put("salesforceadolistviews", ListViewsHandler::new);
        OPERATIONS.put("salesforceadolistcolumns", ListColumnsHandler::new);
        OPERATIONS.put("salesforceadolistindexes", ListIndexesHandler::new);
        OPERATIONS.put("salesforceadotestconnection", TestConnectionHandler::new);
        OPERATIONS.put("salesforceadocreatetable", CreateTableHandler::new);
        OPERATIONS.put("salesforceadoaltertable", AlterTableHandler::new);
        OPERATIONS.put("salesforceadodroptable", DropTableHandler::new);
        OPERATIONS.put("salesforcecreatecustomfield", CreateCustomFieldHandler::new);
        OPERATIONS.put("salesforceadocreateschema", CreateSchemaHandler::new);
        OPERATIONS.put("salesforceadodeploy", DeployHandler::new);
        OPERATIONS.put("salesforceadodeploydetails", DeployDetailsHandler::new);
        OPERATIONS.put("salesforceadoretrieve", RetrieveHandler::new);
        // The three writes share WriteHandler, passing the called name and a row operation name
        // that is itself registered below.
        OPERATIONS.put("salesforceadoadd", () -> new WriteHandler("salesforceadoAdd", "salesforceAddRow"));
        OPERATIONS.put("salesforceadoupdate", () -> new WriteHandler("salesforceadoUpdate", "salesforceUpdateRow"));
        OPERATIONS.put("salesforceadodelete", () -> new WriteHandler("salesforceadoDelete", "salesforceDeleteRow"));
        // Row actions share one class and differ only in the verb: add, update, upsert or delete.
        OPERATIONS.put("salesforceaddrow", () -> new RowActionHandler("salesforceAddRow", "add"));
        OPERATIONS.put("salesforceupdaterow", () -> new RowActionHandler("salesforceUpdateRow", "update"));
        OPERATIONS.put("salesforceupsertrow", () -> new RowActionHandler("salesforceUpsertRow", "upsert"));
        OPERATIONS.put("salesforcedeleterow", () -> new RowActionHandler("salesforceDeleteRow", "delete"));
        // The record procedures share one class and differ only in the procedure name they get.
        OPERATIONS.put("salesforcegetdeleted", () -> new RecordProcedureHandler("salesforceGetDeleted", "getDeleted"));
        OPERATIONS.put("salesforcegetupdated", () -> new RecordProcedureHandler("salesforceGetUpdated", "getUpdated"));
        OPERATIONS.put("salesforceundelete", () -> new RecordProcedureHandler("salesforceUndelete", "undelete"));
        OPERATIONS.put("salesforcemerge", () -> new RecordProcedureHandler("salesforceMerge", "merge"));
        OPERATIONS.put("salesforceconvertlead", ConvertLeadCall::new);
        OPERATIONS.put("salesforcedescribeobject", DescribeSObjectHandler::new);
        OPERATIONS.put("salesforcegetuserauthorizationurl", ServiceUrlHandler::new);
        OPERATIONS.put("salesforceadouploadcontentdocument", FileUploadAction::new);
        // Attachment and document uploads share ObjectUploadAction, and the content type picks its
        // inputs and fields.
        OPERATIONS.put("salesforceadouploadattachment", () -> new ObjectUploadAction(ContentObjectType.ATTACHMENT));
        OPERATIONS.put("salesforceadouploaddocument", () -> new ObjectUploadAction(ContentObjectType.DOCUMENT));
        // Both download names build the same FileDownloadAction.
        OPERATIONS.put("salesforceadodownloadclassicobject", FileDownloadAction::new);
        OPERATIONS.put("salesforceadodownloadcontentdocument", FileDownloadAction::new);
        // The two token names differ only in the flag given to OAuthTokenOperation.
        OPERATIONS.put("salesforceauth", () -> new OAuthTokenOperation(false));
        OPERATIONS.put("salesforcerefreshsession", () -> new OAuthTokenOperation(true));
        OPERATIONS.put("salesforceadogetuserinfo", UserInfoHandler::new);
        OPERATIONS.put("salesforcegetlimitinfo", LimitInfoHandler::new);
        // The three field describes share one handler and differ only in the kind they get.
        OPERATIONS.put("salesforceadopicklistvalues", () -> new DescribeFieldsHandler(DescribeFieldsHandler.Kind.PICKLISTS));
        OPERATIONS.put("salesforceadogetformulas", () -> new DescribeFieldsHandler(DescribeFieldsHandler.Kind.FORMULAS));
        OPERATIONS.put("salesforcegetpolymorphiccolumnsrelations", () -> new DescribeFieldsHandler(DescribeFieldsHandler.Kind.POLYMORPHIC));
        OPERATIONS.put("coreclearmetadatacache", ClearMetadataCacheHandler::new);
        OPERATIONS.put("coreinstalllicense", LicenseOperation::new);
        OPERATIONS.put("salesforcecreatejob", CreateJobRequest::new);
        OPERATIONS.put("salesforcecreatebatch", () -> new CreateBatchRequest(null));
        // Bulk job calls that share BulkJobRequest differ only in the script name they get.
        OPERATIONS.put("salesforcegetbatch", () -> new BulkJobRequest("salesforceGetBatch"));
        OPERATIONS.put("salesforcegetbatchrecords", () -> new BulkJobRequest("salesforceGetBatchRecords"));
        OPERATIONS.put("salesforcegetbatchresults", BatchResultRequest::new);
        OPERATIONS.put("salesforcegetjob", () -> new BulkJobRequest("salesforceGetJob"));
        OPERATIONS.put("salesforcegetjobbatchids", BatchInfoRequest::new);
        OPERATIONS.put("salesforceclosejob", () -> new BulkJobRequest("salesforceCloseJob"));
        OPERATIONS.put("salesforceabortjob", () -> new BulkJobRequest("salesforceAbortJob"));
        OPERATIONS.put("salesforceadoquerybatch", QueryBatchHandler::new);
        // Every Bulk 2.0 name builds BulkV2Operation with its own script name.
        OPERATIONS.put("salesforcecreatejobv2", () -> new BulkV2Operation("salesforceCreateJobV2"));
        OPERATIONS.put("salesforceuploadjobdatav2", () -> new BulkV2Operation("salesforceUploadJobDataV2"));
        OPERATIONS.put("salesforceclosejobv2", () -> new BulkV2Operation("salesforceCloseJobV2"));
        OPERATIONS.put("salesforcedeletejobv2", () -> new BulkV2Operation("salesforceDeleteJobV2"));
        OPERATIONS.put("salesforcegetjobinfov2", () -> new BulkV2Operation("salesforceGetJobInfoV2"));
        OPERATIONS.put("salesforcequeryresultsv2", () -> new BulkV2Operation("salesforceQueryResultsV2"));
        OPERATIONS.put("salesforcequeryparallelresultsv2", () -> new BulkV2Operation("salesforceQueryParallelResultsV2"));
        OPERATIONS.put("salesforcejobrecordresultsv2", () -> new BulkV2Operation("salesforceJobRecordResultsV2"));
    }

    /**
     * Only the static members are used, so no instance is made.
     */
    private OperationRegistry() {
    }

    // Null for a name that no operation has.
    public static SoapCall find(String name) {
        // The name must not be null, since it is lowered before the lookup.
        Supplier<SoapCall> operation = OPERATIONS.get(name.toLowerCase());
        return operation == null ? null : operation.get();
    }
}
