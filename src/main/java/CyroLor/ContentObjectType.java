package CyroLor;

/**
 * The objects that the file procedures create, by their Salesforce names.
 */
enum ContentObjectType {
    CONTENT_VERSION("ContentVersion"),
    CONTENT_DOCUMENT_LINK("ContentDocumentLink"),
    ATTACHMENT("Attachment"),
    DOCUMENT("Document");

    /**
     * The name sent in requests, which differs from the constant's own name.
     */
    final String objectName;

    ContentObjectType(String objectName) {
        this.objectName = objectName;
    }
}
