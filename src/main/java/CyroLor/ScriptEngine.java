package CyroLor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs and describes the schema scripts of FinancialForceSchemas: the .RSD script of each table or
 * view and the .RSB script of each stored procedure.
 */
public final class ScriptEngine {
    private ScriptEngine() {
    }

    /**
     * Runs a script, such as "SYS_DATA.RSD" or "ConvertLead.rsb" (any case; without an extension a
     * table or view comes before a procedure of the same name). Only the method block of the
     * given method (GET, POST, MERGE, DELETE, GETDELETED) runs. Returns the pushed records in
     * order.
     */
    public static List<RecordMap> run(String scriptName, String method, RecordMap inputs, ServiceContext connection) throws SfException {
        // Operations are looked up in OperationRegistry; the package-level overloads take another
        // lookup.
        return run(scriptName, method, inputs, connection, OperationRegistry::find);
    }

    // The context gives the inputs and the objects that the operations share, such as the query.
    public static List<RecordMap> run(String scriptName, String method, RequestContext context) throws SfException {
        // This overload runs on the given context itself, so the pushed records and shared
        // attributes are the caller's.
        return new ScriptRun(context, method, OperationRegistry::find).run(script(scriptName));
    }

    static List<RecordMap> run(String scriptName, String method, RecordMap inputs, ServiceContext connection,
            java.util.function.Function<String, SoapCall> lookup) throws SfException {
        return run(script(scriptName), method, inputs, connection, lookup);
    }

    static List<RecordMap> run(Element script, String method, RecordMap inputs, ServiceContext connection,
            java.util.function.Function<String, SoapCall> lookup) throws SfException {
        RequestContext context = new RequestContext(new RequestOptions(connection, inputs));
        return new ScriptRun(context, method, lookup).run(script);
    }

    public static ScriptInfo info(String scriptName) throws SfException {
        return new ScriptInfo(script(scriptName));
    }

    /**
     * The names of the tables and views, as their scripts write them. Hidden and internal ones
     * are among them: info(name).isHidden() and isInternal() tell them.
     */
    public static String[] tableNames() throws SfException {
        return names(".RSD");
    }

    public static String[] procedureNames() throws SfException {
        return names(".RSB");
    }

    // A view or system table that its own script answers; Sys_Data is the script of the org's objects.
    static boolean hasTable(String name) throws SfException {
        // The name comes without an extension, and only the .RSD script counts.
        return !name.equalsIgnoreCase("Sys_Data") && FinancialForceSchemas.getDefault().hasSchema(name + ".RSD");
    }

    // The schemas keep upper-case keys; the title gives the case, once its spaces are dropped.
    private static String[] names(String extension) throws SfException {
        List<String> names = new ArrayList<String>();
        for (String key : FinancialForceSchemas.getDefault().getSchemaNames()) {
            if (key.endsWith(extension)) {
                String base = key.substring(0, key.length() - extension.length());
                // Each script is parsed again here, once per script listed.
                String title = info(key).getTitle();
                String joined = title == null ? null : title.replace(" ", "");
                // For example, CONVERTLEAD.RSB titled "Convert Lead" lists as ConvertLead. A title
                // that differs in more than spaces leaves the upper-case key.
                names.add(base.equalsIgnoreCase(joined) ? joined : base);
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names.toArray(new String[0]);
    }

    private static Element script(String scriptName) throws SfException {
        FinancialForceSchemas schemas = FinancialForceSchemas.getDefault();
        // The keys are upper case, so any case of the name finds its script.
        String key = scriptName.toUpperCase();
        if (!key.endsWith(".RSD") && !key.endsWith(".RSB")) {
            // Without an extension, .RSD wins when both exist. When neither exists, the .RSB key
            // is tried and fails below.
            key = schemas.hasSchema(key + ".RSD") ? key + ".RSD" : key + ".RSB";
        }
        String text = schemas.getSchema(key);
        if (text == null) {
            throw new SfException("script", "Unknown script " + scriptName + ".");
        }
        return Element.parse(text, key);
    }
}
