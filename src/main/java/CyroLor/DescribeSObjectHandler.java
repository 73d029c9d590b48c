/*
 * Runs a Salesforce describeSObject SOAP call for the objectname parameter and turns the buffered
 * response into outputs on the request context. execute parses the same response text twice. The
 * first pass uses a repeat path over childRelationships to collect the object-level flags and
 * comma-terminated lists of child relationship details into this instance's fields. The second
 * pass goes over the fields elements with this object as listener, and onResponse relies on the
 * values stored by the first pass, so both passes must run in this order on one instance.
 */
package CyroLor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Issues a Salesforce describeSObject call and parses the response to get the
 * object, child relationship and field metadata.
 */
public class DescribeSObjectHandler extends SalesforceSoapAction implements SoapResponseListener, SoapCall
{
    /* String builders to store the child relationship details */
    private StringBuilder childTables = new StringBuilder();
    /**
     * Each list gets one entry per parsed record followed by a comma, so three relationships give
     * "A,B,C," with a trailing comma.
     */
    private StringBuilder childTableRelatedFields = new StringBuilder();
    private StringBuilder relationshipNames = new StringBuilder();
    private StringBuilder cascadeDeletes =new StringBuilder();
    private StringBuilder deprecatedAndHiddens = new StringBuilder();
    /**
     * Optional filter taken from the fieldname parameter; when it is empty, every field is
     * reported.
     */
    private String fieldName = "";
    /**
     * Starts as the requested name and is replaced by the name in the response once a record is
     * parsed.
     */
    private String objectName="";
    private String idEnabled = "";
    private String urlDetail = "";
    private String objectUpdateable = "";
    private String objectCreateable = "";
    private String objectDeletable = "";

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void execute(RequestContext c) throws SfException
    {
        request = c;
        
        final SoapCall2 call = new SoapCall2(c);
        objectName=c.param("objectname");
        fieldName=c.param("fieldname");
        // A missing objectname fails before any call is sent; the error names TableName when
        // pushtablenameas is set, and objectname otherwise.
        if (SettingsUtil.isEmpty(objectName))
        {
            if(!SettingsUtil.isEmpty((c.param("pushtablenameas"))))
                throw ErrorFactory.missingValue(c, "TableName");
            else
                throw ErrorFactory.format("The '{0}' input attribute must be specified." ,"objectname");
        }

        // The response is buffered because it is read back whole and parsed twice.
        call.setBufferResponse(true);
        call.setDefaultEndpoint(getEndpoint(c));
        call.setOperationName("describeSObject");
        call.setTargetNamespace(namespaceForRequest(c));
        call.addField("sObjectType",objectName);
        // Add the configured session header
        call.setHeaderXml(sessionHeaderXml(c));
        // Add the call options
        appendCallOptions(c, call);
        // call the API
        call.send();

        // Get the response
        String sDescribeResponse = call.getResponse();
        // Keep the last response details
        responseCode = call.getResponseCode();
        responseHeaders = call.getResponseHeaders();

        // create parser
        HttpCall schemaParser = new HttpCall(c);
        // set content type
        schemaParser.setContentType("text/xml; charset=utf-8");
        
       // Maps response paths to record keys; object-level and per-relationship values share one
       // map, and the repeat path below makes each childRelationships element its own record.
       Hashtable schema_fields = new Hashtable();
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/name","objectName");
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/idEnabled","idEnabled"); 
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/urlDetail","urlDetail"); 
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/updateable","objectUpdateable");
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/createable","objectCreateable"); 
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/deletable","objectDeletable"); 
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/childSObject","childSObject");
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/field","field");
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/relationshipName","relationshipName");
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/cascadeDelete","cascadeDelete");
       schema_fields.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/deprecatedAndHidden","deprecatedAndHidden");
       ArrayList exclude_paths = new ArrayList();
       exclude_paths.add("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result");
       schemaParser.setRepeatPath("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships");
       schemaParser.configure(schema_fields, exclude_paths, false);
       schemaParser.parse(sDescribeResponse);
       ArrayList records = schemaParser.getRecords();
       // Object-level values come from the first record only; with no records they keep their
       // previous values and the lists stay empty.
       if (records.size() > 0)
       {
           RecordMap rec= (RecordMap)records.get(0);
           idEnabled=  rec.get("idEnabled");
           urlDetail =  rec.get("urlDetail");
           objectUpdateable=  rec.get("objectUpdateable");
           objectCreateable=  rec.get("objectCreateable");
           objectDeletable=  rec.get("objectDeletable");
           objectName=  rec.get("objectName");
           // A single record with no childSObject means the object has no child relationships, so
           // the lists stay empty. Otherwise every record, the first included, adds one entry and
           // a comma to each list, with an empty entry where a value is missing.
           if(!(records.size() ==1 && SettingsUtil.isEmpty((((RecordMap)records.get(0)).get("childSObject")))))
           {
        	   for (RecordMap rec1:(ArrayList<RecordMap>)records)
            { childTables.append(SettingsUtil.defaultIfNull(rec1.get("childSObject"),""));
            childTables.append(",");
            childTableRelatedFields.append(SettingsUtil.defaultIfNull(rec1.get("field"),""));
            childTableRelatedFields.append(",");
            relationshipNames.append(SettingsUtil.defaultIfNull(rec1.get("relationshipName"),""));
            relationshipNames.append(",");
            cascadeDeletes.append(SettingsUtil.defaultIfNull(rec1.get("cascadeDelete"),""));
            cascadeDeletes.append(",");
            deprecatedAndHiddens.append(SettingsUtil.defaultIfNull(rec1.get("deprecatedAndHidden"),""));
            deprecatedAndHiddens.append(",");
            }
            }
       }
        
        // Now get the fields metadata (we need to parse the whole response)
        HttpCall describeParser = new HttpCall(c);
        describeParser.setListener(this);
        describeParser.setNamespaceAware(false);
        // Parses the full response again for the fields elements, with namespaces ignored and this
        // object set as listener.
        describeParser.process(sDescribeResponse, (Hashtable) null, "/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/fields", true);
    }

