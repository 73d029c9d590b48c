// The stand-in's write calls of the SOAP API, done on its tables: create, update, upsert, delete, undelete and
// merge, with the errors of each row as SaveResult / DeleteResult errors and the AllOrNoneHeader honoured, and the
// replication calls getDeleted and getUpdated.
package standin;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers the SOAP write calls against the in-memory tables. Each create, update or upsert row is
 * checked into a Change, and apply then writes the rows that have no error, or none of them under
 * AllOrNone. delete, undelete and merge flip IsDeleted and keep deletedDates, which getDeleted and
 * getUpdated read back by date. answer and calls() are synchronized on the instance.
 */
final class DmlOperations {
    // Salesforce takes at most 200 records or ids in one call.
    private static final int MAX_RECORDS = 200;
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final Map<String, SObjectTable> tables;
    // When each record was deleted; a record that the data file marks deleted counts from its LastModifiedDate.
    private final Map<String, String> deletedDates = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);
    // Each write call as operation:rows, in order, so that tests can check how the driver batched its rows.
    private final List<String> calls = new ArrayList<>();

    /** What one row of a call does, or the error that it gets. */
    private static final class Change {
        SObjectTable table;
        Map<String, String> record;
        final Map<String, String> values = new LinkedHashMap<>();
        String id;
        boolean created;
        String code;
        String message;
        String fields = "";

        Change fail(String statusCode, String text, String field) {
            code = statusCode;
            message = text;
            fields = field == null ? "" : "<fields>" + field + "</fields>";
            return this;
        }
    }

    DmlOperations(Map<String, SObjectTable> tables) {
        this.tables = tables;
    }

    synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    synchronized String answer(String operation, Element request, Element header, String userId) throws SalesforceStandIn.SoapFault {
        calls.add(operation + ":" + (children(request, "sObjects").size() + children(request, "ids").size()));
        boolean allOrNone = header != null && "true".equals(text(header, "allOrNone"));
        switch (operation) {
            case "create":
            case "update":
            case "upsert":
                return save(operation, request, allOrNone, userId);
            case "delete":
            case "undelete":
                return delete(operation, request, allOrNone);
            case "merge":
                return merge(request);
            default:
                return replicated(operation, request);
        }
    }

    private String save(String operation, Element request, boolean allOrNone, String userId) throws SalesforceStandIn.SoapFault {
        List<Element> sObjects = children(request, "sObjects");
        limit(sObjects.size());
        String externalId = operation.equals("upsert") ? text(request, "externalIDFieldName").trim() : null;
        List<Change> changes = new ArrayList<>();
        for (Element sObject : sObjects) {
            Change change = new Change();
            String type = sObject.getAttributeNS(XSI, "type");
            change.table = table(type.substring(type.indexOf(':') + 1));
            for (Element value : children(sObject, null)) {
                if (value.getLocalName().equals("fieldsToNull")) {
                    change.values.put(field(change.table, value.getTextContent().trim()), null);
                } else if (!children(value, null).isEmpty()) {
                    // Salesforce lets create and upsert set a lookup through a nested related
                    // record named by an external id, but this stub refuses any nested element
                    // with a fault for the whole call.
                    throw SalesforceStandIn.fault("INVALID_FIELD", "The stand-in does not set fields through relationships: " + value.getLocalName());
                } else {
                    change.values.put(field(change.table, value.getLocalName()), value.getTextContent());
                }
            }
            changes.add(check(operation, change, externalId));
        }
        apply(changes, allOrNone, userId);
        StringBuilder xml = new StringBuilder("<" + operation + "Response>");
        for (Change change : changes) {
            xml.append("<result>").append(operation.equals("upsert") ? "<created>" + change.created + "</created>" : "");
            result(xml, change);
        }
        return xml.append("</").append(operation).append("Response>").toString();
    }

    // The row's record, key and errors: what is required, what may be written, and which record an update or upsert names.
    private Change check(String operation, Change change, String externalId) throws SalesforceStandIn.SoapFault {
        String id = change.values.remove("Id");
        if (operation.equals("upsert")) {
            String key = field(change.table, externalId);
            Element keyField = change.table.field(key);
            if (!key.equals("Id") && !"true".equals(SObjectTable.attribute(keyField, "externalId")) && !"true".equals(SObjectTable.attribute(keyField, "idLookup"))) {
                throw SalesforceStandIn.fault("INVALID_FIELD", "Field name provided, " + key + " is not an External ID or indexed field for " + change.table.name);
            }
            String value = key.equals("Id") ? id : change.values.get(key);
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> record : change.table.records) {
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase(record.get(key)) && !"true".equals(record.get("IsDeleted"))) {
                    found.add(record);
                }
            }
            if (found.size() > 1) {
                return change.fail("DUPLICATE_EXTERNAL_ID", "The external ID you specified, " + value + ", matches more than one record.", key);
            }
            if (found.isEmpty() && key.equals("Id") && value != null && !value.isEmpty()) {
                return change.fail("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", null);
            }
            change.created = found.isEmpty();
            change.record = found.isEmpty() ? null : found.get(0);
        } else if (operation.equals("update")) {
            if (id == null || id.isEmpty()) {
                return change.fail("MISSING_ARGUMENT", "Id not specified in an update call", null);
            }
            change.record = record(change, id);
            if (change.record == null) {
                return change;
            }
        } else {
            change.created = true;
            if (id != null) {
                return change.fail("INVALID_FIELD_FOR_INSERT_UPDATE", "cannot specify Id in an insert call", "Id");
            }
        }
        for (String name : change.values.keySet()) {
            Element field = change.table.field(name);
            if (!"true".equals(SObjectTable.attribute(field, change.created ? "createable" : "updateable"))) {
                return change.fail("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + name
                        + ". Please check the security settings of this field and verify that it is read/write for your profile or permission set.", name);
            }
        }
        List<String> missing = new ArrayList<>();
        for (Element field : change.table.fields()) {
            String name = field.getAttribute("name");
            boolean given = change.values.get(name) != null && !change.values.get(name).isEmpty();
            boolean kept = !change.created && !change.values.containsKey(name);
            if (!given && !kept && "false".equals(SObjectTable.attribute(field, "nillable")) && "true".equals(SObjectTable.attribute(field, "createable"))
                    && !field.getAttribute("type").equals("boolean")) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            return change.fail("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing, String.join("</fields><fields>", missing));
        }
        change.id = change.record == null ? null : change.record.get("Id");
        return change;
    }

    // With AllOrNone one refused row fails all of them and nothing changes; otherwise the rows without errors are written.
    private void apply(List<Change> changes, boolean allOrNone, String userId) {
        boolean refused = changes.stream().anyMatch(c -> c.code != null);
        for (Change change : changes) {
            if (allOrNone && refused && change.code == null) {
                change.fail("ALL_OR_NONE_OPERATION_ROLLED_BACK", "Record rolled back because not all records were valid and the request was using AllOrNone header", null);
            }
        }
        String now = now();
        for (Change change : changes) {
            if (change.code != null) {
                change.id = null;
                continue;
            }
            if (change.record == null) {
                change.record = new LinkedHashMap<>();
                for (Element field : change.table.fields()) {
                    change.record.put(field.getAttribute("name"), field.getAttribute("type").equals("boolean") ? "false" : null);
                }
                change.id = newId(change.table);
                change.record.put("Id", change.id);
                putIfField(change, "OwnerId", userId);
                putIfField(change, "CreatedDate", now);
                change.table.records.add(change.record);
            }
            change.record.putAll(change.values);
            // Only LastModifiedDate is stamped here, plus CreatedDate and OwnerId on insert;
            // Salesforce also sets SystemModstamp, CreatedById and LastModifiedById on each write.
            if (change.table.field("LastModifiedDate") != null) {
                change.record.put("LastModifiedDate", now);
            }
        }
    }

    private String delete(String operation, Element request, boolean allOrNone) throws SalesforceStandIn.SoapFault {
        List<Element> ids = children(request, "ids");
        limit(ids.size());
        boolean undelete = operation.equals("undelete");
        List<Change> changes = new ArrayList<>();
        for (Element idElement : ids) {
            Change change = new Change();
            change.id = idElement.getTextContent().trim();
            change.record = find(change.id);
            if (change.record == null) {
                change.fail(malformed(change.id) ? "MALFORMED_ID" : "INVALID_CROSS_REFERENCE_KEY", malformed(change.id) ? "malformed id " + change.id : "invalid cross reference id", null);
            } else if (undelete != "true".equals(change.record.get("IsDeleted"))) {
                change.fail(undelete ? "UNDELETE_FAILED" : "ENTITY_IS_DELETED", undelete ? "Entity is not in the recycle bin" : "entity is deleted", null);
            } else if (!undelete && "false".equals(tableOf(change.id).attribute("deletable"))) {
                change.fail("INSUFFICIENT_ACCESS_OR_READONLY", "insufficient access rights on object id", null);
            }
            changes.add(change);
        }
        boolean refused = changes.stream().anyMatch(c -> c.code != null);
        StringBuilder xml = new StringBuilder("<" + operation + "Response>");
        for (Change change : changes) {
            if (allOrNone && refused && change.code == null) {
                change.fail("ALL_OR_NONE_OPERATION_ROLLED_BACK", "Record rolled back because not all records were valid and the request was using AllOrNone header", null);
            } else if (change.code == null) {
                // Only the named record is marked deleted here, whereas Salesforce also deletes
                // the records that cascade from it, such as master-detail children.
                markDeleted(change.record, !undelete);
            }
            xml.append("<result>");
            result(xml, change);
        }
        return xml.append("</").append(operation).append("Response>").toString();
    }

    // The master record keeps its id; the others are deleted, and the records that referred to them refer to the master.
    private String merge(Element request) throws SalesforceStandIn.SoapFault {
        Element master = children(children(request, "request").get(0), "masterRecord").get(0);
        // Only the master's Id is read here; Salesforce also writes the other fields given in
        // masterRecord onto the master.
        String masterId = text(master, "Id").trim();
        Map<String, String> masterRecord = find(masterId);
        Change change = new Change();
        change.id = masterId;
        List<String> merged = new ArrayList<>();
        for (Element id : children(children(request, "request").get(0), "recordToMergeIds")) {
            merged.add(id.getTextContent().trim());
        }
        // Records of any table can be merged here, whereas Salesforce merges only certain objects,
        // such as leads, contacts and accounts.
        SObjectTable table = masterRecord == null ? null : tableOf(masterId);
        if (masterRecord == null || "true".equals(masterRecord.get("IsDeleted"))) {
            change.fail("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", null);
        }
        for (String id : merged) {
            Map<String, String> record = find(id);
            if (record == null || masterRecord == null || tableOf(id) != table || "true".equals(record.get("IsDeleted")) || id.equals(masterId)) {
                change.fail("INVALID_ID_FIELD", "invalid record id " + id, null);
            }
        }
        if (merged.isEmpty() || merged.size() > 2) {
            change.fail("INVALID_ARGUMENT_TYPE", "A merge takes one or two records to merge", null);
        }
        StringBuilder related = new StringBuilder();
        if (change.code == null) {
            for (String id : merged) {
                markDeleted(find(id), true);
                for (SObjectTable other : tables.values()) {
                    for (Element field : other.fields()) {
                        if (!field.getAttribute("type").equals("reference") || !List.of(SObjectTable.attribute(field, "referenceTo").split(",")).contains(table.name)) {
                            continue;
                        }
                        for (Map<String, String> record : other.records) {
                            if (id.equals(record.get(field.getAttribute("name")))) {
                                record.put(field.getAttribute("name"), masterId);
                                related.append("<updatedRelatedIds>").append(record.get("Id")).append("</updatedRelatedIds>");
                            }
                        }
                    }
                }
            }
        }
        StringBuilder xml = new StringBuilder("<mergeResponse><result>");
        if (change.code != null) {
            xml.append("<errors>").append(change.fields).append("<message>").append(change.message).append("</message><statusCode>").append(change.code).append("</statusCode></errors>");
        }
        xml.append("<id>").append(masterId).append("</id>");
        for (String id : change.code == null ? merged : List.<String>of()) {
            xml.append("<mergedRecordIds>").append(id).append("</mergedRecordIds>");
        }
        xml.append("<success>").append(change.code == null).append("</success>").append(related);
        return xml.append("</result></mergeResponse>").toString();
    }

    // getDeleted: the records deleted between startDate and endDate; getUpdated: those changed then and not deleted.
    private String replicated(String operation, Element request) throws SalesforceStandIn.SoapFault {
        SObjectTable table = table(text(request, "sObjectType"));
        Instant start = instant(text(request, "startDate"));
        Instant end = instant(text(request, "endDate"));
        if (!start.isBefore(end)) {
            throw SalesforceStandIn.fault("INVALID_REPLICATION_DATE", "startDate must chronologically precede endDate");
        }
        boolean deleted = operation.equals("getDeleted");
        StringBuilder xml = new StringBuilder("<" + operation + "Response><result>");
        for (Map<String, String> record : table.records) {
            String date = deleted ? deletedDates.getOrDefault(record.get("Id"), record.get("LastModifiedDate")) : record.get("LastModifiedDate");
            if (deleted != "true".equals(record.get("IsDeleted")) || date == null || instant(date).isBefore(start) || !instant(date).isBefore(end)) {
                continue;
            }
            xml.append(deleted ? "<deletedRecords><deletedDate>" + date + "</deletedDate><id>" + record.get("Id") + "</id></deletedRecords>"
                    : "<ids>" + record.get("Id") + "</ids>");
        }
        // earliestDateAvailable is one fixed date here, whereas Salesforce reports the earliest
        // date for which it still keeps deleted records of the type.
        xml.append(deleted ? "<earliestDateAvailable>2020-01-01T00:00:00.000Z</earliestDateAvailable>" : "");
        // latestDateCovered is always endDate cut to whole seconds here, whereas Salesforce may
        // report an earlier time, up to which its data is complete.
        return xml.append("<latestDateCovered>").append(end.truncatedTo(ChronoUnit.SECONDS)).append("</latestDateCovered></result></")
                .append(operation).append("Response>").toString();
    }

    private static void result(StringBuilder xml, Change change) {
        if (change.code != null) {
            xml.append("<errors>").append(change.fields).append("<message>").append(change.message.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</message><statusCode>").append(change.code).append("</statusCode></errors>");
        }
        xml.append(change.id == null ? "<id xsi:nil=\"true\"/>" : "<id>" + change.id + "</id>");
        xml.append("<success>").append(change.code == null).append("</success></result>");
    }

    private void markDeleted(Map<String, String> record, boolean deleted) {
        record.put("IsDeleted", String.valueOf(deleted));
        if (deleted) {
            deletedDates.put(record.get("Id"), now());
        } else {
            deletedDates.remove(record.get("Id"));
        }
    }

    // The record of an update's id, or null with the change's error.
    private Map<String, String> record(Change change, String id) {
        Map<String, String> record = find(id);
        if (record == null || tableOf(id) != change.table) {
            change.fail(malformed(id) ? "MALFORMED_ID" : "INVALID_CROSS_REFERENCE_KEY", malformed(id) ? "malformed id " + id : "invalid cross reference id", null);
            return null;
        }
        if ("true".equals(record.get("IsDeleted"))) {
            change.fail("ENTITY_IS_DELETED", "entity is deleted", null);
            return null;
        }
        return record;
    }

    private Map<String, String> find(String id) {
        SObjectTable table = tableOf(id);
        for (Map<String, String> record : table == null ? List.<Map<String, String>>of() : table.records) {
            if (id.equalsIgnoreCase(record.get("Id"))) {
                return record;
            }
        }
        return null;
    }

    // The table of an id, by its key prefix.
    private SObjectTable tableOf(String id) {
        for (SObjectTable table : tables.values()) {
            if (id.length() >= 3 && id.substring(0, 3).equals(table.attribute("keyPrefix"))) {
                return table;
            }
        }
        return null;
    }

    private static boolean malformed(String id) {
        return !id.matches("[A-Za-z0-9]{15}([A-Za-z0-9]{3})?");
    }

    private String newId(SObjectTable table) {
        // Ids here are the key prefix, a twelve-digit counter and a fixed AAA; for example,
        // counter value 1001 gives the prefix followed by 000000001001AAA. Salesforce's
        // 18-character ids instead end in three characters computed from the case of the first
        // fifteen.
        return table.attribute("keyPrefix") + String.format("%012d", nextId.incrementAndGet()) + "AAA";
    }

    private static void putIfField(Change change, String name, String value) {
        if (change.table.field(name) != null && change.record.get(name) == null) {
            change.record.put(name, value);
        }
    }

    private SObjectTable table(String name) throws SalesforceStandIn.SoapFault {
        SObjectTable table = tables.get(SObjectTable.key(name.trim()));
        if (table == null) {
            throw SalesforceStandIn.fault("INVALID_TYPE", "sObject type '" + name.trim() + "' is not supported.");
        }
        return table;
    }

    // The field's own name; an unknown field fails the whole call, as a SOAP fault.
    private static String field(SObjectTable table, String name) throws SalesforceStandIn.SoapFault {
        Element field = table.field(name);
        if (field == null) {
            throw SalesforceStandIn.fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + table.name + "'.");
        }
        return field.getAttribute("name");
    }

    private static void limit(int count) throws SalesforceStandIn.SoapFault {
        if (count > MAX_RECORDS) {
            throw SalesforceStandIn.fault("EXCEEDED_ID_LIMIT", "record limit reached. cannot submit more than " + MAX_RECORDS + " records into this call");
        }
    }

    private static Instant instant(String text) throws SalesforceStandIn.SoapFault {
        try {
            return OffsetDateTime.parse(text.trim()).toInstant();
        } catch (RuntimeException e) {
            throw SalesforceStandIn.fault("INVALID_REPLICATION_DATE", "'" + text + "' is not a valid value for the type xsd:dateTime");
        }
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    // The children with that local name, or all when it is null.
    private static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
