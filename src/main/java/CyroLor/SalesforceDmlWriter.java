/*
 * Writes insert, update, delete and upsert statements to Salesforce, either as SOAP command bodies
 * built row by row or as Bulk API jobs and batches. executeOperation picks the operation from the
 * parsed statement, sends an insert whose condition mentions [externalidcolumn] as an upsert, and
 * hands off to runBatches, which buffers rows into XML bodies and makes one call per batch;
 * processResults turns each returned record into a row of the connection's result table.
 * runBulkOperation instead serialises rows as XML or CSV, creates a job, submits batches up to a
 * pending limit, and records finished batch ids in Info#TEMP and, when the result table exists, in
 * that table too. Both paths share the params map and the resultRecords vector, so calls that
 * clear or overwrite them must run in the order shown.
 */
package CyroLor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Uses operation, config, context, params, resultRecords, decodeNames, endpoint, isJobRecreated,
 * useIdColumn and executeCall, none of which are declared in this class.
 */
public class SalesforceDmlWriter extends BaseSalesforceOperation {
  /**
   * Accepts a column reference that the bulk writer could map neither to a column nor to a
   * relation. The name ExternalIdColumn passes, as does any name the column set knows. A two-part
   * dotted name passes when its prefix names another object, or when its prefix is this object and
   * its suffix is a known column. For example, with objName Account, 'Contact.Name' passes without
   * any lookup, while 'Account.Foo' throws unless Foo exists. Names with three parts, or with a
   * leading dot, fall through to the error.
   */
  public static void validateColumnReference(String objName, ColumnSet cs, String ref) throws SfException {
    if (SettingsUtil.equalsIgnoreCase(ref, "ExternalIdColumn"))
      return;
    if (cs.hasColumn(ref, ""))
      return;
    if (ref.indexOf(".") > 0) {
      String[] parts = SettingsUtil.split(ref, ".");
      if (parts.length == 2 && (!SettingsUtil.equalsIgnoreCase(parts[0], objName) || cs.hasColumn(parts[1], "")))
        return;
    }
    throw ErrorFactory.invalidColumn("Invalid column '" + ref + "'.");
  }

  /**
   * A null column counts as writable, because relation-mapped values carry no Column. Otherwise a
   * column is refused when it is read-only and not updateable, or, for inserts only, when its
   * IsInsertable property is false. A missing IsInsertable is read as true, so the insert test
   * only fires when the property is present and false.
   */
  public static boolean isColumnNotWritable(Column col, OperationType op) throws SfException {
    return (col != null) && ((col.isReadOnly() && !col.isUpdateable()) || ((op == OperationType.INSERT) && !SettingsUtil.toBoolean(col.getProperty("IsInsertable"), true)));
  }

  /**
   * Recreates the table empty with the given columns by dropping it and then creating it, so rows
   * left from an earlier run do not mix with this run's rows. Either failure is wrapped as
   * SfException, and a failed drop means the create is never attempted.
   */
  public static void prepareTempInfoTable(String table, Column[] cols, SforceConnection sforce) throws SfException {
    try {
      sforce.dropTable(table);
    } catch (Exception e) {
      throw ExceptionUtil.wrap(e);
    }
    try {
      sforce.createTable(table, cols);
    } catch (Exception e) {
      throw ExceptionUtil.wrap(e);
    }
  }

  /**
   * Installs a new SessionManager on the context when the current session has expired, and returns
   * true only in that case.
   */
  protected boolean ensureSession() throws SfException {
    boolean didTimeout = SessionManager.isExpired(context);
    if (didTimeout)
      context.setSessionManager(new SessionManager());
    return didTimeout;
  }

