package CyroLor;

/**
 * The version of the Bulk API that batches are written for.
 */
enum ApiVersion {
    /**
     * One value for each Bulk API version that a batch can target.
     */
    BULK_API_V1,
    BULK_API_V2
}
