package CyroLor;

/**
 * Operation salesforceadoTestConnection, behind the Sys_Connect script: logs in, unless the
 * connection has a session already, and gives one record, Connected=true. A refused login fails
 * with the server's message.
 */
public class TestConnectionHandler implements SoapCall {
    @Override
    public String getName() {
        return "salesforceadoTestConnection";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        ((ServiceContext) c.getAttribute("connection")).openSession();
        c.addOutput("Connected", "true");
        c.markDone();
    }
}
