/*
 * Builds and sends one SOAP request and takes in its response through SoapCallback. Callers first
 * set the operation, target namespace, namespaces, header and body parts, then call send or
 * invoke. invoke loads the session, builds the envelope at that moment and posts it with
 * HttpSender, which calls back into this object. Body bytes go either to the parser or to
 * responseBuffer, and text goes to any listener. The first error recorded by a callback is kept in
 * serviceError and is thrown when the sender's exception has no message. reset clears the request
 * parts so the object can be reused.
 */
package CyroLor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SoapCall2 implements InputSource, SoapCallback {

  /**
   * Every call path reads this context, and invoke throws at once if it is null.
   */
  private final RequestContext context;
  private byte[] responseBytes = null;
  /**
   * onResponsePart appends here; setListener swaps in a fresh Vector whenever a listener is given.
   */
  private Vector responseParts = new Vector();
  /**
   * headerXml only produces a SOAP header when non-empty, and it is combined there with sessionId.
   * A non-empty rawBody replaces the whole operation element in the body.
   */
  private String headerXml = null, sessionId = null, rawBody = null, targetNamespace = null;
  private String endpointName = null, defaultEndpoint = null, metadataEndpoint = null;
  private String operationName = null;
  /**
   * rawElements holds strings written verbatim. Each entry in the other three Vectors is a
   * one-entry Hashtable that maps an element name to its value, or for wrappers to its attribute
   * text.
   */
  private Vector rawElements = new Vector();
  private Vector listElements = new Vector();
  private Vector fieldElements = new Vector();
  private Vector wrapperElements = new Vector();
  /**
   * Maps a namespace prefix to its URI; the empty key stands for the default namespace.
   */
  private Hashtable namespaces = new Hashtable();
  /**
   * Sent as headers on the next invoke and then cleared, so each entry applies to one request
   * only.
   */
  private final Hashtable pendingHeaders = new Hashtable();
  
  private ResponseListener listener;
  /**
   * Holds the first error reported by onError or raised while parsing; once set, later body data
   * is ignored.
   */
  private SfException serviceError = null;

  private ResponseParser parser = null;
  
  private boolean compressed = false;
  /**
   * When true, body bytes are collected in responseBuffer for getResponse instead of going to the
   * parser.
   */
  private boolean bufferResponse = false;
  
  private ResponseBuffer responseBuffer = new ResponseBuffer();
  
  public SoapCall2(RequestContext context) {
    this(context, false);
  }
  
  /**
   * isMobile skips the session and endpoint lookup. Any failure in that lookup is swallowed, which
   * leaves the endpoints empty.
   */
  public SoapCall2(RequestContext context, boolean isMobile) {
    this.context = context;
    // reset sets defaultEndpoint to empty, so it has to run before the endpoints below are
    // assigned.
    reset();
    
    try {
      if (!isMobile) {
        sessionId = SalesforceSoapAction.sessionId(context);
        EndpointInfo ci = ConnectionInfoProvider.forContext(context);
        defaultEndpoint = ci.endpoint().text(false);
        metadataEndpoint = ci.metadata().text(false);
      }
    } catch(Exception ex) {
    }
  }

  /**
   * Clears the operation, namespace, header, endpoint name, default endpoint, listener and all
   * element lists, and creates a new parser. rawBody, sessionId, metadataEndpoint, pendingHeaders,
   * compressed and bufferResponse are kept.
   */
  public void reset() {
    setEndpointName("");
    setHeaderXml("");
    setOperationName("");
    setTargetNamespace("");
    listElements = new Vector();
    fieldElements = new Vector();
    rawElements = new Vector();
    wrapperElements = new Vector();
    listener = null;
    setDefaultEndpoint("");
    namespaces = new Hashtable();

    parser = SalesforceSoapAction.newReader(this, context);
  }

  /**
   * Writes, in order: the XML declaration, the envelope start tag with its namespace declarations,
   * an optional header, and the body with either rawBody or the operation element.
   */
  private String buildEnvelope() {
    StringBuilder payload = new StringBuilder();
    payload.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    
    // Only the merge operation gets the extra xsi namespace declaration on the envelope.
    if (operationName.equals("merge"))
      payload.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
    else
      payload.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"");
    
    // Hashtable enumeration order is unspecified, so the order of the namespace attributes can
    // differ from the order in which they were added.
    Enumeration e = namespaces.keys();
    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      payload.append(" xmlns");
      // An empty key gives a plain xmlns="uri". A key such as ns1 with uri urn:x gives
      // xmlns:ns1="urn:x".
      if (!PlatformUtils.isEmpty(key)) {
      	payload.append(":");
      	payload.append(key);
      }
      payload.append("=\"");
      payload.append((String)namespaces.get(key));
      payload.append("\"");
    }
    payload.append(">");
    
    if (!PlatformUtils.isEmpty(headerXml)) {
      payload.append("<SOAP-ENV:Header>");
      payload.append(PlatformUtils.buildHeader(headerXml, sessionId));
      payload.append("</SOAP-ENV:Header>");
    }
    
    payload.append("<SOAP-ENV:Body>");
    // A non-empty raw body replaces everything below, including the fields, wrappers, list
    // elements and raw elements.
    if (!PlatformUtils.isEmpty(getRawBody()))
      payload.append(getRawBody());
    else {
      // The target namespace becomes the default namespace of the operation element.
      payload.append("<");
      payload.append(operationName);
      payload.append(" xmlns=\"");
      payload.append(targetNamespace);
      payload.append("\">");

      // Body fields come first, outside any wrapper. The add methods store null as "", so a null
      // or empty value drops the element completely.
      e = fieldElements.elements();
      while(e.hasMoreElements()) {
        Hashtable field = (Hashtable)e.nextElement();
        Enumeration nameEnum = field.keys();
        // Only the first key is read, because each entry was created holding a single name.
        String name = (String)nameEnum.nextElement();
        String value = (String)field.get(name);
        if (value != null && !value.equals("")) {
          payload.append("<");
          payload.append(name);
          payload.append(">");
          payload.append(PlatformUtils.escapeXml(value));
          payload.append("</");
          payload.append(name);
          payload.append(">");
        }
      }
      
      // Wrappers are opened here, around the list and raw elements, and closed after them in the
      // reverse order. Their attribute text is written unescaped.
      e = wrapperElements.elements();
      while(e.hasMoreElements()) {
        Hashtable field = (Hashtable)e.nextElement();
        Enumeration nameEnum = field.keys();
        String name = (String)nameEnum.nextElement();
        String value = (String)field.get(name);
        payload.append("<");
        payload.append(name);
        // An empty attribute gives a bare start tag. addWrapper("items", "type=\"x\"") writes
        // <items type="x">.
        if (!PlatformUtils.isEmpty(value)) {
        	payload.append(" ");
        	payload.append(value);
        }
        payload.append(">");
      }      

      // Fields added with addField are written here, inside the wrappers, and are skipped when
      // empty, just like body fields.
      e = listElements.elements();
      while(e.hasMoreElements()) {
        Hashtable field = (Hashtable)e.nextElement();
        Enumeration nameEnum = field.keys();
        String name = (String)nameEnum.nextElement();
        String value = (String)field.get(name);
        if (value != null && !value.equals("")) {
          payload.append("<");
          payload.append(name);
          payload.append(">");
          payload.append(PlatformUtils.escapeXml(value));
          payload.append("</");
          payload.append(name);
          payload.append(">");
        }
      }

      // Raw elements are appended as given, after the list elements and still inside the wrappers.
      e = rawElements.elements();
      while(e.hasMoreElements()) {
        payload.append((String)e.nextElement());
      }

      // Walking backwards closes the wrappers in the reverse of their opening order, so wrappers a
      // then b give <a><b>…</b></a>.
      for (int i = wrapperElements.size() - 1; i >= 0; i--) {
        Hashtable field = (Hashtable)wrapperElements.elementAt(i);
        Enumeration nameEnum = field.keys();
        String name = (String)nameEnum.nextElement();
        payload.append("</");
        payload.append(name);
        payload.append(">");
      }      
      payload.append("</");
      payload.append(operationName);
      payload.append(">");
    }
    
    payload.append("</SOAP-ENV:Body>");
    payload.append("</SOAP-ENV:Envelope>");
    
    return payload.toString();
  }
  
  /**
   * A non-null listener also gets a fresh responseParts and responseBuffer. It then receives text
   * through onText, and complete is called when invoke finishes.
   */
  public void setListener(ResponseListener listener) {
    this.listener = listener;
    if (listener != null) {
      responseParts = new Vector();
      responseBuffer = new ResponseBuffer();
    }
  }
  
  /**
   * Sends with throwOnFailure set to true, using the context's settings as the connection.
   */
  public void send() throws SfException {
  	sendRequest(true);
  }

  public void sendRequest(boolean throwOnFailure) throws SfException {
  	invoke(throwOnFailure, context.getSettings());
  }
  
  public void invoke(boolean throwOnFailure, RecordMap connection) throws SfException {
    if (context == null)
      throw ErrorFactory.create("Internal RSSBus error: ctx is null in call to ExecSoapService");

    // Runs before the request is built so that sessionId and the connection's sessionid value are
    // current.
    loadSession(context);      
    
    HttpRequest request = new HttpRequest(connection, ConfigParser.getConfig(context));
    request.setContentType("text/xml; charset=utf-8");
    
    ServiceContext sc = (ServiceContext)context.getAttribute("connection");
    // The Auth header is added only for OAuth connections that have a non-empty session id.
    if (SalesforceSoapAction.usesOAuth(sc) && !PlatformUtils.isEmpty(sessionId))
      request.addHeader("Auth: " + sessionId);
    
    // Add any additional pending headers
    Enumeration e = pendingHeaders.keys();
    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      request.setHeader(key, (String)pendingHeaders.get(key));
    }
    // Cleared after copying, so headers queued for this request are not sent again.
    pendingHeaders.clear();
    
    SalesforceSoapAction.configureSession(request, compressed);
    
    request.setUrl(getEndpoint());
    request.setMimeType("text/xml; charset=utf-8");
    // For example, targetNamespace urn:x with operation query gives the SOAPAction value
    // urn:x/query.
    request.setHeader("SOAPAction", targetNamespace + "/" + operationName);
    request.setLogger((MessageLogger)context.getAttribute("logger"));
    
    HttpSender sender = new HttpSender(request, throwOnFailure);
    // This object receives the HTTP callbacks, which fill responseCode, responseHeaders,
    // serviceError and the parsed or buffered body.
    sender.setListener(this);

    try {
      // The envelope is built here, so every part added before invoke is included.
      sender.writeBody(buildEnvelope());
      sender.execute();
    }
    catch(SfException ex) {
      if (ExceptionUtil.isSfException(ex))
        throw ex;
      
      String msg = PlatformUtils.getMessage(ex);
      // With no message, the error recorded from the callbacks is preferred over the sender's
      // exception.
      if (PlatformUtils.isEmpty(msg)) {
        if (serviceError == null)
          throw ex;
        
        throw serviceError;
      }
      
      // With OAuth, the error is rethrown unless InitiateOAuth is OFF, in which case it is
      // rethrown with code 196612. Without OAuth, the context reconnects and the error is still
      // thrown; the call is not retried here.
      if (msg.contains("INVALID_SESSION_ID")) {
        if (SalesforceSoapAction.usesOAuth(sc)) {
          if (!PlatformUtils.equalsIgnoreCase(sc.get("InitiateOAuth"), "OFF"))
        	throw ExceptionUtil.withMessage(ex, "[INVALID_SESSION_ID] Invalid or expired session, please try reconnecting. If the problem persists, it may be due to the following: A) You have exceeded your session limits for this user. B) It may be related to MFA being required for your account. C) 'Lock sessions to the IP they are generated from' is enabled in Salesforce Security Controls and your IP is changing between requests.");
          throw ExceptionUtil.withMessageAndCode(ex, "[INVALID_SESSION_ID] Invalid or expired session, please try reconnecting. If the problem persists, it may be due to the following: A) You have exceeded your session limits for this user. B) It may be related to MFA being required for your account. C) 'Lock sessions to the IP they are generated from' is enabled in Salesforce Security Controls and your IP is changing between requests.", 196612);
        }
        context.reconnect(new ReconnectRequest(true), connection);
        throw ExceptionUtil.withSessionHint(ex, "[INVALID_SESSION_ID] Invalid or expired session, please try reconnecting. If the problem persists, it may be due to the following: A) You have exceeded your session limits for this user. B) It may be related to MFA being required for your account. C) 'Lock sessions to the IP they are generated from' is enabled in Salesforce Security Controls and your IP is changing between requests.");
      }
      else if (msg.contains("API_CURRENTLY_DISABLED")) {
        throw ExceptionUtil.withMessage(ex, (msg + " | Check with your Salesforce administrator to get access to Salesforce\u2019s API. "));
      }
      else if (msg.contains("Login is restricted through MyDomain url only")) {
        throw ExceptionUtil.withMessage(ex, msg + " To connect you need to set the LoginURL connection property to your organization's login URL.");
      }
      else if (msg.contains("INVALID_LOGIN")) {
        throw ExceptionUtil.invalidLogin(ex);
      }
      else
        throw ExceptionUtil.wrap(ex);
    }
    finally {      
      // Once the send has been attempted, the listener is completed whether the call succeeded or
      // failed, its exceptions are ignored, and the sender is closed.
      try {
        if (listener != null)
          listener.complete();          
      } catch(Exception ignore) {
      }
      
      sender.close();
    }
  }
  
  /**
   * The metadata endpoint is used only when it is set and targetNamespace matches "metadata";
   * every other case uses the default endpoint.
   */
  private String getEndpoint() {
    if (!PlatformUtils.isEmpty(metadataEndpoint)) { 
      if (PlatformUtils.matchesIgnoreCase(targetNamespace, "metadata", true))
        return metadataEndpoint;
    }
    return defaultEndpoint;
  }

  /**
   * Puts the settings into session mode, which requires them to be a MutableRecordMap. With OAuth
   * and a non-empty oauthaccesstoken, that token becomes the session. Otherwise a non-empty
   * _sessionid is used, and if neither applies sessionId is left unchanged.
   */
  private void loadSession(RequestContext context) throws SfException {
    ServiceContext sc = (ServiceContext)context.getAttribute("connection");
    RecordMap connection = context.getSettings();
    ((MutableRecordMap)connection).setSessionMode(true);
    
    if (SalesforceSoapAction.usesOAuth(sc) && copySessionValue(connection, sc, "oauthaccesstoken", "sessionid"))
      sessionId = sc.get("oauthaccesstoken");
    else if (copySessionValue(connection, sc, "_sessionid", "sessionid"))
      sessionId = sc.get("_sessionid");
  }

  /**
   * Copies a non-empty value into the connection under destName and returns true; an empty value
   * changes nothing and returns false.
   */
  private boolean copySessionValue(RecordMap connection, ConnectionSettings2 sc, String sourceName, String destName) throws SfException {
    String token = sc.get(sourceName);
    if (!PlatformUtils.isEmpty(token)) {
      connection.put(destName, token);
      return true;
    }
    
    return false;
  }
  
  /**
   * Despite its name, this adds to the list elements, which are written inside the wrappers after
   * the body fields.
   */
  public void addField(String name, String value) {
    Hashtable hashtable = new Hashtable();
    hashtable.put(name, value == null ? "" : value);
    listElements.add(hashtable);
  }

  public void addBodyField(String name, String value) {
    Hashtable hashtable = new Hashtable();
    hashtable.put(name, value == null ? "" : value);
    fieldElements.add(hashtable);
  }

  public void addRawElement(String value) {
    rawElements.add(value);
  }
  
  /**
   * The wrapper's attribute text is written as given in the start tag, and a null value becomes
   * "".
   */
  public void addWrapper(String name, String attr) {
    Hashtable hashtable = new Hashtable();
    hashtable.put(name, attr == null ? "" : attr);
    wrapperElements.add(hashtable);
  }
  
  /**
   * A null or empty name sets the default namespace, and a repeated name replaces the earlier URI.
   */
  public void addNamespace(String name, String uri) {
    if (!PlatformUtils.isEmpty(name))
      namespaces.put(name, uri);
    else
      namespaces.put("", uri);
  }
  
  public void setDefaultNamespace(String uri) {
    namespaces.put("", uri);
  }
  
  public void setBufferResponse(boolean value) {
    bufferResponse = value;
  }
  
  /**
   * Holds text only when bufferResponse was on while the body arrived.
   */
  public String getResponse() throws SfException {
    return responseBuffer.toText();
  }

	public String getHeaderXml() {
		return headerXml;
	}
	
	public void setHeaderXml(String newXml) {
		headerXml = newXml;
	}
	
	public String getRawBody() {
	  return rawBody;
	}
	
	public void setRawBody(String body) {
	  rawBody = body;
	}

  public void setOperationName(String name) {
    operationName = name;
  }

  public void setTargetNamespace(String uri) {
    this.targetNamespace = uri;
  }
    
  public void setEndpointName(String name) {
    this.endpointName = name;
  }

  public void setDefaultEndpoint(String endpoint) {
    this.defaultEndpoint = endpoint;
  }
  
  public void setSessionId(String value) {
    sessionId = value;
  }

  public void setCompressed(boolean value) {
    compressed = value;
  }

  public Vector getResponseParts() {
    return responseParts;
  }

  public byte[] getResponseBytes() {
    return responseBytes;
  }
  
  /**
   * Code 0 is ignored, and only the first non-zero error is kept.
   */
  @Override
  public void onError(int code, String message) {
    if (code == 0)
      return;
    
    if (serviceError == null)
      serviceError = ErrorFactory.create(message);
  }

  /**
   * Only the bytes are stored; the endpoint, operation, namespace and completion flag are not
   * used.
   */
  @Override
  public void onResponseBytes(byte[] bytes, String endpoint, String operation, String targetNamespace, boolean[] isComplete) {
    this.responseBytes = bytes;
  }
  
  @Override
  public void addResponsePart(String value) {
    responseParts.add(value);
  }
  
  @Override
  public void onConnected(int code, String description) {}
  @Override
  public void onConnectionStatus(String event, int code, String description) {}
  @Override
  public void onTransferStart(int direction) {}
  @Override
  public void onDisconnected(int code, String description) {}
  /**
   * Headers build up over repeated calls, and a repeated name keeps the latest value.
   */
  @Override
  public void onHeader(String name, String value) { responseHeaders.put(name, value); }
  @Override
  public void onRedirect(String location, boolean[] accept) {}
  @Override
  public void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {}
  @Override
  public void onTransferEnd(int direction) {}
  @Override
  public void onStatusLine(String version, int code, String description) { responseCode = code; }
  
  /**
   * Text is forwarded only while a listener is set; otherwise it is dropped.
   */
  @Override
  public void onText(char[] chars, int offset, int length) throws Exception {
    if (listener != null)
      listener.write(chars, offset, length);
  }
  
  @Override
  public void onData(int type, byte[] bytes, int pos, int len) {
    // Only data of type 1 is handled, and only until an error is recorded. A failure while parsing
    // or buffering is stored so that invoke can throw it later.
    if ((type == 1) && (serviceError == null)) {
      try {
        if (bufferResponse)
          responseBuffer.write(bytes, pos, len);
        else
          parser.parse(bytes, pos, len);
      }
      catch(Exception ex) {
        serviceError = ExceptionUtil.wrap(ex);
      }
    }
  }

  // The status and headers of the last response, which DescribeSObjectHandler keeps.
  private int responseCode;
  private final Hashtable responseHeaders = new Hashtable();

  public int getResponseCode() {
    return responseCode;
  }

  public Hashtable getResponseHeaders() {
    return responseHeaders;
  }
}
