package CyroLor;

/**
 * The connection values that a request needs: its session, and the Bulk API URLs of its server.
 */
final class ParamHelper {
    private final RequestContext context;

    private ParamHelper(RequestContext context) {
        this.context = context;
    }

    static ParamHelper forConfig(RequestContext context) {
        return new ParamHelper(context);
    }

    // Puts the session id and server URL in record, unless it has them; the first need logs in.
    static void fillInto(RequestContext context, RecordMap record) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        // A session id already in the record is kept, and then no login happens here.
        if (SettingsUtil.isEmpty(record.get("sessionid"))) {
            record.put("sessionid", connection.openSession());
        }
        if (SettingsUtil.isEmpty(record.get("serverurl"))) {
            record.put("serverurl", connection.get("_serverurl"));
        }
    }

    // A URL of the Bulk API: https://host/services/async/{version}/job
    JobUrl builder() throws SfException {
        return onServer("/services/async/{0}/job");
    }

    // A URL of Bulk 2.0: https://host/services/data/v{version}/jobs
    JobUrl dataBuilder() throws SfException {
        return onServer("/services/data/v{0}/jobs");
    }

    // The path, with the API version for {0}, on the server of the connection's session; the first need logs in.
    private JobUrl onServer(String path) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        // Opens the session first so that _serverurl is set before it is read.
        connection.openSession();
        java.net.URI server = java.net.URI.create(connection.get("_serverurl"));
        return new JobUrl(server.getScheme() + "://" + server.getRawAuthority() + Messages.format(path, connection.get("apiversion")));
    }

    static final class JobUrl {
        private final StringBuilder url;

        JobUrl(String base) {
            url = new StringBuilder(base);
        }

        // The job, then its batch and so on: job/{jobId}/batch/...
        JobUrl withIds(String[] ids) {
            // Ids are appended in order and not escaped. A second call appends to the same URL.
            for (String id : ids) {
                url.append('/').append(id);
            }
            return this;
        }

        // Escaped when it goes into XML.
        String toXml(boolean escaped) {
            return escaped ? SettingsUtil.escapeXml(url.toString()) : url.toString();
        }
    }
}
