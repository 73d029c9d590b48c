package CyroLor;

import org.w3c.dom.Element;

/**
 * Operation salesforceadoDeployDetails, behind the MetadataDeployDetails procedure: the details of
 * the deploy JobId (checkDeployStatus with includeDetails), one record per component that
 * succeeded (ComponentSuccesses_*) or failed (ComponentFailures_*), each with the counts of the
 * Apex tests that ran.
 */
public class DeployDetailsHandler extends MetadataSoapAction {
    @Override
    public String getName() {
        return "salesforceadoDeployDetails";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        String id = required(c, "JobId");
        // The JobId is escaped because it is placed inside the XML of the call.
        call(c, "checkDeployStatus", "<asyncProcessId>" + SettingsUtil.escapeXml(id) + "</asyncProcessId><includeDetails>true</includeDetails>");
        // child gives null at any missing step, so a response without details leaves details null
        // instead of throwing.
        Element details = child(child(child(child(HttpCall.root(response), "Body"), "checkDeployStatusResponse"), "result"), "details");
        Element tests = child(details, "runTestResult");
        // Without details, no record is given.
        for (Element component : details == null ? java.util.List.<Element>of() : HttpCall.children(details)) {
            String kind = component.getLocalName();
            if (kind.equals("componentSuccesses") || kind.equals("componentFailures")) {
                for (Element value : HttpCall.children(component)) {
                    // Outputs are named after the element: a componentFailures child fileName
                    // becomes ComponentFailures_fileName.
                    c.addOutput(Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "_" + value.getLocalName(), value.getTextContent());
                }
                // The counts come from the one runTestResult of the deploy, so every component
                // record repeats the same numbers. Each count is null when absent.
                for (String count : new String[] {"NumTestsRun", "NumFailures", "TotalTime"}) {
                    // The output name with a lower-case first letter is the element name:
                    // NumTestsRun reads numTestsRun.
                    Element number = child(tests, Character.toLowerCase(count.charAt(0)) + count.substring(1));
                    c.addOutput(count, number == null ? null : number.getTextContent());
                }
                // Each component ends a record of its own.
                c.markDone();
            }
        }
    }

    // The first child of that local name; null when there is none, or no parent.
    private static Element child(Element parent, String name) {
        for (Element child : parent == null ? java.util.List.<Element>of() : HttpCall.children(parent)) {
            if (child.getLocalName().equals(name)) {
                return child;
            }
        }
        return null;
    }
}