    @Override
    public void onRecords(ArrayList<RecordMap> output) throws SfException
    {
        // NOP intentional
    }

    /**
     * Reports only the field whose name matches fieldName, or every field when fieldName is empty.
     * The relationship lists go out with the Id field and are then cleared, so a later Id match on
     * the same instance outputs empty lists. The object-level values are added for each matching
     * field before markDone.
     */
    @Override
    public void onResponse(RequestContext c) throws SfException
    {
    	//get fields excluding the fields that are not needed
        if (SettingsUtil.isEmpty(fieldName) || SettingsUtil.areEqual(fieldName, c.records().get("name")))
        {
        	//add relationship metadata details for ID field only 
        	if (SettingsUtil.areEqual(c.records().get("name"),"Id"))
        	{
        		//append the details of relationship fields (storing variables to context)
        		c.addOutput("relationshipnames", relationshipNames.toString());
        		c.addOutput("childtableRelatedFields",childTableRelatedFields.toString());
                c.addOutput("childtables",childTables.toString());
                c.addOutput("cascadeDeletes",cascadeDeletes.toString());
                c.addOutput("deprecatedAndHiddens",deprecatedAndHiddens.toString());
                relationshipNames.setLength(0);
                childTableRelatedFields.setLength(0);
                childTables.setLength(0);
                cascadeDeletes.setLength(0);
                deprecatedAndHiddens.setLength(0);
        	}
        	c.addOutput("tablename",objectName);
        	c.addOutput("objectname",objectName);
        	c.addOutput("idEnabled",idEnabled);
        	c.addOutput("urlDetail",urlDetail);
        	c.addOutput("objectUpdateable",objectUpdateable);
        	c.addOutput("objectCreateable",objectCreateable);
        	c.addOutput("objectDeletable",objectDeletable);
        	c.markDone();
        }
    }
}
