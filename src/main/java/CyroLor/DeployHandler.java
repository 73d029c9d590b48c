package CyroLor;

import java.util.Base64;

/**
 * Operation salesforceadoDeploy, behind the MetadataDeploy procedure: deploys the zip at FullPath
 * (a package.xml and the files of its components) with the DeployOptions that the other inputs
 * give, and waits for the job (checkDeployStatus). Its record is the DeployResult, with the id as
 * JobId, which MetadataDeployDetails takes.
 */
public class DeployHandler extends MetadataSoapAction {
    // The inputs of the procedure and the DeployOptions elements they set, in the WSDL's order.
    private static final String[][] OPTIONS = { {"AllowMissingFiles", "allowMissingFiles"}, {"AutoUpdatePackage", "autoUpdatePackage"},
            {"IgnoreWarnings", "ignoreWarnings"}, {"RollbackOnError", "rollbackOnError"}, {"RunAllTests", "runAllTests"},
            {"RunTests", "runTests"}, {"SinglePackage", "singlePackage"}, {"TestLevel", "testLevel"} };

    @Override
    public String getName() {
        return "salesforceadoDeploy";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        String path = required(c, "FullPath");
        StringBuilder options = new StringBuilder();
        // Elements are written in the OPTIONS order.
        for (String[] option : OPTIONS) {
            // RunTests names several test classes, each an element of its own.
            for (String value : SettingsUtil.isEmpty(c.param(option[0])) ? new String[0] : SettingsUtil.split(c.param(option[0]), ",")) {
                // Every option is split on commas, not only RunTests, and each part is trimmed and
                // escaped. RunTests "A, B" gives <runTests>A</runTests><runTests>B</runTests>. An
                // empty input writes no element.
                options.append('<').append(option[1]).append('>').append(SettingsUtil.escapeXml(value.trim())).append("</").append(option[1]).append('>');
            }
        }
        // The whole zip is read into memory, and base64 makes it about a third larger.
        String zip = Base64.getEncoder().encodeToString(readFile(path));
        // The job id is the id of the first record of the deploy response.
        String id = call(c, "deploy", "<ZipFile>" + zip + "</ZipFile><DeployOptions>" + options + "</DeployOptions>").get(0).get("id");
        RecordMap result = await(c, "checkDeployStatus", id, "<includeDetails>false</includeDetails>");
        // JobId is the id returned by deploy, not a field of the awaited result.
        c.addOutput("JobId", id);
        SettingsUtil.copyParams(result, c.records(), false);
        c.markDone();
    }
}
