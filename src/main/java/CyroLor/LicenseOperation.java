package CyroLor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Operation coreInstallLicense, behind SYS_ACTIVATELICENSE (ProductKey) and
 * SYS_INSTALLTRIALLICENSE (Name, Email): asks the licence server for a licence to keep at
 * FileLocation. The licence check stays in force: nothing here makes a key, passes the check or
 * writes a licence, so the procedure always ends refused, with the server's reason. The code names
 * no licence server; the system property financialforce.licenseServer gives its URL, and without
 * one the request is refused here.
 */
final class LicenseOperation implements SoapCall {
    static final String SERVER_PROPERTY = "financialforce.licenseServer";

    @Override
    public String getName() {
        return "coreInstallLicense";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        String server = SettingsUtil.getSetting(SERVER_PROPERTY, null);
        // Without a server URL the call is refused before any request is sent.
        if (SettingsUtil.isEmpty(server)) {
            throw refused(Messages.format("no licence server is set (system property {0}).", SERVER_PROPERTY));
        }
        // An empty ProductKey means the trial form, which sends Name and Email in its place.
        boolean trial = SettingsUtil.isEmpty(context.param("ProductKey"));
        StringBuilder form = new StringBuilder();
        for (String name : trial ? new String[] {"Name", "Email"} : new String[] {"ProductKey"}) {
            // Each value is form-encoded in UTF-8, e.g. "a b&c" becomes a+b%26c.
            form.append(form.length() == 0 ? "" : "&").append(name).append('=').append(URLEncoder.encode(context.param(name), StandardCharsets.UTF_8));
        }
        HttpRequest request = new HttpRequest(context.getSettings(), ConfigParser.getConfig(context));
        // Trailing slashes are trimmed so that exactly one slash comes before the path: "x//"
        // becomes "x/trial".
        request.setUrl(server.replaceAll("/+$", "") + (trial ? "/trial" : "/activate"));
        request.setContentType("application/x-www-form-urlencoded");
        request.setBody(form.toString());
        try {
            request.send("POST");
        } catch (SfException e) {
            // A failed request ends as a refusal carrying the request's message, with SQLSTATE
            // HY000.
            throw refused(e.getMessage());
        }
        // Even a successful send ends refused, and the response body is not read.
        throw refused("the licence server gave no licence.");
    }

    private static SfException refused(String reason) {
        return new SfException("The licence was not installed: " + reason, "HY000", 0);
    }
}
