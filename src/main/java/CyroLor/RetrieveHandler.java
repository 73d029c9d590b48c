package CyroLor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.w3c.dom.Element;

/**
 * Operation salesforceadoRetrieve, behind the MetadataRetrieve procedure: retrieves the packages of
 * PackageNames, or the SpecificFiles, or else the components that the package.xml at
 * ManifestLocation lists (all custom objects without one), waits for the job
 * (checkRetrieveStatus) and saves its zip as {job id}.zip in the DownloadLocation folder, by
 * default the current one.
 */
public class RetrieveHandler extends MetadataSoapAction {
    @Override
    public String getName() {
        return "salesforceadoRetrieve";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        String version = ((ServiceContext) c.getAttribute("connection")).get("apiversion");
        // The version is escaped because it goes straight into the request XML.
        StringBuilder retrieve = new StringBuilder("<retrieveRequest><apiVersion>" + SettingsUtil.escapeXml(version) + "</apiVersion>");
        list(retrieve, "packageNames", c.param("PackageNames"));
        if (!SettingsUtil.isEmpty(c.param("SinglePackage"))) {
            retrieve.append("<singlePackage>").append(SettingsUtil.escapeXml(c.param("SinglePackage"))).append("</singlePackage>");
        }
        list(retrieve, "specificFiles", c.param("SpecificFiles"));
        // unpackaged is sent whenever PackageNames is empty, with or without SpecificFiles; no
        // ManifestLocation means every custom object.
        if (SettingsUtil.isEmpty(c.param("PackageNames"))) {
            retrieve.append("<unpackaged>").append(manifest(c.param("ManifestLocation"), version)).append("</unpackaged>");
        }
        // The job id is that of the first record the call gives; it also names the saved file.
        String id = call(c, "retrieve", retrieve.append("</retrieveRequest>").toString()).get(0).get("id");
        RecordMap result = await(c, "checkRetrieveStatus", id, "<includeZip>true</includeZip>");
        String folder = SettingsUtil.isEmpty(c.param("DownloadLocation")) ? "." : c.param("DownloadLocation");
        // The MIME decoder accepts base64 broken into lines. With no zipFile the file is written
        // empty.
        byte[] zip = Base64.getMimeDecoder().decode(result.get("zipFile") == null ? "" : result.get("zipFile"));
        c.addOutput("Success", result.get("success"));
        c.addOutput("FullPath", writeFile(new File(folder, id + ".zip"), zip));
        c.markDone();
    }

    // A comma-separated input as one element per value.
    private static void list(StringBuilder xml, String element, String values) {
        // Empty input adds no element; each value is trimmed and escaped.
        for (String value : SettingsUtil.isEmpty(values) ? new String[0] : SettingsUtil.split(values, ",")) {
            xml.append('<').append(element).append('>').append(SettingsUtil.escapeXml(value.trim())).append("</").append(element).append('>');
        }
    }

    // The types and version of a package.xml, or every custom object.
    private static String manifest(String location, String version) throws SfException {
        if (SettingsUtil.isEmpty(location)) {
            return "<types><members>*</members><name>CustomObject</name></types><version>" + SettingsUtil.escapeXml(version) + "</version>";
        }
        StringBuilder xml = new StringBuilder();
        // The connection's version applies unless the file has a version element; the last one
        // found wins.
        String manifestVersion = version;
        for (Element element : HttpCall.children(HttpCall.root(new String(readFile(location), StandardCharsets.UTF_8)))) {
            if (element.getLocalName().equals("types")) {
                xml.append("<types>");
                // Each child of types (members, name) is copied under its own local name, with its
                // text trimmed and escaped. Other top-level elements are ignored.
                for (Element part : HttpCall.children(element)) {
                    xml.append('<').append(part.getLocalName()).append('>').append(SettingsUtil.escapeXml(part.getTextContent().trim())).append("</").append(part.getLocalName()).append('>');
                }
                xml.append("</types>");
            } else if (element.getLocalName().equals("version")) {
                manifestVersion = element.getTextContent().trim();
            }
        }
        return xml.append("<version>").append(SettingsUtil.escapeXml(manifestVersion)).append("</version>").toString();
    }
}
