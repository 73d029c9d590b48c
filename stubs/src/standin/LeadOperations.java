// SOAP convertLead of the Salesforce stand-in: a Lead becomes an Account, a Contact and, unless asked not to, an
// Opportunity (or joins the Account and Contact it names), and is marked converted.
package standin;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts each leadConverts entry of a request on its own. convert checks the lead, then either
 * uses the named account and contact or inserts new ones, adds an opportunity unless told not to,
 * and stamps the lead as converted. A fault from any step becomes that entry's error result
 * instead of failing the whole call.
 */
final class LeadOperations {
    private LeadOperations() {
    }

    // One result per leadConverts element, in order; a lead that cannot be converted gets its errors.
    static String convertLead(Element request, Map<String, SObjectTable> tables, String userId) {
        StringBuilder xml = new StringBuilder("<convertLeadResponse>");
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !((Element) n).getLocalName().equals("leadConverts")) {
                continue;
            }
            Map<String, String> convert = new LinkedHashMap<>();
            // Only leadId, accountId, contactId, ownerId, convertedStatus, doNotCreateOpportunity
            // and opportunityName are used later; options such as overwriteLeadSource and
            // sendNotificationEmail have no effect here, unlike in Salesforce.
            for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling()) {
                if (f instanceof Element) {
                    convert.put(((Element) f).getLocalName(), f.getTextContent().trim());
                }
            }
            xml.append("<result>");
            try {
                Map<String, String> ids = convert(convert, tables, userId);
                for (String name : new String[] {"accountId", "contactId", "leadId", "opportunityId"}) {
                    xml.append(ids.get(name) == null ? "<" + name + " xsi:nil=\"true\"/>" : "<" + name + ">" + ids.get(name) + "</" + name + ">");
                }
                xml.append("<success>true</success>");
            } catch (SalesforceStandIn.SoapFault fault) {
                xml.append("<accountId xsi:nil=\"true\"/><contactId xsi:nil=\"true\"/>").append(ContentOperations.errors(fault));
                xml.append("<leadId>").append(convert.getOrDefault("leadId", "")).append("</leadId><opportunityId xsi:nil=\"true\"/><success>false</success>");
            }
            xml.append("</result>");
        }
        return xml.append("</convertLeadResponse>").toString();
    }

    // The ids of the converted lead and of the records it went to.
    private static Map<String, String> convert(Map<String, String> convert, Map<String, SObjectTable> tables, String userId) throws SalesforceStandIn.SoapFault {
        SObjectTable leads = tables.get("lead");
        Map<String, String> lead = convert.get("leadId") == null ? null : ContentOperations.find(leads, convert.get("leadId"));
        if (lead == null) {
            throw SalesforceStandIn.fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
        }
        if ("true".equals(lead.get("IsConverted"))) {
            throw SalesforceStandIn.fault("CANNOT_UPDATE_CONVERTED_LEAD", "cannot reference converted lead");
        }
        if (convert.getOrDefault("convertedStatus", "").isEmpty()) {
            throw SalesforceStandIn.fault("REQUIRED_FIELD_MISSING", "Required fields are missing: [ConvertedStatus]");
        }
        String owner = convert.getOrDefault("ownerId", "").isEmpty() ? userId : convert.get("ownerId");
        String accountId = existing(tables.get("account"), convert.get("accountId"));
        String contactId = existing(tables.get("contact"), convert.get("contactId"));
        if (accountId == null) {
            Map<String, String> account = new LinkedHashMap<>();
            account.put("Name", lead.get("Company"));
            account.put("AnnualRevenue", lead.get("AnnualRevenue"));
            account.put("OwnerId", owner);
            accountId = ContentOperations.insert(tables.get("account"), account, tables, userId);
        }
        if (contactId == null) {
            Map<String, String> contact = new LinkedHashMap<>();
            contact.put("AccountId", accountId);
            contact.put("FirstName", lead.get("FirstName"));
            contact.put("LastName", lead.get("LastName"));
            contact.put("Email", lead.get("Email"));
            contactId = ContentOperations.insert(tables.get("contact"), contact, tables, userId);
        }
        String opportunityId = null;
        if (!"true".equalsIgnoreCase(convert.get("doNotCreateOpportunity"))) {
            // Salesforce names it after the company and closes it at the end of the quarter, at the first stage.
            LocalDate today = LocalDate.now();
            LocalDate quarterEnd = today.with(IsoFields.DAY_OF_QUARTER, today.range(IsoFields.DAY_OF_QUARTER).getMaximum());
            Map<String, String> opportunity = new LinkedHashMap<>();
            opportunity.put("AccountId", accountId);
            opportunity.put("Name", convert.getOrDefault("opportunityName", "").isEmpty() ? lead.get("Company") : convert.get("opportunityName"));
            opportunity.put("StageName", "Prospecting");
            opportunity.put("CloseDate", quarterEnd.toString());
            opportunityId = ContentOperations.insert(tables.get("opportunity"), opportunity, tables, userId);
        }
        lead.put("IsConverted", "true");
        lead.put("Status", convert.get("convertedStatus"));
        lead.put("ConvertedAccountId", accountId);
        lead.put("ConvertedContactId", contactId);
        lead.put("ConvertedOpportunityId", opportunityId);
        lead.put("ConvertedDate", LocalDate.now().toString());
        Map<String, String> ids = new LinkedHashMap<>();
        ids.put("accountId", accountId);
        ids.put("contactId", contactId);
        ids.put("leadId", lead.get("Id"));
        ids.put("opportunityId", opportunityId);
        return ids;
    }

    // The id of a record that the request names, which must be there; null when it names none.
    private static String existing(SObjectTable table, String id) throws SalesforceStandIn.SoapFault {
        if (id == null || id.isEmpty()) {
            return null;
        }
        if (ContentOperations.find(table, id) == null) {
            throw SalesforceStandIn.fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
        }
        return id;
    }
}
