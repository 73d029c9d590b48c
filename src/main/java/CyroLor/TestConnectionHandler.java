package CyroLor;

/**
 * Operation salesforceadoTestConnection, behind the Sys_Connect script: logs in, unless the
 * connection has a session already, has the server check the session, and gives one record,
 * Connected=true. A refused login or session fails with the server's message.
 */
public class TestConnectionHandler implements SoapCall {
    @Override
    public String getName() {
        return "salesforceadoTestConnection";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        // One call that the server checks the session of (getUserInfo), so that a refused token fails.
        new UserInfoHandler().execute(new RequestContext(new RequestOptions(c.getAttribute("connection"), new RecordMap())));
        // Reached only when the session check returned. A refused login or session throws before
        // any output.
        c.addOutput("Connected", "true");
        c.markDone();
    }
}
