package CyroLor;

/**
 * One file of an upload: what identifies it to the user (its path or title), the record it is
 * to be linked to, and, once created, its id, the ContentDocument it made and its errors.
 */
class UploadedFile extends LinkResult {
    /**
     * Identity and link target are fixed at construction; only the document id changes later.
     */
    private final String fileIdentifier;
    private final String linkedEntityId;
    /**
     * Null until setContentDocumentId is called.
     */
    private String contentDocumentId;

    UploadedFile(ContentObjectType type, String fileIdentifier, String linkedEntityId) {
        super(type);
        this.fileIdentifier = fileIdentifier;
        this.linkedEntityId = linkedEntityId;
    }

    String getFileIdentifier() {
        return fileIdentifier;
    }

    String getLinkedEntityId() {
        return linkedEntityId;
    }

    String getContentDocumentId() {
        return contentDocumentId;
    }

    void setContentDocumentId(String contentDocumentId) {
        this.contentDocumentId = contentDocumentId;
    }
}
