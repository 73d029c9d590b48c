/*
 * Builds a SOAP request for an action type, sends it, and parses the buffered reply with this
 * object as listener. onResponse and recordErrors collect per-record errors into pendingError, and
 * executeSoapAction throws that chain afterwards when throwsoaperrors allows it. writeSingleRow
 * and writeRows turn new:* inputs into sObjects elements. The static helpers read connection
 * settings: namespace, headers, OAuth detection, character cleanup and archive mode. Another group
 * of helpers handles passthrough configuration, recursive flattening of records into prefixed
 * outputs, and reading the session id from inputs.
 */
package CyroLor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class SalesforceSoapAction extends SoapActionBase implements SoapResponseListener {
  public static String[] entityNames = new String[] { "Case", "CaseComment", "Contact", "User" };
  /**
   * Request parameters that emailHeaderXml copies into the EmailHeader, in this order, when they
   * are non-empty.
   */
  public static String[] emailHeaderFields = new String[] { "triggerAutoResponseEmail", "triggerOtherEmail", "triggerUserEmail" };
  public static String sslOutputXml;
  /**
   * Chain of errors that recordErrors gathers from response records; it is null until the first
   * error.
   */
  protected ServiceError pendingError;
  /**
   * Set on each call from the throwsoaperrors parameter, which defaults to true. It decides
   * whether executeSoapAction throws pendingError and whether onResponse marks the context done.
   */
  boolean throwsOnError;
  private final boolean debugEnabled;

  public SalesforceSoapAction() {
    pendingError = null;
    throwsOnError = false;
    debugEnabled = false;
    SalesforceSoapAction.sslOutputXml = "";
    init(false);
  }

  /**
   * Each action type sets the operation name and body and chooses responsePath, the path of the
   * response elements that are read as records. A non-empty soapbody parameter is sent as the raw
   * body and skips all per-action body building, but the action still selects the response path.
   * An unknown action type throws before anything is sent.
   */
  public void executeSoapAction(final RequestContext ctx, final SoapCall2 soap, final String actionType, final String entity) throws SfException {
    // The same request namespace is set again as the default namespace after the body is built.
    soap.setTargetNamespace(namespaceForRequest(ctx));
    soap.setEndpointName("");
    final ServiceContext connection = (ServiceContext) ctx.getAttribute("connection");
    String responsePath;
    boolean sendRows = false;
    boolean sendRaw = false;
    if (!SettingsUtil.isEmpty(ctx.param("soapbody"))) {
      soap.setRawBody(ctx.param("soapbody"));
      sendRaw = true;
    }
    boolean undelete = false;
    if (actionType.equals("add")) {
      if (!sendRaw) {
        // sendRows becomes true as soon as one new:* input has a value. So writeSingleRow is used
        // only when every new:* input has a count of zero.
        final String[] inputs = ctx.inputs().names("new:*");
        for (int i = 0; i < inputs.length; ++i) {
          if (ctx.count(inputs[i]) > 0) {
            sendRows = true;
            break;
          }
        }
        soap.setOperationName("create");
        if (sendRows) {
          this.writeRows(ctx, soap, entity);
        }
        else {
          this.writeSingleRow(ctx, soap, entity);
        }
      }
      responsePath = "/soapenv:Envelope/soapenv:Body/createResponse/result";
    }
    else if (actionType.equals("update")) {
      if (!sendRaw) {
        soap.setOperationName("update");
        // Exactly one id is written as ns:Id ahead of a single row. Any other count takes the
        // writeRows path, which requires several ids to match the row count.
        if (ctx.count("id") == 1) {
          soap.addRawElement("<ns:Id>" + SettingsUtil.escapeXml(ctx.param("id")) + "</ns:Id>");
          this.writeSingleRow(ctx, soap, entity);
        }
        else {
          sendRows = true;
          this.writeRows(ctx, soap, entity);
        }
      }
      responsePath = "/soapenv:Envelope/soapenv:Body/updateResponse/result";
    }
    else if (actionType.equals("upsert")) {
      if (!sendRaw) {
        final String[] inputs = ctx.inputs().names("new:*");
        for (final String input : inputs) {
          if (ctx.count(input) > 0) {
            sendRows = true;
            break;
          }
        }
        soap.setOperationName("upsert");
        // For upsert, the externalidcolumn parameter names the field used to match existing
        // records.
        soap.addBodyField("externalIDFieldName", ctx.param("externalidcolumn"));
        if (sendRows) {
          this.writeRows(ctx, soap, entity);
        }
        else {
          this.writeSingleRow(ctx, soap, entity);
        }
      }
      responsePath = "/soapenv:Envelope/soapenv:Body/upsertResponse/result";
    }
    else if (actionType.equals("delete")) {
      // Read even for a raw body, because it also switches the response path to undeleteResponse.
      undelete = SettingsUtil.toBoolean(ctx.param("isUndelete"), false);
      if (!sendRaw) {
        soap.setOperationName(undelete ? "undelete" : "delete");
        // Writes one ids field per id value; for example, three id values give three ids fields.
        for (int i = 0; i < ctx.count("id"); ++i) {
          soap.addField("ids", ctx.param("id", i));
        }
        if (ctx.count("id") > 1) {
          sendRows = true;
        }
      }
      responsePath = "/soapenv:Envelope/soapenv:Body/deleteResponse/result";
      if (undelete) {
        responsePath = "/soapenv:Envelope/soapenv:Body/undeleteResponse/result";
      }
    }
    else if (actionType.equals("query")) {
      if (!sendRaw) {
        soap.setOperationName("query");
        // A batch size is appended to the SOAP header as QueryOptions. The session and other
        // headers are added after it below.
        if (!SettingsUtil.isEmpty(ctx.param("batchsize"))) {
          final String header = soap.getHeaderXml();
          soap.setHeaderXml(header + "<QueryOptions><batchSize>" + SettingsUtil.escapeXml(ctx.param("batchsize")) + "</batchSize></QueryOptions>");
        }
        soap.addField("queryString", ctx.param("query"));
      }
      responsePath = "/soapenv:Envelope/soapenv:Body/queryResponse/result/records";
    }
    else if (actionType.equals("queryAll") || actionType.equals("queryMore")) {
      // queryAll reads deleted and archived rows too; queryMore reads the batch after a queryLocator.
      if (!sendRaw) {
        soap.setOperationName(actionType);
        if (!SettingsUtil.isEmpty(ctx.param("batchsize"))) {
          soap.setHeaderXml(soap.getHeaderXml() + "<QueryOptions><batchSize>" + SettingsUtil.escapeXml(ctx.param("batchsize")) + "</batchSize></QueryOptions>");
        }
        if (actionType.equals("queryAll")) {
          soap.addField("queryString", ctx.param("query"));
        }
        else {
          soap.addField("queryLocator", ctx.param("querylocator"));
        }
      }
      // For example, queryMore reads
      // /soapenv:Envelope/soapenv:Body/queryMoreResponse/result/records.
      responsePath = "/soapenv:Envelope/soapenv:Body/" + actionType + "Response/result/records";
    }
    else if (actionType.equals("describeGlobal") || actionType.equals("describeSObject")) {
      // describeGlobal gives a record per sObject, describeSObject a record per field of entity.
      if (!sendRaw) {
        soap.setOperationName(actionType);
        // With a null entity no sObjectType field is sent, as for describeGlobal.
        if (entity != null) {
          soap.addField("sObjectType", entity);
        }
      }
      responsePath = "/soapenv:Envelope/soapenv:Body/" + actionType + "Response/result/" + (actionType.equals("describeGlobal") ? "sobjects" : "fields");
    }
    else if (actionType.equals("getUpdated")) {
      // The ids of the entity's records changed between startdate and enddate.
      if (!sendRaw) {
        soap.setOperationName("getUpdated");
        soap.addField("sObjectType", entity);
        soap.addField("startDate", ctx.param("startdate"));
        soap.addField("endDate", ctx.param("enddate"));
      }
      responsePath = "/soapenv:Envelope/soapenv:Body/getUpdatedResponse/result";
    }
    else if (actionType.equals("merge")) {
      // The records to merge go into the master record, which keeps its id; they are deleted.
      if (!sendRaw) {
        soap.setOperationName("merge");
        soap.addWrapper("request", "");
        // The master record's type comes from entity and its id is escaped. Each recordtomergeids
        // value then becomes its own recordToMergeIds element.
        soap.addRawElement("<masterRecord xsi:type='ns:" + entity + "' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'><ns:Id>" + SettingsUtil.escapeXml(ctx.param("masterrecordid")) + "</ns:Id></masterRecord>");
        for (int i = 0; i < ctx.count("recordtomergeids"); ++i) {
          soap.addRawElement("<recordToMergeIds>" + SettingsUtil.escapeXml(ctx.param("recordtomergeids", i)) + "</recordToMergeIds>");
        }
      }
      responsePath = "/soapenv:Envelope/soapenv:Body/mergeResponse/result";
    }
    else {
      // getDeleted is the last accepted action type; any other value throws an invalid-input
      // error.
      if (!actionType.equals("getDeleted")) {
        throw ErrorFactory.invalidInput("Invalid action type.");
      }
      if (!sendRaw) {
        soap.setOperationName("getDeleted");
        soap.addField("sObjectType", entity);
        soap.addField("startDate", ctx.param("startdate"));
        soap.addField("endDate", ctx.param("enddate"));
      }
      responsePath = "/soapenv:Envelope/soapenv:Body/getDeletedResponse/result/deletedRecords";
    }
    soap.setDefaultNamespace(namespaceForRequest(ctx));
    // Header order: anything already set (such as QueryOptions), then SessionHeader,
    // AllOrNoneHeader when AllOrNone is true, CallOptions when CallOptionsClient is set, and
    // EmailHeader when any email flag is given.
    String header = soap.getHeaderXml();
    header += sessionHeaderXml(ctx);
    if (SettingsUtil.toBoolean(connection.get("AllOrNone"), false)) {
      header += "<AllOrNoneHeader><allOrNone>true</allOrNone></AllOrNoneHeader>";
    }
    if (!SettingsUtil.isEmpty(connection.get("CallOptionsClient"))) {
      header += callOptionsXml(ctx, connection.get("CallOptionsClient"));
    }
    header += emailHeaderXml(ctx);
    soap.setHeaderXml(header);
    // Buffering is switched on around send so that getResponse returns the reply text, and
    // switched off again once it is read.
    soap.setBufferResponse(true);
    soap.send();
    final String soapResponse = soap.getResponse();
    soap.setBufferResponse(false);
    // Read before process because onResponse, reached while the reply is processed, depends on it.
    throwsOnError = SettingsUtil.toBoolean(ctx.param("throwsoaperrors"), true);
    final HttpCall http = new HttpCall(ctx);
    http.setContentType("text/xml; charset=utf-8");
    http.setListener(this);
    // Processes the buffered reply as XML with this object as listener, taking the elements at
    // responsePath as records so the listener methods below see each result.
    http.process(soapResponse, (Hashtable) null, responsePath, true);
    // When throwsoaperrors is false, collected errors stay in pendingError, and the response parts
    // are still copied.
    if (pendingError != null && throwsOnError) {
      throw pendingError;
    }
    // Copied before reset so the results survive the call object being cleared.
    this.responseParts = soap.getResponseParts();
    this.responseBytes = soap.getResponseBytes();
    soap.reset();
  }
  
  /**
   * Nothing is done per batch; errors are read from the context's records in onResponse.
   */
  @Override
  public void onRecords(final ArrayList<RecordMap> p) throws SfException {
  }
  
  @Override
  public void onResponse(final RequestContext ctx) throws SfException {
    this.recordErrors(ctx.records(), false);
    if (!throwsOnError || pendingError == null) {
      ctx.markDone();
    }
  }
  
  /**
   * Each error index adds one exception to pendingError, with the message "code : message", or
   * "code : [fullname] message" when includeId is set. For example, errors_statuscode
   * INVALID_FIELD with message "No such column" gives "INVALID_FIELD : No such column". The
   * builder is cleared after each message so messages do not run together.
   */
  public void recordErrors(final RecordMap rec, final boolean includeId) throws SfException {
    final int errorCount = rec.count("errors_statuscode");
    // With no error codes, pendingError is left as it was.
    if (errorCount == 0) {
      return;
    }
    final StringBuilder errorMsg = new StringBuilder();
    for (int i = 0; i < errorCount; ++i) {
      errorMsg.append(rec.get("errors_statuscode", i)).append(" : ");
      if (includeId) {
        errorMsg.append("[").append(rec.get("fullname", i)).append("]").append(" ");
      }
      errorMsg.append(rec.get("errors_message", i));
      pendingError = ExceptionUtil.chain(pendingError, ErrorFactory.of(errorMsg.toString()).toException());
      errorMsg.setLength(0);
    }
  }
  
  /**
   * Wraps one record in an sObjects element typed by entityName. substring(4) drops the "new:"
   * prefix, so new:Name holding Acme becomes an element named from Name that contains Acme. Empty
   * inputs become fieldsToNull entries, so in this path every empty new:* column is cleared.
   */
  public void writeSingleRow(final RequestContext ctx, final SoapCall2 soap, final String entityName) throws SfException {
    soap.addWrapper("sObjects", "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:" + entityName + "' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'");
    for (final String colName : SettingsUtil.toList(ctx.inputs().names("new:*"))) {
      if (SettingsUtil.isEmpty(ctx.param(colName))) {
        soap.addRawElement("<ns:fieldsToNull>" + SettingsUtil.toElementName(colName.substring(4)) + "</ns:fieldsToNull>");
      }
      else {
        // Relation columns, ending in __r or @cdata_relation, carry XML and are inserted
        // unescaped. The @cdata_relation suffix is cut from the element name.
        final boolean isRelation = colName.endsWith("__r") || colName.endsWith("@cdata_relation");
        final String fieldName = colName.endsWith("@cdata_relation") ? colName.substring(0, colName.indexOf("@cdata_relation")) : colName;
        soap.addRawElement("<ns:" + SettingsUtil.toElementName(fieldName.substring(4)) + ">" + (isRelation ? ctx.param(colName) : SettingsUtil.escapeXml(ctx.param(colName))) + "</ns:" + SettingsUtil.toElementName(fieldName.substring(4)) + ">");
      }
    }
    // The i-th values of the four parallel polymorphic inputs form one nested element typed by
    // polymorphicFieldType. Only the field value is escaped.
    for (int polymorphicCounter = ctx.inputs().count("polymorphicRelationshipName"), i = 0; i < polymorphicCounter; ++i) {
      final String polymorphicRelationshipName = ctx.inputs().get("polymorphicRelationshipName", i);
      final String polymorphicFieldValue = SettingsUtil.escapeXml(ctx.inputs().get("polymorphicFieldValue", i));
      final String polymorphicFieldType = ctx.inputs().get("polymorphicFieldType", i);
      final String polymorphicExternalFieldName = ctx.inputs().get("polymorphicExternalFieldName", i);
      soap.addRawElement("<ns:" + polymorphicRelationshipName + " xsi:type='ns:" + polymorphicFieldType + "'> <ns:" + polymorphicExternalFieldName + ">" + polymorphicFieldValue + "</ns:" + polymorphicExternalFieldName + "></ns:" + polymorphicRelationshipName + ">");
    }
    // fileData takes priority and is inserted as given. Otherwise the content of file goes through
    // encodeValue before it is placed in ns:Body.
    if (SettingsUtil.isEmpty(ctx.param("fileData"))) {
      if (!SettingsUtil.isEmpty(ctx.param("file"))) {
        final String attachmentFile = encodeValue(ctx, ctx.param("file"));
        soap.addRawElement("<ns:Body>" + attachmentFile + "</ns:Body>");
      }
    }
    else {
      final String encodedValue = ctx.param("fileData");
      soap.addRawElement("<ns:Body>" + encodedValue + "</ns:Body>");
    }
  }
  
  /**
   * The row count is the largest value count among the new:* inputs, and each row becomes its own
   * sObjects element. For example, new:Name with 3 values and new:Phone with 2 gives 3 rows, and
   * the third row has no Phone.
   */
  public void writeRows(final RequestContext ctx, final SoapCall2 soap, final String entityName) throws SfException {
    final String[] inputColumns = ctx.inputs().names("new:*");
    int max_rows = 0;
    // Relation status is computed once per column so the row loop does not repeat the suffix
    // checks.
    final boolean[] inputColumns_isRelation = new boolean[inputColumns.length];
    for (int i = 0; i < inputColumns.length; ++i) {
      if (ctx.count(inputColumns[i]) > max_rows) {
        max_rows = ctx.count(inputColumns[i]);
      }
      inputColumns_isRelation[i] = (inputColumns[i].endsWith("__r") || inputColumns[i].endsWith("@cdata_relation"));
    }
    boolean idInput = false;
    // More than one id must equal the row count and adds ns:Id to each row. For example, 3 rows
    // with 2 ids throws. With zero or one id no per-row Id is written.
    if (ctx.count("id") > 1 && ctx.count("id") == max_rows) {
      idInput = true;
    }
    else if (ctx.count("id") > 1 && ctx.count("id") != max_rows) {
      throw ErrorFactory.invalidInput("The number of input rows does not match the number of input id's! Please make sure that there is an id for each updated row.");
    }
    for (int j = 0; j < max_rows; ++j) {
      soap.addRawElement("<sObjects xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:" + entityName + "' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'>");
      if (idInput) {
        soap.addRawElement("<ns:Id>" + SettingsUtil.escapeXml(ctx.param("id", j)) + "</ns:Id>");
      }
      for (int k = 0; k < inputColumns.length; ++k) {
        // Columns with fewer values than the current row index are left out of that row.
        if (ctx.count(inputColumns[k]) > j) {
          String colName = inputColumns[k];
          final String val = ctx.param(colName, j);
          if (SettingsUtil.isEmpty(val)) {
            // Unlike writeSingleRow, an empty value becomes fieldsToNull only when the matching
            // null:<field> input at the same row is "true"; otherwise the field is simply omitted.
            if (ctx.count("null:" + colName.substring(4)) > j && !SettingsUtil.isEmpty(ctx.param("null:" + colName.substring(4), j)) && ctx.param("null:" + colName.substring(4), j).equals("true")) {
              soap.addRawElement("<ns:fieldsToNull>" + SettingsUtil.toElementName(colName.substring(4)) + "</ns:fieldsToNull>");
            }
          }
          else {
            if (inputColumns_isRelation[k] && inputColumns[k].endsWith("@cdata_relation")) {
              colName = inputColumns[k].substring(0, inputColumns[k].indexOf("@cdata_relation"));
            }
            soap.addRawElement("<ns:" + SettingsUtil.toElementName(colName.substring(4)) + ">" + (inputColumns_isRelation[k] ? val : SettingsUtil.escapeXml(val)) + "</ns:" + SettingsUtil.toElementName(colName.substring(4)) + ">");
          }
        }
      }
      // The same polymorphic elements are repeated unchanged in every row.
      for (int polymorphicCounter = ctx.inputs().count("polymorphicRelationshipName"), l = 0; l < polymorphicCounter; ++l) {
        final String polymorphicRelationshipName = ctx.inputs().get("polymorphicRelationshipName", l);
        final String polymorphicFieldValue = SettingsUtil.escapeXml(ctx.inputs().get("polymorphicFieldValue", l));
        final String polymorphicFieldType = ctx.inputs().get("polymorphicFieldType", l);
        final String polymorphicExternalFieldName = ctx.inputs().get("polymorphicExternalFieldName", l);
        soap.addRawElement("<ns:" + polymorphicRelationshipName + " xsi:type='ns:" + polymorphicFieldType + "'> <ns:" + polymorphicExternalFieldName + ">" + polymorphicFieldValue + "</ns:" + polymorphicExternalFieldName + "></ns:" + polymorphicRelationshipName + ">");
      }
      soap.addRawElement("</sObjects>");
    }
    // The Body element is written once, after all rows and outside any sObjects element.
    if (SettingsUtil.isEmpty(ctx.param("fileData"))) {
      if (!SettingsUtil.isEmpty(ctx.param("file"))) {
        final String attachmentFile = encodeValue(ctx, ctx.param("file"));
        soap.addRawElement("<ns:Body>" + attachmentFile + "</ns:Body>");
      }
    }
    else {
      final String encodedValue = ctx.param("fileData");
      soap.addRawElement("<ns:Body>" + encodedValue + "</ns:Body>");
    }
  }
  
  /**
   * Adds CallOptions to an existing header for callers that build their own SOAP call, matching
   * what executeSoapAction does inline.
   */
  public static void appendCallOptions(final RequestContext ctx, final SoapCall2 soap) throws SfException {
    final String callOptionsClient = ((ServiceContext) ctx.getAttribute("connection")).get("CallOptionsClient");
    if (!SettingsUtil.isEmpty(callOptionsClient)) {
      final String header = soap.getHeaderXml();
      soap.setHeaderXml(header + callOptionsXml(ctx, callOptionsClient));
    }
  }
  
  /**
   * Chooses the tooling namespace when usetoolingapi is set, otherwise the enterprise namespace.
   */
  public static String namespaceFor(final boolean useToolingAPI) throws SfException {
    return useToolingAPI ? "urn:tooling.soap.sforce.com" : "urn:enterprise.soap.sforce.com";
  }
  
  public static String namespaceForRequest(final RequestContext ctx) throws SfException {
    final ServiceContext connection = (ServiceContext) ctx.getAttribute("connection");
    return namespaceFor(connection.getBoolean("usetoolingapi", false));
  }
  
  public static String sessionHeaderXml(final RequestContext ctx) throws SfException {
    final String ns = namespaceForRequest(ctx);
    // The session id text is the literal placeholder {0}.
    return "<SessionHeader xmlns=\"" + ns + "\"><sessionId>{0}</sessionId></SessionHeader>";
  }
  
  public static String callOptionsXml(final RequestContext ctx, final String client) throws SfException {
    final String ns = namespaceForRequest(ctx);
    return "<CallOptions xmlns=\"" + ns + "\"><client>" + client + "</client></CallOptions>";
  }
  
  public static String emailHeaderXml(final RequestContext ctx) throws SfException {
    final StringBuilder xml = new StringBuilder();
    for (final String field : SalesforceSoapAction.emailHeaderFields) {
      final String value = ctx.param(field);
      if (!SettingsUtil.isEmpty(value)) {
        xml.append("<").append(field).append(">").append(SettingsUtil.escapeXml(value)).append("</").append(field).append(">");
      }
    }
    // Returns an empty string when no email flag is set, so no empty EmailHeader is produced.
    return (xml.length() > 0) ? ("<EmailHeader>" + xml.toString() + "</EmailHeader>") : "";
  }
  
  /**
   * Returns "?" when ReplaceInvalidUtf8Chars is true. It returns null otherwise, including when
   * the connection attribute is absent and the resulting exception is caught.
   */
  public static String replacementCharFor(final RequestContext ctx) {
    try {
      if (!SettingsUtil.toBoolean(((ServiceContext) ctx.getAttribute("connection")).get("ReplaceInvalidUtf8Chars"), false)) {
        return null;
      }
      return "?";
    }
    catch (Exception e) {
      return null;
    }
  }
  
  /**
   * True for any listed scheme, compared without case. Also true for "auto" when initiateoauth is
   * set and either user or password is empty; for example, auto with a user but no password counts
   * as OAuth.
   */
  public static boolean usesOAuth(final ServiceContext connection) throws SfException {
    final String authScheme = connection.get("authscheme");
    final String[] oauthSchemes = { "oauth", "OAuthClient", "oauthpassword", "oauthjwt", "azuread", "oauthpkce" };
    return SettingsUtil.containsIgnoreCase(oauthSchemes, authScheme, true) || (SettingsUtil.equalsIgnoreCase(authScheme, "auto") && !SettingsUtil.isEmpty(connection.get("initiateoauth")) && (SettingsUtil.isEmpty(connection.get("user")) || SettingsUtil.isEmpty(connection.get("password"))));
  }
  
  /**
   * Returns false on any failure reading the setting, as well as by default.
   */
  public static boolean removesBom(final RequestContext ctx) {
    try {
      return ((ServiceContext) ctx.getAttribute("connection")).getBoolean("RemoveBOMCharacter", false);
    }
    catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Returns false on any failure reading the setting, as well as by default.
   */
  public static boolean removesPrivateChars(final RequestContext ctx) {
    try {
      return ((ServiceContext) ctx.getAttribute("connection")).getBoolean("RemovePrivateChar", false);
    }
    catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Works in place on chars[offset] to chars[offset + count - 1], overwriting each matching char
   * with '?'.
   */
  public static void originalReplaceInvalidChars(final char[] chars, final int offset, final int count) {
    for (int i = 0; i < count; ++i) {
      final char ch = chars[i + offset];
      if (isInvalidXmlChar(ch)) {
        chars[i + offset] = '?';
      }
    }
  }
  
  // True for code points in the Unicode private use areas.
  public static boolean isInvalidXmlChar(final char ch) {
    return (0XE000 <= Character.codePointAt(new char[] { ch }, 0) && Character.codePointAt(new char[] { ch }, 0) <= 0XF8FF) || (0XF0000 <= Character.codePointAt(new char[] { ch }, 0) && Character.codePointAt(new char[] { ch }, 0) <= 0XFFFFD) || (0X100000 <= Character.codePointAt(new char[] { ch }, 0) && Character.codePointAt(new char[] { ch }, 0) <= 0X10FFFD);
  }
  
  public static SoapWriter newWriter(final SessionConfig ctx, final OutputSink sink, final RequestContext reqCtx) throws SfException {
    return new SoapWriter(ctx, sink, replacementCharFor(reqCtx));
  }
  
  public static Utf8Reader newReader(final InputSource r, final RequestContext reqCtx) {
    return new Utf8Reader(4096, "utf-8", replacementCharFor(reqCtx), r);
  }
  
  // Returns the range without byte order marks, or the original array if there are none.
  public static char[] originalRemoveBomCharacters(final char[] values, final int offset, final int count) {
    // BOMs are counted first so the new array can be sized exactly. For example, count 5 with 2
    // BOMs gives 3 chars. With no BOM the whole input array is returned, so the caller's offset
    // still applies; with BOMs the result starts at index 0.
    char[] data = values;
    int bomCount = 0;
    for (int i = 0; i < count; ++i) {
      final char c = values[i + offset];
      if (c == '\ufeff') {
        ++bomCount;
      }
    }
    if (bomCount > 0) {
      data = new char[count - bomCount];
      int i = 0;
      int k = 0;
      while (i < count) {
        final char j = values[i + offset];
        if (j != '\ufeff') {
          data[k] = values[i + offset];
          ++k;
        }
        ++i;
      }
    }
    return data;
  }
  
  /**
   * True only when authscheme matches the scheme checked here and the SSOProperties JSON contains
   * a token whose value is mfatype in any case. A parse failure is swallowed, and the result keeps
   * whatever was found before the failure.
   */
  public static boolean isOktaMfa(final ConnectionSettings2 connection) {
    boolean mfaPresent = false;
    if (SettingsUtil.equalsIgnoreCase(connection.get("authscheme"), "okta") && !SettingsUtil.isEmpty(connection.get("SSOProperties"))) {
      final String ssoProps = connection.get("SSOProperties");
      try {
        final JsonReader reader = new JsonReader(ssoProps);
        JsonToken tok;
        while ((tok = reader.next()) != null) {
          if (tok.value != null && SettingsUtil.equalsIgnoreCase(tok.value, "mfatype")) {
            mfaPresent = true;
          }
        }
      }
      catch (Exception ex) {}
    }
    return mfaPresent;
  }
  
  /**
   * Encodes the data through ServiceEncoder in mode 2, runs the bytes through a ByteDecoder in
   * mode 1, and reads the output as UTF-8. It returns an empty string if UTF-8 is unsupported.
   */
  public String encodeValue(final RequestContext ctx, final String data) throws SfException {
    final byte[] text = ServiceEncoder.encode(ctx, data, 2);
    String rval = "";
    byte[] decoded;
    final ByteDecoder decoder = new ByteDecoder();
    decoder.reset();
    decoder.setMode(1);
    decoder.feed(text);
    decoder.finish();
    decoded = decoder.output();
    try {
      rval = new String(decoded, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {}
    return rval;
  }
  
  /**
   * Posts a jobInfo document with state Closed to the URL built from the job id, and returns what
   * send returns.
   */
  public String closeBulkJob(final String jobId) throws SfException {
    final String urlStr = ParamHelper.forConfig(this.request).builder().withIds(new String[] { jobId }).toXml(false);
    final String jobStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><state>Closed</state></jobInfo>";
    final HttpRequest request = new HttpRequestFactory(this.request).create(urlStr);
    request.setBody(jobStr);
    return request.send("post");
  }
  
  /**
   * Marks the session in retry-safe mode only when restOnly is set. It always enables the session
   * and flags the session id and both tokens as sensitive.
   */
  public static void configureSession(final SessionConfig sc, final boolean restOnly) {
    if (restOnly) {
      sc.setRetrySafe(true);
    }
    sc.setEnabled(true);
    sc.sensitiveHeaders().add("SessionId");
    sc.sensitiveFields().add("SessionId");
    sc.sensitiveFields().add("access_token");
    sc.sensitiveFields().add("refresh_token");
  }
  
  static {
    SalesforceSoapAction.sslOutputXml = "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' /><output name=ssl:subject         desc='The subject of the SSL certificate.' /><output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/><output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/><output name=ssl:issuer           desc='The issuer of the SSL certificate.' /><output name=ssl:publickey        desc='The public key of the certificate.'/><output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/><output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/><output name=ssl:subject          desc='The subject of the SSL certificate.' />";
  }
  
  /**
   * passthroughbasiccount on selects a basic count and skips every other passthrough input.
   * Otherwise output columns are copied in order and parameter bindings are lowercased.
   */
  protected PassthroughConfig createPassthroughConfig() throws SfException {
    final PassthroughConfig psConfig = new PassthroughConfig(this.request);
    if (SettingsUtil.toBoolean(this.request.param("passthroughbasiccount"), false)) {
      psConfig.useBasicCount();
    }
    else {
      final String[] colNames = new String[this.request.count("passthroughoutputcols")];
      for (int i = 0; i < colNames.length; ++i) {
        colNames[i] = this.request.param("passthroughoutputcols", i);
      }
      psConfig.setOutputColumns(colNames);
      final int pmCount = this.request.count("passthroughpmbindings");
      if (pmCount > 0) {
        final ArrayList<String> colList = new ArrayList<String>();
        for (int j = 0; j < pmCount; ++j) {
          colList.add(SettingsUtil.toLowerCase(this.request.param("passthroughpmbindings", j)));
        }
        psConfig.setParameterBindings(colList);
      }
      final int aggCount = this.request.count("aggregateresultname");
      if (aggCount > 0) {
        final HashMap<String, String> map = new HashMap<String, String>();
        for (int k = 0; k < aggCount; ++k) {
          // Each aggregate entry has the form name=alias and maps the lowercased name to the
          // alias; for example, CountId=cnt gives countid mapped to cnt. Entries that do not split
          // into exactly two parts are skipped.
          final String[] aggData = SettingsUtil.split(this.request.param("aggregateresultname", k), "=");
          if (aggData.length == 2) {
            map.put(SettingsUtil.toLowerCase(aggData[0]), aggData[1]);
          }
        }
        psConfig.setAggregateNames(map);
      }
    }
    return psConfig;
  }
  
  /**
   * Defaults sendResults to true.
   */
  protected void walkRecords(final RequestContext ctx, final RecordWalker rw, final String path) throws SfException {
    this.walkRecords(ctx, rw, path, true);
  }
  
  protected void walkRecords(final RequestContext ctx, final RecordWalker rw, final String path, final boolean sendResults) throws SfException {
    // Starts the walk at path with no prefix, so the start level is the path itself.
    this.walkRecords(ctx, rw, path, path, "", sendResults);
  }
  
  /**
   * Walks depth-first over children addressed by 1-based index paths such as path/[1]. Leaves
   * become outputs named prefix plus the element name. A child with children is walked
   * recursively, and its name is added to the prefix when sameLevel holds; for example, Owner with
   * leaf Name gives Owner_Name.
   */
  protected void walkRecords(final RequestContext ctx, final RecordWalker rw, final String path, final String startPath, final String prefix, final boolean sendResults) throws SfException {
    rw.moveTo(path);
    // Compares the position of the last "/" in the walker's current path with that in startPath.
    final boolean sameLevel = rw.currentPath().lastIndexOf("/") >= startPath.lastIndexOf("/");
    for (int numChildren = rw.childCount(), i = 0; i < numChildren; ++i) {
      rw.moveTo(path + "/[" + (i + 1) + "]");
      final int children = rw.childCount();
      if (children > 0) {
        String newPrefix = prefix;
        if (sameLevel) {
          newPrefix += rw.currentName() + "_";
        }
        this.walkRecords(ctx, rw, path + "/[" + (i + 1) + "]", startPath, newPrefix, sendResults);
      }
      else {
        ctx.addOutput(prefix + rw.currentName(), rw.currentValue());
      }
      // Returns to the parent so the next indexed child is resolved from the same place.
      rw.moveTo(path);
    }
    // Only a walk positioned at the start level marks the context done, and only when sendResults
    // is set.
    if (rw.currentPath().lastIndexOf("/") == startPath.lastIndexOf("/") && sendResults) {
      ctx.markDone();
    }
  }
  
  /**
   * True when ArchiveMode is set or cacheoptions contains skipdeleted, in any case.
   */
  public static boolean isArchiveMode(final ServiceContext conn) throws SfException {
    if (SettingsUtil.toBoolean(conn.get("ArchiveMode"), false)) {
      return true;
    }
    final String cacheOptions = conn.get("cacheoptions");
    if (!SettingsUtil.isEmpty(cacheOptions)) {
      final String lowerCacheOptions = SettingsUtil.toLowerCase(cacheOptions);
      if (lowerCacheOptions.contains("skipdeleted")) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Checks the row's isdeleted field, then its isarchived field. Lookup failures are ignored, and
   * the result falls back to isArchiveMode for the connection.
   */
  public static boolean isDeletedOrArchived(final Row row, final ServiceContext conn) throws SfException {
    boolean deletedOrArchived = false;
    if (row != null && row.metadata().objectName() != null) {
      try {
        final FieldValue v = ConfigParser.findField(row.metadata().objectName(), "isdeleted", false);
        if (v != null) {
          deletedOrArchived = v.value().booleanValue(false);
        }
        if (!deletedOrArchived) {
          deletedOrArchived = (ConfigParser.findField(row.metadata().objectName(), "isarchived", false).value().booleanValue(false) || deletedOrArchived);
        }
      }
      catch (Exception ex) {}
    }
    if (!deletedOrArchived) {
      deletedOrArchived = isArchiveMode(conn);
    }
    return deletedOrArchived;
  }
  
  public static String sessionId(final RequestContext ctx) throws SfException {
    return requireInput(ctx, "sessionid");
  }
  
  /**
   * Uses the request parameter first. If it is empty, it reads the value from a record map filled
   * by ParamHelper, then hands it to SettingsUtil.check with a message naming the input.
   */
  private static String requireInput(final RequestContext ctx, final String name) throws SfException {
    String value = ctx.param(name);
    if (SettingsUtil.isEmpty(value)) {
      final RecordMap op = ctx.toRecordMap();
      ParamHelper.fillInto(ctx, op);
      value = op.get(name);
    }
    SettingsUtil.check(value, Messages.format("The '{0}' input attribute must be specified.", name));
    return value;
  }
  
  public static RecordMap prepareRequestParams(final RequestContext ctx) throws SfException {
    // Inputs are copied before ParamHelper fills the map.
    final RecordMap params = ctx.toRecordMap();
    SettingsUtil.copyParams(ctx.inputs(), params, false);
    ParamHelper.fillInto(ctx, params);
    return params;
  }
  
  public static void addSessionHeader(final RequestContext ctx, final SessionConfig sc) throws SfException {
    // Sends the session id in the X-SFDC-Session header and marks that header as sensitive.
    sc.setHeader("X-SFDC-Session", sessionId(ctx));
    sc.sensitiveHeaders().add("X-SFDC-Session");
  }
}
