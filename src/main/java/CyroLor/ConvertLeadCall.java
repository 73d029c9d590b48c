/*
 * Converts leads through a SOAP convertLead call and publishes the result fields as outputs.
 * execute reads the ConvertLeads records and builds one leadConverts element per record. It sends
 * them with the session header and call options, then passes the buffered response to an HttpCall
 * that has this object as its listener. onResponse copies the returned ids, success flag and
 * errors into the context outputs and marks the request done.
 */
package CyroLor;

public class ConvertLeadCall implements SoapResponseListener, SoapCall {
	@SuppressWarnings("UnusedAssignment")
	@Override
	public void execute(RequestContext context) throws SfException {
		ServiceContext serviceContext = (ServiceContext) context.getAttribute("connection");

		RecordMap[] leads = RecordReader.readRecords(context, serviceContext, "ConvertLeads");

		SoapCall2 soapCall = new SoapCall2(context);
		soapCall.setBufferResponse(true);
		soapCall.setTargetNamespace(SalesforceSoapAction.namespaceForRequest(context));
		soapCall.setOperationName("convertLead");
		soapCall.setHeaderXml(SalesforceSoapAction.sessionHeaderXml(context));
		SalesforceSoapAction.appendCallOptions(context, soapCall);

		StringBuilder xml = new StringBuilder();
		for (RecordMap lead : leads) {
			appendLeadConvert(context, xml, lead);
		}

		// An empty buffer means there were no records, since each record either adds at least the
		// leadConverts tags or throws; the error names LeadId.
		if (xml.length() == 0) {
			throw ErrorFactory.missingValue(context, "LeadId");
		} else {
			soapCall.addRawElement(xml.toString());
			soapCall.send();
			String result = soapCall.getResponse();

			HttpCall handler = new HttpCall(context);
			handler.setContentType("text/xml; charset=utf-8");
			handler.setListener(this);
			// The path points the handler at the result element of convertLeadResponse inside the
			// SOAP body.
			handler.process(result, null, "/soapenv:Envelope/soapenv:Body/convertLeadResponse/result", false);
		}
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void onResponse(RequestContext context) throws SfException {
		context.addOutput("AccountId", getOptionalField(context.records(), "accountId"));
		context.addOutput("ContactId", getOptionalField(context.records(), "contactId"));
		context.addOutput("OpportunityId", getOptionalField(context.records(), "opportunityId"));
		context.addOutput("LeadId", getOptionalField(context.records(), "leadId"));
		// success is converted with false as the fallback value before being written back as text.
		context.addOutput("Success", SettingsUtil.booleanToString(SettingsUtil.toBoolean(context.records().get("success"), false)));
		context.addOutput("Errors", context.records().get("errors_message"));
		context.markDone();
	}

	private String getOptionalField(RecordMap recordMap, String fieldName) throws SfException {
		// A field is reported as null when its companion fieldName.nil flag is true; for example,
		// accountId is null when accountId.nil is true, whatever accountId holds.
		return SettingsUtil.toBoolean(recordMap.get(fieldName + ".nil"), false) ?
				null : recordMap.get(fieldName);
	}

	private void appendLeadConvert(RequestContext context, StringBuilder sb, RecordMap lead) throws SfException {

		// Elements are appended in a fixed order. convertedStatus and leadId are required and
		// throw missingValue when empty, the three boolean flags default to FALSE, and the
		// optional ids and opportunity name are left out when empty.
		sb.append("<leadConverts>");

		sb.append("<convertedStatus>");
		String convertedStatus = lead.get("convertedstatus");
		if (SettingsUtil.isEmpty(convertedStatus)) {
			// A throw here leaves a partial element in the builder, but it also ends execute
			// before anything is sent.
			throw ErrorFactory.missingValue(context, "convertedstatus");
		} else {
			sb.append(escapeXml(convertedStatus));
		}
		sb.append("</convertedStatus>");

		sb.append("<doNotCreateOpportunity>");
		sb.append(escapeXml(SettingsUtil.defaultIfEmpty(lead.get("donotcreateopportunity"), "FALSE")));
		sb.append("</doNotCreateOpportunity>");

		sb.append("<overwriteLeadSource>");
		sb.append(escapeXml(SettingsUtil.defaultIfEmpty(lead.get("overwriteleadsource"), "FALSE")));
		sb.append("</overwriteLeadSource>");

		String opportunityName = lead.get("opportunityname");
		if (!SettingsUtil.isEmpty(opportunityName)) {
			sb.append("<opportunityName>");
			sb.append(escapeXml(opportunityName));
			sb.append("</opportunityName>");
		}

		sb.append("<leadId>");
		String leadId = lead.get("leadid");
		if (SettingsUtil.isEmpty(leadId)) {
			throw ErrorFactory.missingValue(context, "leadid");
		} else {
			sb.append(escapeXml(leadId));
		}
		sb.append("</leadId>");

		String ownerId = lead.get("ownerid");
		if (!SettingsUtil.isEmpty(ownerId)) {
			sb.append("<ownerId>");
			sb.append(escapeXml(ownerId));
			sb.append("</ownerId>");
		}

		String accountId = lead.get("accountid");
		if (!SettingsUtil.isEmpty(accountId)) {
			sb.append("<accountId>");
			sb.append(escapeXml(accountId));
			sb.append("</accountId>");
		}

		String contactId = lead.get("contactid");
		if (!SettingsUtil.isEmpty(contactId)) {
			sb.append("<contactId>");
			sb.append(escapeXml(contactId));
			sb.append("</contactId>");
		}

		sb.append("<sendNotificationEmail>");
		sb.append(escapeXml(SettingsUtil.defaultIfEmpty(lead.get("sendNotificationEmail"), "FALSE")));
		sb.append("</sendNotificationEmail>");

		sb.append("</leadConverts>");
	}

	// Escapes the characters that have a meaning in XML text.
	private static String escapeXml(String value) {
		// Null input yields null rather than an empty string.
		if (value == null) {
			return null;
		}
		// The builder starts at the input length and grows when entities make the result longer.
		// For example, "a&b" becomes "a&amp;b", seven characters.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '&':
					escaped.append("&amp;");
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&apos;");
					break;
				default:
					escaped.append(ch);
			}
		}
		return escaped.toString();
	}
}
