package CyroLor;

/**
 * The advanced options that the Other connection property gives as name=value pairs, separated
 * by ';' or line breaks, such as Other="DeferBulkResults=true".
 */
final class FeatureFlags {
    private FeatureFlags() {
    }

    /**
     * DeferBulkResults=true holds the result files of a Bulk query back until all of its batches
     * but one have given theirs, so that the reading starts with most of the job done.
     */
    static boolean isDeferred(RequestContext context) {
        ServiceContext connection = context.getAttribute("connection");
        for (String option : connection == null ? new String[0] : SettingsUtil.split(connection.get("Other"), "\n")) {
            for (String pair : SettingsUtil.split(option, ";")) {
                String[] parts = SettingsUtil.split(pair, "=");
                if (parts.length == 2 && parts[0].trim().equalsIgnoreCase("DeferBulkResults")) {
                    return SettingsUtil.toBoolean(parts[1].trim(), false);
                }
            }
        }
        return false;
    }
}