  /**
   * Blocks for at least millis milliseconds in 50 ms steps, checked against a wall-clock deadline.
   * Zero or a negative value returns at once. runBulkOperation calls it between batch status
   * polls.
   */
  protected void sleepMillis(int millis) throws SfException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end)
      SettingsUtil.sleep(this, 50, true);
  }

  /**
   * Copies each entry of buildValueMap into params under a 'new:' prefix, so the key 'owner__r'
   * becomes 'new:owner__r'. Hashtable keys come back in no set order, so the resulting params
   * order must not matter.
   */
  protected void addNewFieldValues() throws SfException {
    Hashtable<String, String> ht = buildValueMap(operation.getRowSource());
    Enumeration<String> en = ht.keys();
    while (en.hasMoreElements()) {
      String key = en.nextElement();
      String cdata = ht.get(key);
      params.put("new:" + key, cdata);
    }
  }

  /**
   * For each polymorphic field that has both a type and an external field name, removes the 'new:'
   * entries for the field, its Type and its ExternalFieldName, then adds the four polymorphic
   * values. It uses add rather than put, once per field. The removals only have an effect once
   * addNewFieldValues has filled params.
   */
  protected void addPolymorphicFields() throws SfException {
    ArrayList<PolymorphicField> polymorphicFields = buildPolymorphicList(operation.getRowSource());
    for (PolymorphicField pfield : polymorphicFields) {
      params.remove("new:" + pfield.fieldName);
      params.remove("new:" + pfield.fieldName + "Type");
      params.remove("new:" + pfield.fieldName + "ExternalFieldName");
      params.add("polymorphicRelationshipName", pfield.relationshipName);
      params.add("polymorphicFieldValue", pfield.value);
      params.add("polymorphicFieldType", pfield.type);
      params.add("polymorphicExternalFieldName", pfield.externalFieldName);
    }
  }

  /**
   * Returns false without sending anything when the statement matches no operation or the row
   * source cannot be described. An insert whose condition contains '[externalidcolumn]' (matched
   * in lower case) is sent through salesforceUpsertRow as an upsert, overriding the soapCallName
   * given.
   */
  protected boolean executeOperation(String soapCallName, ProgressListener progressListener) throws SfException {
    boolean success = false;
    OperationType opType = currentOperation();
    ObjectDescription od = ConfigParser.describeObject(operation.getRowSource());
    if (opType != OperationType.UNKNOWN && od != null) {
      success = true;
      if (opType == OperationType.INSERT && SettingsUtil.toLowerCase(operation.getCondition()).contains("[externalidcolumn]")) {
        soapCallName = "salesforceUpsertRow";
        opType = OperationType.UPSERT;
      }
      runBatches(od, opType, soapCallName, progressListener);
    }
    return success;
  }

  /**
   * Streams the source records and builds one SOAP body per batch: the command's opening element
   * (create for insert), then for each row either an ids element for deletes or an sObjects
   * element for the other operations, then the closing element. A full batch is sent at once and
   * the buffer reset, and a final partial batch is sent after the loop. With no records nothing is
   * sent.
   */
  protected void runBatches(ObjectDescription od, OperationType opType, String soapCallName, ProgressListener progressListener) throws SfException {
    String opName = operationName(opType);
    String command = soapOperationName(opType);
    SforceConnection sforce = ((ServiceContext) config).getConnection();
    RecordIterator rs;
    try {
      rs = sforce.openRecords(od);
    } catch (Exception e) {
      throw ExceptionUtil.wrap(e);
    }
    // AllOrNone defaults to false; its lower-case string form is passed to each call as
    // throwsoaperrors.
    boolean allOrNone = SettingsUtil.toBoolean(config.get("AllOrNone"), false);
    // Uses BatchSize when it is positive and below 200, otherwise 200. For example, BatchSize 50
    // gives 50, while 500 or 0 give 200.
    int batchSize = batchSize(config, 200);
    int batchCounter = 0;
    params.put("throwsoaperrors", SettingsUtil.toLowerCase(SettingsUtil.booleanToString(allOrNone)));
    // Cleared before any call, so resultRecords holds only what this run's calls add.
    resultRecords.clear();
    SoapCall call = OperationRegistry.find(soapCallName);

    if (rs.next()) {
      boolean isUpsertRow = false;
      String externalIdColumn = "";
      ColumnMapping cmap = new ColumnMapping(rs, operation, config);
      StringBuilder fieldsToNullBuffer = new StringBuilder();
      StringBuilder commandBuffer = new StringBuilder();
      String objName = resolveObjectName(decodeNames, config, operation.getRowSource().getObjectName());
      String idColumn = idColumnName(decodeNames, (ServiceContext) config, operation.getRowSource().getObjectName());
      ValueFormatter formatter = new ValueFormatter((ServiceContext) config);
      boolean wroteCommand = false;
      do {
        if (allOrNone && (batchCounter >= 200))
          throw ErrorFactory.invalidPropertyUsage("The AllOrNone connection property cannot be used when  {0}ing more than 200 records at a time. Please set AllOrNone to false.", soapCallName);
        // The external id column is settled from the first row. An empty externalidcolumn value
        // means an upsert by Id and sets isUpsertRow, which keeps an empty Id out of fieldsToNull.
        // Once set, the column is non-empty, so later rows skip this step.
        if (opType == OperationType.UPSERT && externalIdColumn.equals("")) {
          String value = columnValue(rs, "externalidcolumn");
          if (SettingsUtil.isEmpty(value)) {
            isUpsertRow = true;
            externalIdColumn = "id";
          } else
            externalIdColumn = value;
        }
        // An empty buffer marks a new batch, so the command's opening element is written before
        // the first row of each batch. Its namespace follows UseToolingApi, which defaults to
        // false.
        if (commandBuffer.length() == 0) {
          commandBuffer.append("<").append(command).append(" xmlns=\"").append(SalesforceSoapAction.namespaceFor(SettingsUtil.toBoolean(config.get("UseToolingApi"), false)))
            .append("\">");
        }
        // Update and delete need an Id on every row. The first row without one aborts the
        // statement, and batches already sent by executeCall are not undone here.
        if (((opName.equals("update") || opName.equals("delete")) && SettingsUtil.isEmpty(columnValue(rs, idColumn)))) {
          throw ErrorFactory.operationFailed("The Id column was not specified for all the rows to be updated or deleted.");
        }
        if (opType == OperationType.DELETE) {
          String value = columnValue(rs, idColumn);
          commandBuffer.append("<ids>").append(value).append("</ids>");
        } else {
          // externalIDFieldName is written once per batch, right after the opening element.
          // wroteCommand is reset at each flush, so every batch body carries it. The literal id is
          // sent as is; any other column name goes through resolveFieldName.
          if (!wroteCommand && opType == OperationType.UPSERT && !externalIdColumn.equals("")) {
            commandBuffer.append("<externalIDFieldName>").append(SettingsUtil.equalsIgnoreCase(externalIdColumn, "id") ? externalIdColumn
              : resolveFieldName(decodeNames, config, od.getObjectName(), externalIdColumn)).append("</externalIDFieldName>");
            wroteCommand = true;
          }
          appendSObjectsXml(formatter, commandBuffer, fieldsToNullBuffer, objName, rs, opType, cmap, isUpsertRow);
        }
        batchCounter++;

        // When the counter reaches batchSize, the body is closed, stored as soapbody and sent, and
        // the buffer, counter and external id flag are reset. For example, 450 rows with batch
        // size 200 give calls of 200, 200 and, after the loop, 50.
        if ((batchCounter == batchSize)) {
          commandBuffer.append("</").append(command).append(">");
          params.put("soapbody", commandBuffer.toString());
          executeCall(call, progressListener);
          commandBuffer.setLength(0);
          batchCounter = 0;
          wroteCommand = false;
        }
      } while (rs.next());
      // Sends the last partial batch. A count of zero here means the rows divided evenly and the
      // last batch already went out.
      if (batchCounter > 0) {
        commandBuffer.append("</").append(command).append(">");
        params.put("soapbody", commandBuffer.toString());
        executeCall(call, progressListener);
      }
    }
  }

  /**
   * Turns each result record from an add, update, delete or upsert call into one row of the
   * connection's result table. The action verb comes from the call name, or, for upsert, from each
   * record's created flag, where a missing flag reads as CREATED. Any other call name leaves the
   * action null.
   */
  protected void processResults(Vector results, String soapCallName) throws SfException {
    SforceConnection sforce = ((ServiceContext) config).getConnection();
    String defaultVerb = null;
    if (SettingsUtil.equalsIgnoreCase("salesforceAddRow", soapCallName))
      defaultVerb = "CREATED";
    else if (SettingsUtil.equalsIgnoreCase("salesforceUpdateRow", soapCallName))
      defaultVerb = "UPDATED";
    else if (SettingsUtil.equalsIgnoreCase("salesforceDeleteRow", soapCallName))
      defaultVerb = "DELETED";
    boolean isUpsertRow = SettingsUtil.equalsIgnoreCase("salesforceUpsertRow", soapCallName);
    StringBuilder message = new StringBuilder();
    StringBuilder status_code = new StringBuilder();

    for (ResultRecord rec : (Vector<ResultRecord>) results) {
      String action = defaultVerb;
      if (isUpsertRow)
        action = SettingsUtil.toBoolean(rec.get("created"), true) ? "CREATED" : "UPDATED";
      boolean isSuccess = SettingsUtil.toBoolean(rec.get("success"), false);
      String newid = rec.get("id");
      Vector<String> dbrec = new Vector<String>();
      dbrec.add(isSuccess ? "True" : "False");
      if (!isSuccess) {
        // A failed record gets every error code and message appended. Indexes run from 1 to the
        // error count, and the loop runs at least once, so a failure with no listed errors still
        // reads the first slot.
        int ecount = Math.max(1, rec.count("errors_statuscode"));
        for (int i = 1; i <= ecount; i++) {
          appendError(status_code, rec.getAt("errors_statuscode", i));
          appendError(message, rec.getAt("errors_message", i));
        }
      }
      // Row layout: success flag, joined status codes, joined messages, then the action on success
      // or the status codes again on failure, a 1/0 flag, the action and the new id. message is
      // cleared after use; status_code is cleared only in the failure branch, which is the only
      // branch that fills it.
      dbrec.add(status_code.length() == 0 ? null : status_code.toString());
      dbrec.add(message.length() == 0 ? null : message.toString());
      message.setLength(0);
      if (isSuccess) {
        dbrec.add(action);
      } else {
        dbrec.add(status_code.toString());
        status_code.setLength(0);
      }
      dbrec.add(isSuccess ? "1" : "0");
      dbrec.add(action);
      dbrec.add(newid);
      try {
        sforce.insertRow(SforceConnection.RESULT_TABLE, dbrec);
      } catch (Exception e) {
        throw ExceptionUtil.wrap(e);
      }
    }
  }

  /**
   * Runs the statement through the Bulk API. Rows are serialised into XML or CSV bodies of up to
   * batchSize rows. createJob is called on the first full or final batch, and batches are
   * submitted while fewer than maxThreads are pending. Finished batch ids are logged as batches
   * complete; with WaitForBulkResults, the job is instead polled until every batch is done, and
   * per-record results are collected. Returns false only when no operation or object description
   * is found.
   */
  protected boolean runBulkOperation(ProgressListener progressListener) throws SfException {
    boolean b = false;
    String where = operation.getCondition();
    OperationType opType = currentOperation();
    ObjectDescription od = ConfigParser.describeObject(operation.getRowSource());
    if (opType == OperationType.UNKNOWN || od == null)
      return b;
    String opName = operationName(opType);
    // Same insert-to-upsert switch as executeOperation; here it changes the job's action to
    // upsert.
    if (opType == OperationType.INSERT && SettingsUtil.toLowerCase(where).contains("[externalidcolumn]")) {
      opName = "upsert";
      opType = OperationType.UPSERT;
    }
    // The result table's existence decides whether per-batch and per-record rows are written to
    // it. When it exists, @affectedrows is not reported at the end.
    ConnectionSettings2 cachedOptions = (ConnectionSettings2) context.getAttribute("connection");
    SforceConnection sforce = ((ServiceContext) config).getConnection();
    boolean isHoldUpdates;
    try {
      isHoldUpdates = sforce.hasTable(SforceConnection.RESULT_TABLE);
    } catch (Exception ex) {
      throw ExceptionUtil.wrap(ex);
    }
    // The bulk limit is 10000: BatchSize 2500 gives 2500 rows per batch, while 20000 or a missing
    // value gives 10000.
    int batchSize = batchSize(cachedOptions, 10000);
    b = true;
    String objName = operation.getRowSource().getObjectName();
    // ContentNote is handled specially: DecodedContent is sent under the name Content, and only
    // one of the two content columns is written per row.
    boolean isContent = SettingsUtil.equalsIgnoreCase(BaseSalesforceOperation.resolveObjectName(decodeNames, config, objName), "ContentNote");
    ColumnSet cs = ConfigParser.loadColumnSet((ServiceContext) config, objName);
    String extIdColName = "";
    // For upsert, extIdColName starts as 'id' and is replaced by the externalidcolumn value of the
    // first row that carries that mapping.
    if (opName.equals("upsert"))
      extIdColName = "id";
    RecordIterator rs;
    try {
      rs = sforce.openRecords(od);
    } catch (Exception e) {
      throw ExceptionUtil.wrap(e);
    }
    ColumnMapping cmap = new ColumnMapping(rs, operation, cachedOptions);

    StringBuilder batchContent = new StringBuilder();

    // The content type defaults to ZIP_XML. BulkAPIContentType may pick XML, ZIP_XML, CSV or
    // ZIP_CSV case-insensitively, and any other value keeps the default. contentFormat is the
    // uncompressed format the bodies are built in.
    String contentType = "ZIP_XML";
    String contentFormat = "XML";
    if (!SettingsUtil.isEmpty(cachedOptions.get("BulkAPIContentType"))) {
      if (SettingsUtil.toLowerCase(cachedOptions.get("BulkAPIContentType")).equals("xml")) {
        contentType = "XML";
        contentFormat = "XML";
      } else if (SettingsUtil.toLowerCase(cachedOptions.get("BulkAPIContentType")).equals("zip_xml")) {
        contentType = "ZIP_XML";
        contentFormat = "XML";
      } else if (SettingsUtil.toLowerCase(cachedOptions.get("BulkAPIContentType")).equals("csv")) {
        contentType = "CSV";
        contentFormat = "CSV";
      } else if (SettingsUtil.toLowerCase(cachedOptions.get("BulkAPIContentType")).equals("zip_csv")) {
        contentType = "ZIP_CSV";
        contentFormat = "CSV";
      }
    }
    boolean isWaitForBulkResults = SettingsUtil.toBoolean(cachedOptions.get("WaitForBulkResults"), false);
    StringBuilder csvHeader = new StringBuilder();
    // Builds the CSV header by walking the mapped columns. Unmapped names are validated and add
    // nothing, pseudo columns are skipped, unwritable columns throw, and each other column adds
    // its outgoing name from columnNameFor.
    if (contentFormat.equals("CSV")) {
      for (int i = 0; i < cmap.columnNames.length; i++) {
        Column col = cmap.columns[i];
        if (col == null && cmap.relations[i] == null) {
          validateColumnReference(objName, cs, cmap.columnNames[i]);
        } else if (col != null && SettingsUtil.toBoolean(col.getProperty("ispseudocolumn"), false)) {
          continue;
        } else {
          if (isColumnNotWritable(col, opType)) {
            throw ErrorFactory.columnNotWritable("The column '{0}' is readonly or not createable.", col.getName());
          }
          // A comma goes before each name except the first one written. The length check keeps a
          // leading comma out when earlier columns were skipped.
          if (i > 0) {
            if (csvHeader.length() != 0)
              csvHeader.append(",");
          }
          csvHeader.append(columnNameFor(decodeNames, isContent, col, cmap.fieldNames[i]));
        }
      }
      batchContent.append(csvHeader);
      batchContent.append("\r\n");
    }

    resultRecords.clear();
    String tmpdir = cachedOptions.get("TemporaryDirectory");
    String jobId = null;

    ArrayList<BulkBatch> bbatches = new ArrayList<BulkBatch>();
    ArrayList<String> bbatchesIds = new ArrayList<String>();
    ArrayList<Integer> rowCounts = new ArrayList<Integer>();
    int totalRows = 0;
    int batchCounter = 0;
    // Batch names are the _userconnection setting, then ':batch-', then a counter starting at 1.
    String batchNameSuffix = cachedOptions.get("_userconnection") + ":batch-";
    int numBatchesCollected = 0;
    int numBatchesPending = 0;
    // MaxThreads (default 5) caps how many submitted batches may be pending. Serial concurrency
    // mode forces a cap of one and turns off the async flag passed to createBatch.
    int maxThreads = SettingsUtil.toInt(cachedOptions.get("MaxThreads"), 5);
    boolean async = true;
    if (!SettingsUtil.isEmpty(cachedOptions.get("BulkAPIConcurrencyMode")) && "serial".equals(SettingsUtil.toLowerCase(cachedOptions.get("BulkAPIConcurrencyMode")))) {
      async = false;
      maxThreads = 1;
    }
    // Info#TEMP is recreated empty with BatchId, JobId and TableName columns; logBatchInfo and
    // collectBatchResults fill it.
    Column cols[] = new Column[] { new Column("BatchId", 12, 30), new Column("JobId", 12, 30), new Column("TableName", 12, 255) };
    prepareTempInfoTable("Info#TEMP", cols, sforce);
    int rowCount = 0;
    if (rs.next()) {
      if (contentFormat.equals("XML")) {
        batchContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sObjects xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
      }
      boolean needSep = false;
      // The writer formats values for Bulk API v1, and compression is enabled only for the two zip
      // content types.
      BulkBatchWriter writer = new BulkBatchWriter((ServiceContext) cachedOptions, ApiVersion.BULK_API_V1);

      if (contentType.equalsIgnoreCase("zip_csv") || contentType.equalsIgnoreCase("zip_xml")) {
        writer.enableCompression(endpoint);
      }
      // For ContentNote, records the positions of the DecodedContent and Content columns; -1 means
      // that column is not mapped.
      int contentBODYColumn = -1;
      int contentColumn = -1;
      if (isContent) {
        for (int i = 0; i < cmap.columnNames.length; i++) {
          Column col = cmap.columns[i];
          if (SettingsUtil.equalsIgnoreCase(BaseSalesforceOperation.originalName(col), "DecodedContent")) {
            contentColumn = i;
          } else if (SettingsUtil.equalsIgnoreCase(BaseSalesforceOperation.originalName(col), "Content")) {
            contentBODYColumn = i;
          }
        }
      }
      // Holds the length of a freshly reset body. It stays -1 until the first flush, so after the
      // loop any content in a never-flushed buffer counts as a batch to submit.
      int emptyBodyLength = -1;
      do {
        boolean isWrittenContent = false;
        rowCount++;
        if (contentFormat.equals("XML"))
          batchContent.append("<sObject>");
        for (int i = 0; i < cmap.columnNames.length; i++) {
          // The externalidcolumn mapping is never written as a field; its value only names the
          // job's external id field.
          if (opType == OperationType.UPSERT && cmap.fieldNames[i] != null && SettingsUtil.toLowerCase(cmap.fieldNames[i]).equals("externalidcolumn")) {
            if (extIdColName.equals("id"))
              extIdColName = rs.getString(rs.indexOf("externalidcolumn"));
            continue;
          }
          Column col = cmap.columns[i];
          if (col == null && cmap.relations[i] == null) {
            validateColumnReference(objName, cs, cmap.columnNames[i]);
          } else if (col != null && SettingsUtil.toBoolean(col.getProperty("ispseudocolumn"), false)) {
            continue;
          } else {
            if (isColumnNotWritable(col, opType)) {
              throw ErrorFactory.columnNotWritable("The column '{0}' is readonly or not createable.", col.getName());
            }
            String cdata = rs.getString(cmap.valueIndexes[i]);
            // only one of the content columns is written per row
            if (isContent && col != null && (i == contentBODYColumn || i == contentColumn)) {
              // When both content columns are mapped, the first non-empty one is written and the
              // other skipped. An empty one is written only when nothing has been written yet and
              // it is the later of the two, so a row with both empty sends the later column.
              // Example: DecodedContent at 2 empty and Content at 5 holding 'abc' skips 2 and
              // writes 5.
              if (!SettingsUtil.isEmpty(cdata)) {
                if (isWrittenContent) {
                  continue;
                }
                isWrittenContent = true;
              } else 
              if (isWrittenContent || (i < contentBODYColumn) || (i < contentColumn)) {
                continue;
              }
            }
            String value;
            if (col == null && cmap.relations[i] != null)
              value = writer.formatRelationValue(cdata);
            else
              value = writer.formatValue(col, cdata);
            // Relation columns have no Column, so a null formatted value for them becomes an empty
            // CSV cell or is left out of the XML.
            boolean isNullRelation = (value == null && cmap.relations[i] != null && col == null);
            if (isNullRelation) {
              if (contentFormat.equals("CSV"))
                batchContent.append(",");
            } else {
              // A null value in a non-nullable boolean column is left out instead of being sent
              // as nil.
              boolean isNullRequiredBoolean = (value == null && col != null && !col.isNullable() && col.getType() == 16);

              if (isNullRequiredBoolean) {
                if (contentFormat.equals("CSV"))
                  batchContent.append(",");
              } else if (contentFormat.equals("XML")) {
                // In XML, a null value becomes an xsi:nil element, an empty string is left out,
                // and a relation value is nested inside a child sObject built from the relation's
                // two names.
                String name = columnNameFor(decodeNames, isContent, col, cmap.fieldNames[i]);
                if (value == null) {
                  batchContent.append("<").append(name).append(" xsi:nil=\"true\"/>");
                } else if (!SettingsUtil.isEmpty(value)) {
                  if (cmap.relations[i] != null) {
                    batchContent.append("<").append(cmap.relations[i][0]).append("><sObject><")
                      .append(cmap.relations[i][1]).append(">").append(SettingsUtil.escapeXml(value)).append("</")
                      .append(cmap.relations[i][1]).append("></sObject></").append(cmap.relations[i][0]).append(">");
                  } else {
                    batchContent.append("<").append(name).append(">").append(SettingsUtil.escapeXml(value)).append("</").append(name).append(">");
                  }
                }
              } else if (contentFormat.equals("CSV")) {
                // Every value after the first one written in the row is preceded by a comma. Empty
                // values leave an empty cell. Other values are escaped for the comma delimiter
                // unless the writer reports them already escaped.
                if (i > 0 && needSep)
                  batchContent.append(",");
                if (SettingsUtil.isEmpty(value)) {
                  ;
                } else {
                  if (!writer.isEscaped(value))
                    value = SettingsUtil.escapeDelimited(value, ",", false);
                  batchContent.append(value);
                }
                needSep = true;
              }
            }
          }
        }
        // Each record ends with </sObject> in XML or a CRLF in CSV. needSep is reset so the next
        // row starts without a comma.
        if (contentFormat.equals("XML")) {
          batchContent.append("</sObject>");
        } else {
          needSep = false;
          batchContent.append("\r\n");
        }
        // A full batch is closed and submitted. The job is created here on first use, so a source
        // with no rows never creates one. If maxThreads batches are pending, the code first blocks
        // until one finishes. It then logs finished batches strictly in submission order, stopping
        // at the first one not yet finished.
        if (rowCount == batchSize) {
          if (contentFormat.equals("XML"))
            batchContent.append("</sObjects>");
          if (jobId == null) {
            jobId = createJob(cachedOptions, progressListener, objName, opName, contentType, extIdColName);
          }
          if (numBatchesPending == maxThreads) {
            waitForAnyBatch(bbatches, bbatchesIds);
            numBatchesPending--;
            while (!isWaitForBulkResults && numBatchesCollected < batchCounter) {
              if (bbatchesIds.get(numBatchesCollected) == null) {
                break;
              }
              logBatchInfo(bbatchesIds.get(numBatchesCollected), rowCounts.get(numBatchesCollected), jobId, objName, sforce, isHoldUpdates);
              bbatchesIds.set(numBatchesCollected, null);
              numBatchesCollected++;
            }
          }
          batchCounter++;
          // bbatches, bbatchesIds and rowCounts grow in step, so index k always belongs to the
          // batch named batch-(k+1). A null id means that batch has not yet been seen finished.
          bbatches.add(createBatch(jobId, batchContent.toString(), contentType, tmpdir, batchSize, batchNameSuffix + batchCounter, async));
          bbatchesIds.add(null);
          rowCounts.add(rowCount);
          totalRows += rowCount;
          numBatchesPending++;

          // The buffer is reset to the XML opening or the CSV header, and that length becomes the
          // empty-body mark checked after the loop.
          batchContent.setLength(0);
          if (contentFormat.equals("XML")) {
            batchContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sObjects xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            emptyBodyLength = batchContent.length();
          } else if (contentFormat.equals("CSV")) {
            batchContent.append(csvHeader).append("\n");
            emptyBodyLength = batchContent.length();
          }
          rowCount = 0;
        }
      } while (rs.next());
      // Anything beyond the empty-body mark is a final partial batch. It is submitted with the
      // same throttling and logging as a full one, and rowCount holds its row count.
      if (batchContent.length() > emptyBodyLength) {
        if (contentFormat.equals("XML"))
          batchContent.append("</sObjects>");
        if (jobId == null) {
          jobId = createJob(cachedOptions, progressListener, objName, opName, contentType, extIdColName);
        }
        if (numBatchesPending == maxThreads) {
          waitForAnyBatch(bbatches, bbatchesIds);
          numBatchesPending--;
          while (!isWaitForBulkResults && numBatchesCollected < batchCounter) {
            if (bbatchesIds.get(numBatchesCollected) == null) {
              break;
            }
            logBatchInfo(bbatchesIds.get(numBatchesCollected), rowCounts.get(numBatchesCollected), jobId, objName, sforce, isHoldUpdates);
            bbatchesIds.set(numBatchesCollected, null);
            numBatchesCollected++;
          }
        }
        batchCounter++;
        bbatches.add(createBatch(jobId, batchContent.toString(), contentType, tmpdir, batchSize, batchNameSuffix + batchCounter, async));
        bbatchesIds.add(null);
        rowCounts.add(rowCount);
        totalRows += rowCount;
        numBatchesPending++;
      }
    }
    // Waits for every still-pending batch. On the first InvalidJobState failure, if a cached job
    // exists under the key built from action, object, external id, concurrency mode and content
    // type, that cache entry is dropped and the whole operation reruns once from the start,
    // reopening the records. isJobRecreated stops a second rerun. Any other failure, or one with
    // no cached job, is rethrown.
    while (numBatchesPending > 0) {
      try {
        waitForAnyBatch(bbatches, bbatchesIds);
        numBatchesPending--;
      } catch (SfException ex) {
        if (!isJobRecreated && SettingsUtil.getMessage(ex).contains("InvalidJobState")) {
          String hash = JobKeyBuilder.build(opName, objName, extIdColName,
            SettingsUtil.defaultIfEmpty(config.get("BulkAPIConcurrencyMode"), "Parallel"), contentType);
          if (((ServiceContext) cachedOptions).getJobCache().find(hash) == null) {
            throw ex;
          } else {
            // the cached job is no longer usable: forget it and start over once
            ((ServiceContext) cachedOptions).getJobCache().remove(hash);
            resultRecords.clear();
            isJobRecreated = true;
            return runBulkOperation(progressListener);
          }
        } else {
          throw ex;
        }
      }
    }
    // Without WaitForBulkResults, the remaining batches are logged in order. Every batch has
    // finished by this point, so each id is set.
    if (!isWaitForBulkResults) {
      try {
        while (numBatchesCollected < bbatchesIds.size()) {
          logBatchInfo(bbatchesIds.get(numBatchesCollected), rowCounts.get(numBatchesCollected), jobId, objName, sforce, isHoldUpdates);
          bbatchesIds.set(numBatchesCollected, null);
          numBatchesCollected++;
        }
      } catch (Exception ex) {
        throw ExceptionUtil.wrap(ex);
      }
    } else {
      // With WaitForBulkResults, the job's batch list is polled every BulkPollingInterval ms
      // (default 500) until each submitted batch is Completed, Failed or Not Processed. Batches
      // not submitted by this run are ignored. totalRows is then replaced by the number of
      // successful records.
      int pollingInterval = SettingsUtil.toInt(cachedOptions.get("BulkPollingInterval"), 500);
      Hashtable<String, String> bbatchesToWaitOn = new Hashtable<String, String>();
      for (String batchId : bbatchesIds) {
        bbatchesToWaitOn.put(batchId, batchId);
      }
      RecordMap m0 = params;
      m0.put("jobid", jobId);
      RecordMap[] batchInfos;
      while (bbatchesToWaitOn.size() > 0) {
        sleepMillis(pollingInterval);
        batchInfos = context.query(new BatchInfoRequest(), m0);
        for (RecordMap m : batchInfos) {
          String batchId = m.get("id");
          if (bbatchesToWaitOn.containsKey(batchId)) {
            String status = m.get("state");
            boolean isBatchProcessed = status.equals("Completed") ||
              status.equals("Failed") ||
              status.equals("Not Processed");
            if (isBatchProcessed)
              bbatchesToWaitOn.remove(batchId);
          }
        }
      }
      try {
        MetadataRefresher.refresh((ServiceContext) config, operation.getRowSource().getObjectName(), null);
        totalRows = collectBatchResults(bbatchesIds, jobId, contentFormat, objName, sforce, isHoldUpdates);
      } catch (Exception e) {
        throw ExceptionUtil.wrap(e);
      }
    }

    // @affectedrows is reported only when the result table is absent; otherwise the counts go to
    // the result table rows.
    resultRecords.clear();
    if (!isHoldUpdates) {
      context.addOutput("@affectedrows", SettingsUtil.intToString(totalRows));
      context.flush();
    }
    return b;
  }
  
  /**
   * Delegates to the four-argument form, treating the column as content when its table is
   * ContentNote.
   */
  protected String columnNameFor(boolean useOrigCase, Column col, String colName) {
    return columnNameFor(useOrigCase, SettingsUtil.equalsIgnoreCase(col.getTableName(), "ContentNote"), col, colName);
  }
  
  /**
   * With a Column, the outgoing name is the column's name, or its original-case name when
   * useOrigCase is set (falling back to the name when that is empty). For content objects,
   * DecodedContent is renamed Content. Without a Column, the given name is returned unchanged.
   */
  protected String columnNameFor(boolean useOrigCase, boolean isContent, Column col, String colName) {
    if (col != null) {
      colName = col.getName();
      if (useOrigCase) {
        colName = SettingsUtil.defaultIfEmpty(BaseSalesforceOperation.originalName(col), col.getName());
      }
      if (isContent) {
        if (SettingsUtil.equalsIgnoreCase(colName, "DecodedContent"))
          colName = "Content";
      }
    }
    return colName;
  }
  
  /**
   * Checks insert, delete, update, then upsert, and takes the first part that is present with its
   * rows or table. A statement carrying several parts is therefore treated as the first in that
   * order, and none gives UNKNOWN.
   */
  private OperationType currentOperation() {
    OperationType opType = OperationType.UNKNOWN;
    if (operation.getInsert() != null && operation.getInsert().getRows() != null)
      opType = OperationType.INSERT;
    else if (operation.getDelete() != null && operation.getDelete().getTable() != null)
      opType = OperationType.DELETE;
    else if (operation.getUpdate() != null && operation.getUpdate().getTable() != null)
      opType = OperationType.UPDATE;
    else if (operation.getUpsert() != null && operation.getUpsert().getRows() != null)
      opType = OperationType.UPSERT;
    return opType;
  }

  /**
   * Appends one enterprise-namespace sObjects element for the current row. Unmapped columns and
   * the externalidcolumn mapping are skipped, and unwritable columns throw. Non-empty values
   * become ns: elements, nested for relations. Empty values are listed as fieldsToNull after the
   * fields, except for relation columns and, on an upsert by Id, the Id itself.
   */
  private static void appendSObjectsXml(ValueFormatter formatter, StringBuilder commandBuffer, StringBuilder fieldsToNullBuffer,
                                        String objName, RecordIterator rs, OperationType opType, ColumnMapping cmap, boolean isUpsertRow)
                                        throws SfException {
    fieldsToNullBuffer.setLength(0);
    commandBuffer.append("<sObjects xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:")
      .append(objName).append("' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'>");
    for (int i = 0; i < cmap.columnNames.length; i++) {
      Column col = cmap.columns[i];
      if (col == null && cmap.relations[i] == null || cmap.fieldNames[i].equals("externalidcolumn"))
        continue;
      if (isColumnNotWritable(col, opType)) {
        throw ErrorFactory.columnNotWritable("The column '{0}' is readonly or not createable.", col.getName());
      }
      String cdata = rs.getString(cmap.valueIndexes[i]);
      String value = formatter.format(col, cdata);
      if (SettingsUtil.isEmpty(value)) {
        if (cmap.relations[i] == null && (opType != OperationType.UPSERT || !isUpsertRow || !SettingsUtil.equalsIgnoreCase("id", cmap.fieldNames[i])))
          fieldsToNullBuffer.append("<ns:fieldsToNull>").append(cmap.fieldNames[i]).append("</ns:fieldsToNull>");
      } else if (cmap.relations[i] == null && col != null) {
        commandBuffer.append("<ns:").append(cmap.fieldNames[i]).append(">").append(SettingsUtil.escapeXml(value))
          .append("</ns:").append(cmap.fieldNames[i]).append(">");
      } else if (cmap.relations[i] != null) {
        commandBuffer.append(Messages.format("<ns:{0}><{1}>{2}</{1}></ns:{0}>", new String[] { cmap.relations[i][0], cmap.relations[i][1], SettingsUtil.escapeXml(value) }));
      }
    }
    if (fieldsToNullBuffer.length() > 0) {
      commandBuffer.append(fieldsToNullBuffer.toString());
    }
    commandBuffer.append("</sObjects>");
  }
  
  public java.util.Hashtable<String, String> buildValueMap(RowSource rowsource) {
    Hashtable<String, String> ht = new Hashtable<String, String>();
    ValueFormatter formatter = new ValueFormatter((ServiceContext) config);
    for (int i = 0; i < rowsource.getFields().size(); i++) {
      FieldEntry kv = (FieldEntry) rowsource.getFields().get(i);
      String tableColName = kv.getName();
      String lowerName = SettingsUtil.toLowerCase(tableColName);
      int dotIndex = tableColName.indexOf('.');
      int relationSuffixIndex = lowerName.indexOf("__r.");
      // relationship field: the first dot is the one right after "__r"
      if (relationSuffixIndex > 0 && relationSuffixIndex + 3 == dotIndex && lowerName.length() > dotIndex + 1) {
        String relationshipName = lowerName.substring(0, dotIndex);
        String fieldName = lowerName.substring(dotIndex + 1);
        String cdata = valueAt(rowsource, formatter, i);
        if (!SettingsUtil.isEmpty(cdata))
          ht.put(relationshipName, Messages.format("<{0}>{1}</{0}>", new String[] { SettingsUtil.toElementName(fieldName), cdata }));
      } else if (dotIndex > 0) {
        String columnName = tableColName;
        String[] parts = SettingsUtil.split(columnName, ".");
        if (parts.length == 2) {
          if (!SettingsUtil.equalsIgnoreCase(parts[0], rowsource.getObjectName())) {
            String cdata = valueAt(rowsource, formatter, i);
            if (!SettingsUtil.isEmpty(cdata))
              ht.put(parts[0] + "@cdata_relation", Messages.format("<{0}>{1}</{0}>", new String[] { parts[1], cdata }));
          }
        }
      }
    }
    return ht;
  }

  /**
   * Collects columns flagged IsPolymorphic, then looks for sibling fields named after each one
   * plus Type and ExternalFieldName, matched case-insensitively. A field F is kept only when both
   * FType and FExternalFieldName are present with non-empty values; the rest are dropped.
   */
  public java.util.ArrayList<PolymorphicField> buildPolymorphicList(RowSource rowsource) throws SfException {
    ArrayList<PolymorphicField> pfields = new ArrayList<PolymorphicField>();
    ColumnSet cs = ConfigParser.loadColumnSet((ServiceContext) config, rowsource.getObjectName());
    ValueFormatter formatter = new ValueFormatter((ServiceContext) config);
    ItemGroup fields = rowsource.getFields();
    for (int i = 0; i < fields.size(); i++) {
      String colName = ((FieldEntry) fields.get(i)).getName();
      if (cs.hasColumn(colName, ((FieldEntry) fields.get(i)).getTableName())) {
        Column col = cs.getColumn(colName);
        if (SettingsUtil.toBoolean(col.getProperty("IsPolymorphic"), false)) {
          PolymorphicField pf = new PolymorphicField();
          pf.fieldName = BaseSalesforceOperation.resolveColumnName(decodeNames, cs, colName);
          pf.value = valueAt(rowsource, formatter, i);
          pf.relationshipName = col.getProperty("RelationShipName");
          pfields.add(pf);
        }
      }
    }

    ArrayList<PolymorphicField> filtered = new ArrayList<PolymorphicField>();
    for (PolymorphicField pf : pfields) {
      String polyObjType = pf.fieldName + "Type";
      String polyObjExtid = pf.fieldName + "ExternalFieldName";
      for (int i = 0; i < fields.size(); i++) {
        if (SettingsUtil.equalsIgnoreCase(polyObjType, ((FieldEntry) fields.get(i)).getName()))
          pf.type = valueAt(rowsource, formatter, i);
        else if (SettingsUtil.equalsIgnoreCase(polyObjExtid, ((FieldEntry) fields.get(i)).getName()))
          pf.externalFieldName = valueAt(rowsource, formatter, i);
      }
      if (SettingsUtil.isEmpty(pf.type) || SettingsUtil.isEmpty(pf.externalFieldName)) {
        continue;
      }
      filtered.add(pf);
    }
    return filtered;
  }
  
  /**
   * Formats field i. A formatting failure is logged when a logger exists and yields an empty
   * string, which callers treat as no value.
   */
  private String valueAt(RowSource rowsource, ValueFormatter formatter, int i) {
    try {
      return formatter.formatField((FieldEntry) rowsource.getFields().get(i));
    } catch (Exception e) {
      if (config.getLogger() != null)
        config.getLogger().log(3, Log.VALUE_FORMAT_FAILED, e);
    }
    return "";
  }

  /**
   * Uses BatchSize only when it is positive and smaller than connectorMax. A missing, zero,
   * negative or larger value gives connectorMax.
   */
  private int batchSize(ConnectionSettings2 options, int connectorMax) {
    int batchSize = SettingsUtil.toInt(options.get("BatchSize"), 0);
    if (batchSize > 0 && batchSize < connectorMax)
      connectorMax = batchSize;
    return connectorMax;
  }

  /**
   * Finds the column's index by name and returns its string value. A failure of the read is
   * wrapped as SfException.
   */
  private String columnValue(RecordIterator rs, String lookupColumn) throws SfException {
    int index = rs.indexOf(lookupColumn);
    try {
      return rs.getString(index);
    } catch (Exception e) {
      throw ExceptionUtil.wrap(e);
    }
  }

  /**
   * Returns the lower-case verb for each operation; UNKNOWN gives an empty string.
   */
  private static String operationName(OperationType opType) {
    if (opType == OperationType.INSERT)
      return "insert";
    if (opType == OperationType.UPDATE)
      return "update";
    if (opType == OperationType.DELETE)
      return "delete";
    if (opType == OperationType.UPSERT)
      return "upsert";
    return "";
  }

  /**
   * Returns the SOAP element name: insert is sent as create, and the other operations keep their
   * verb.
   */
  private static String soapOperationName(OperationType opType) {
    return (opType == OperationType.INSERT) ? "create" : operationName(opType);
  }

  /**
   * Submits one bulk batch. It starts from context.toRecordMap(), copies params into it, then sets
   * the job id, body, content type, temporary directory and logging name. The Timeout param
   * defaults to 60. waitFor(0) is called right after submission only in async mode;
   * waitForAnyBatch polls the batch later in either mode.
   */
  private BulkBatch createBatch(String jobId, String xmlRecords, String contentType, String tmpdir, int batchSize, String batchName, boolean async) throws SfException {
    RecordMap m0 = context.toRecordMap();
    SettingsUtil.copyParams(params, m0, true);
    m0.put("id", jobId);
    m0.put("aggregate", xmlRecords);
    m0.put("contenttype", contentType);
    m0.put("temporarydirectory", tmpdir);
    m0.put("loggingbatchid", batchName);
    int timeout = SettingsUtil.toInt(params.get("Timeout"), 60);

    BulkBatch bbatch = context.submitBatch(new CreateBatchRequest(endpoint), m0);
    bbatch.setBatchSize(batchSize);
    bbatch.setMaxRetries(1);
    bbatch.setTimeout(timeout);
    if (async)
      bbatch.waitFor(0);

    return bbatch;
  }

  /**
   * Writes the job settings into params itself, so these keys stay in params for the batch and
   * result calls that follow. It then runs CreateJobRequest and returns the id of the first result
   * record. Concurrency is Serial only for a BulkAPIConcurrencyMode of serial, and Parallel
   * otherwise. No result records throws.
   */
  private String createJob(ConnectionSettings2 options, ProgressListener progressListener, String objName, String opName, String contentType, String extIdColName) throws SfException {
    String concurrencyMode = "Parallel";
    if (!SettingsUtil.isEmpty(options.get("BulkAPIConcurrencyMode"))) {
      if ("serial".equals(SettingsUtil.toLowerCase(options.get("BulkAPIConcurrencyMode")))) {
        concurrencyMode = "Serial";
      }
    }
    RecordMap m0 = params;
    m0.put("ObjectName", resolveObjectName(decodeNames, config, objName));
    m0.put("Action", opName);
    m0.put("ConcurrencyMode", concurrencyMode);
    m0.put("ContentType", contentType);
    m0.put("ExternalIdColumn", resolveFieldName(decodeNames, config, objName, extIdColName));
    m0.put("ReuseJob", "true");
    resultRecords.clear();
    executeCall(new CreateJobRequest(), progressListener);
    if (resultRecords.size() == 0)
      throw ErrorFactory.operationFailed("Unable to create a job for the batch!");
    return ((ResultRecord) resultRecords.elementAt(0)).get("id");
  }

  // polls the submitted batches until one of them finishes and records its id
  private void waitForAnyBatch(ArrayList<BulkBatch> bbatches, ArrayList<String> bbatchesIds) throws SfException {
    // Loops over the unfinished batches, calling waitFor(10) on each, until one reports done. It
    // then stores that batch's id at the same index, nulls and releases the batch, and returns.
    // The loop only ends when a batch finishes or a call throws.
    for (;;) {
      for (int i = 0; i < bbatches.size(); i++) {
        BulkBatch bbatch = bbatches.get(i);
        if (bbatch == null)
          continue;
        if (bbatch.waitFor(10)) {
          bbatchesIds.set(i, bbatch.getResult().get("id"));
          bbatches.set(i, null);
          bbatch.release();
          return;
        }
      }
    }
  }

  /**
   * Records the batch in Info#TEMP. When the result table exists, it also adds a summary row with
   * the batch's row count, the literal v1, batch id, job id and object name.
   */
  private void logBatchInfo(String batchId, int rowCount, String jobId, String objName, SforceConnection sforce, boolean isHoldUpdates) throws SfException {
    try {
      RecordMap m;
      m = context.toRecordMap();
      m.put("batchid", batchId);
      m.put("jobid", jobId);
      m.put("TableName", objName);
      sforce.insertRecord("Info#TEMP", m);
      if (isHoldUpdates) {
        Vector<String> dbrec = new Vector<String>();
        dbrec.add("true");
        dbrec.add(null);
        dbrec.add(null);
        dbrec.add(null);
        dbrec.add(SettingsUtil.intToString(rowCount));
        dbrec.add("v1");
        dbrec.add(batchId);
        dbrec.add(jobId);
        dbrec.add(objName);
        dbrec.add(null);
        sforce.insertRow(SforceConnection.RESULT_TABLE, dbrec);
      }
    } catch (Exception e) {
      throw ExceptionUtil.wrap(e);
    }
  }
  
  /**
   * Logs each batch in Info#TEMP, fetches that batch's per-record results in the job's content
   * format, and returns the number of successful records across all batches. When the result table
   * exists, each record also adds a row with its errors, and the record's id is added a second
   * time when useIdColumn is set.
   */
  private int collectBatchResults(ArrayList<String> bbatchesIds, String jobId, String contentFormat, String objName, SforceConnection sforce, boolean isHoldUpdates) throws Exception {
    int totalRows = 0;
    for (String batchId : bbatchesIds) {
      RecordMap m = context.toRecordMap();
      m.put("batchid", batchId);
      m.put("jobid", jobId);
      m.put("TableName", objName);
      sforce.insertRecord("Info#TEMP", m);

      RecordMap m0 = params;
      m0.put("jobid", jobId);
      m0.put("batchid", batchId);
      m0.put("contenttype", contentFormat);
      RecordMap[] results = context.query(new BatchResultRequest(), m0);
      StringBuilder sb_msg = new StringBuilder();
      StringBuilder sb_warn = new StringBuilder();
      for (RecordMap rec : results) {
        boolean isSuccess = SettingsUtil.equalsIgnoreCase(rec.get("success"), "true");
        if (isSuccess)
          totalRows++;
        if (isHoldUpdates) {
          Vector<String> dbrec = new Vector<String>();
          dbrec.add(isSuccess ? "true" : "false");
          dbrec.add(isSuccess ? "1" : "0");
          if (!isSuccess) {
            // A failure reads at least one error slot, with indexes from 0. Status codes paired
            // with messages go to the warning text and messages alone go to the message text; both
            // are reset for each record.
            int ecount = Math.max(1, rec.count("errors_statuscode"));
            for (int i = 0; i < ecount; i++) {
              String errMsg = rec.get("errors_message", i);
              appendStatusError(sb_warn, rec.get("errors_statuscode", i), errMsg);
              appendError(sb_msg, errMsg);
            }
          }
          dbrec.add(sb_warn.length() == 0 ? null : sb_warn.toString());
          sb_warn.setLength(0);
          dbrec.add(sb_msg.length() == 0 ? null : sb_msg.toString());
          sb_msg.setLength(0);
          dbrec.add(isSuccess ? "1" : "0");
          dbrec.add("v1");
          dbrec.add(batchId);
          dbrec.add(jobId);
          dbrec.add(objName);
          dbrec.add(rec.get("id"));
          if (useIdColumn) {
            dbrec.add(rec.get("id"));
          }
          sforce.insertRow(SforceConnection.RESULT_TABLE, dbrec);
        }
      }
    }
    return totalRows;
  }
}
