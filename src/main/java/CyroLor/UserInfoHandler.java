package CyroLor;

/**
 * Operation salesforceadoGetUserInfo, behind GetUserInformation: SOAP getUserInfo, one record of
 * the user and the organization, with the ServerURL, SessionID and Sandbox of the session. With
 * BasicInfoOnly=true only those and OrganizationId and OrganizationName.
 */
final class UserInfoHandler extends SalesforceSoapAction implements SoapCall {
    @Override
    public String getName() {
        return "salesforceadoGetUserInfo";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        request = c;
        ((ServiceContext) c.getAttribute("connection")).openSession();
        SoapCall2 call = new SoapCall2(c);
        // The response is kept whole so that getResponse can hand it to the reader below.
        call.setBufferResponse(true);
        call.setTargetNamespace(namespaceForRequest(c));
        call.setOperationName("getUserInfo");
        call.setHeaderXml(sessionHeaderXml(c));
        appendCallOptions(c, call);
        call.send();
        HttpCall reader = new HttpCall(c);
        reader.setListener(this);
        // Only the result element is read, and its record reaches onResponse through this
        // listener.
        reader.process(call.getResponse(), null, "/soapenv:Envelope/soapenv:Body/getUserInfoResponse/result", false);
    }

    // The result's names are the outputs' (userId is UserID...), case aside.
    @Override
    public void onResponse(RequestContext c) throws SfException {
        RecordMap info = HttpCall.take(c);
        // A missing value counts as false.
        boolean basicOnly = SettingsUtil.toBoolean(c.param("BasicInfoOnly"), false);
        for (String name : info.names()) {
            // With BasicInfoOnly only the organization's id and name pass; the session outputs
            // below are always added.
            if (!basicOnly || name.equalsIgnoreCase("organizationId") || name.equalsIgnoreCase("organizationName")) {
                c.addOutput(name, info.get(name));
            }
        }
        ServiceContext connection = c.getAttribute("connection");
        c.addOutput("ServerURL", connection.get("_serverurl"));
        c.addOutput("SessionID", connection.get("_sessionid"));
        c.addOutput("Sandbox", connection.get("_sandbox"));
        c.markDone();
    }
}
