/*
 * Acts as the JDBC Driver entry point: it decides which connection URLs it owns, turns a URL plus
 * Properties into a FinancialForceConnection, and describes its connection properties to tools.
 * acceptsURL gates connect, which strips a URL prefix, normalizes caller keys, layers definition
 * defaults and additional names, and then overlays parsed config text before building settings and
 * running the connection's initializer. getPropertyInfo either lists a definition table through
 * buildPropertyInfo or walks a fixed list of PropertyEntry records, in which matching config
 * entries replace caller values. The static runtimeKey and productPrefixes are shared by every
 * instance and read on each call.
 */
package CyroLor;

import cdata.jdbc.financialforce.FinancialForceConnection;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Declares no instance fields; both fields below are static, so every driver object sees the same
 * runtime key and prefix list. The two URL prefixes used throughout are the short one (jdbc, then
 * one name segment) and the long one, which has an extra segment between jdbc and the name.
 */
public class FinancialForceDriver extends BaseDriver implements Driver {
    /**
     * Fallback for the rtk setting. connect copies it into the settings only when it is non-null
     * and neither the caller nor the config supplied a non-empty rtk. Because it is public, static
     * and non-final, a value assigned here affects every later connect on any instance.
     * getPropertyInfo never reads it.
     */
    public static String runtimeKey;

    /**
     * Holds the same array object as ProductRegistry.productNames, not a copy. acceptsURL, connect
     * and getPropertyInfo all loop from index 1, so element 0 never forms a prefix. URLs are
     * lowercased before they are compared and these names are not, so a name containing upper-case
     * letters can never match.
     */
    private static final String[] productPrefixes = ProductRegistry.productNames;

    /**
     * Has no body beyond the implicit superclass constructor call, but it declares SQLException,
     * so code that creates the driver directly or reflectively must handle that checked exception.
     */
    public FinancialForceDriver() throws SQLException {
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // Read on every call, not cached. Only a case-insensitive "true" turns the option on,
        // because Boolean.parseBoolean returns false for any other text, including the "false"
        // fallback used when the setting is absent. When it is on, the bare short prefix is
        // rejected, but the long prefix and both registry-name forms are still accepted.
        boolean cdataPrefixOnly = Boolean.parseBoolean(SettingsUtil.getSetting("cdata.jdbc.useCDataPrefixOnly", "false"));

        // A null or empty URL returns false instead of throwing, so callers that probe drivers
        // with arbitrary URLs get a plain refusal.
        if (url != null && !url.isEmpty()) {
            // The URL is lowercased once here so that every startsWith test below is
            // case-insensitive on the URL side. The prefixes and registry names it is compared
            // against must therefore already be lowercase.
            String lowerUrl = url.toLowerCase();

            if (lowerUrl.startsWith("jdbc:cdata:financialforce:") || (!cdataPrefixOnly && lowerUrl.startsWith("jdbc:financialforce:"))) {
                return true;
            }

            // Tries each registry name n from index 1 as n, a colon, then the long prefix, and as
            // n, a colon, then the short prefix. For example, with n = "x" the URL must begin with
            // "x:jdbc:". The first match returns true and later names are not tried.
            for (int i = 1; i < productPrefixes.length; i++) {
                // Unlike the bare short prefix above, the short prefix after a registry name is
                // accepted even when the long-prefix-only setting is on.
                if (lowerUrl.startsWith(productPrefixes[i] + ":" + "jdbc:cdata:financialforce:") || lowerUrl.startsWith(productPrefixes[i] + ":" + "jdbc:financialforce:")) {
                    return true;
                }
            }
        }

        // Reached for null or empty input and for any URL that matches none of the shapes. connect
        // turns this false into a null return, so foreign URLs never reach the parsing code.
        return false;
    }

    /**
     * Builds a fresh list on each call, so callers may keep or change it. connect uses it twice:
     * first to widen the set of accepted option names, then to copy any of these keys that the
     * caller supplied into the settings, with no default. Entries are written in canonical form,
     * which is lower case with no spaces or underscores.
     */
    private static ArrayList<String> getAdditionalPropertyNames() {
        ArrayList<String> additional = new ArrayList<String>();
        additional.add("accesstoken");
        additional.add("aggregatecompoundfields");
        additional.add("aggregatecompoundfieldsformat");
        additional.add("allownormalizebitasbool");
        additional.add("allowreadonlycolumnsinupdate");
        additional.add("alwaysconvertcurrency");
        additional.add("alwaysnullable");
        additional.add("appendzerosuffixtodecimal");
        additional.add("batchsize");
        additional.add("booleanasbit");
        additional.add("booleancolumnsize");
        additional.add("bulkapicontenttype");
        additional.add("bulkpagesize");
        additional.add("cachecommandtimeout");
        additional.add("cachedbhaspoolingenabled");
        additional.add("cacheoptions");
        additional.add("cacheschema");
        additional.add("cachestatusconnection");
        additional.add("cachestatusprovider");
        additional.add("cachetransactionsize");
        additional.add("calloptionsclient");
        additional.add("charset");
        additional.add("checkpromptmode");
        additional.add("chunksize");
        additional.add("class");
        additional.add("clientculture");
        additional.add("connecttimeout");
        additional.add("contentbidiformatstr");
        additional.add("convertdatetimetogmt");
        additional.add("culture");
        additional.add("currencyfieldsasdouble");
        additional.add("customizeddefaultcatalogname");
        additional.add("customizeddefaultschemaname");
        // When SettingsUtil.isNameMatch matches this key with CustomizedLog, putProperty copies
        // the raw object only if the caller supplied it, with no toString conversion and no
        // default.
        additional.add("customizedlog");
        additional.add("database");
        additional.add("datestringformat");
        additional.add("datetimestringformat");
        additional.add("dbampbooleansasstrings");
        additional.add("dbampnumbersasdecimals");
        additional.add("dbtable");
        additional.add("decimalroundingmode");
        additional.add("defaultbinarysize");
        additional.add("defaultcolumnsize");
        additional.add("defaultdecimalprecision");
        additional.add("defaultdecimalscale");
        additional.add("defaultlongvarcharcolumnsize");
        additional.add("defaulttimestampscale");
        additional.add("disableisdbgenerated");
        additional.add("disabletelemetry");
        additional.add("driver");
        // connect also writes this key itself as "true" for the config URL form, after caller and
        // config values are applied, so in that case any caller value for it is replaced.
        additional.add("driverconfigonly");
        additional.add("emptydatevalue");
        additional.add("emptyvaluebehavior");
        additional.add("enabledscripttypes");
        additional.add("enableexecspschemaonlyquery");
        additional.add("enableloosecriteriaevaluation");
        additional.add("enablemultipesyncs");
        additional.add("enableorderapi");
        additional.add("enablepkchunking");
        additional.add("enablepowerbicriteriamodifier");
        additional.add("encalgo");
        additional.add("enciv");
        additional.add("enckey");
        additional.add("enckeylen");
        additional.add("excludeembeddedschemas");
        additional.add("executestoredprocforschema");
        additional.add("exposenonqueryable");
        additional.add("fetchsize");
        additional.add("getlabelonly");
        additional.add("hideconnectionstringinlog");
        additional.add("hidecustomerdatainexceptions");
        additional.add("hideproperties");
        additional.add("httpversion");
        additional.add("identifierquotestring");
        additional.add("ignoretypeerrors");
        additional.add("ignoretypes");
        additional.add("includebinaryfieldvalues");
        additional.add("includespresultcolumns");
        additional.add("includesynonyms");
        additional.add("invariantdecimalstring");
        additional.add("jar");
        additional.add("javatruststorepassword");
        additional.add("javatruststorepath");
        additional.add("javatruststoreprovider");
        additional.add("javatruststoretype");
        additional.add("jdbcdriverclassname");
        additional.add("jdbcurl");
        additional.add("logprefix");
        additional.add("maxbinarysize");
        additional.add("maxformulaprecision");
        additional.add("maxkeycolumnsize");
        additional.add("maxprecision");
        additional.add("maxthreads");
        additional.add("metadatabidiformatstr");
        additional.add("metadataoverride");
        additional.add("metadatasources");
        additional.add("minimumdatetime");
        additional.add("oauthencryptkey");
        additional.add("oauthgranttype");
        additional.add("oauthrefreshcontext");
        additional.add("odadriverclass");
        additional.add("odajndiname");
        additional.add("odapassword");
        additional.add("odapropertyconfigid");
        additional.add("odaurl");
        additional.add("odauser");
        additional.add("oemkey");
        additional.add("pagesize");
        additional.add("phantomtables");
        additional.add("platformsslvalidatormode");
        additional.add("pli");
        additional.add("precisionoverride");
        additional.add("preferreddateformats");
        additional.add("preferredtimeformats");
        additional.add("preloaddatalocation");
        additional.add("prompt");
        additional.add("providerpermissions");
        additional.add("pwd");
        additional.add("query");
        additional.add("querycache");
        additional.add("queryenginemode");
        additional.add("refreshmetadataonschemadiscovery");
        additional.add("remarksreporting");
        additional.add("replaceinvaliddateswithnull");
        additional.add("replaceinvalidvalueswithnull");
        additional.add("replicateignoredeletederrors");
        additional.add("replicateinterval");
        additional.add("replicatestartdate");
        additional.add("reportbinarytype");
        additional.add("reportmetadataexceptions");
        additional.add("returncatalog");
        additional.add("returnschema");
        additional.add("returnviewsastables");
        additional.add("scaleoverride");
        additional.add("schemacacheduration");
        additional.add("selectmethod");
        // Keeps its dot because canonicalization removes only spaces and underscores. A caller key
        // "Serialization.Format" therefore becomes exactly this entry, and a key
        // "serialization_format" does not.
        additional.add("serialization.format");
        additional.add("setbigstringtryclob");
        additional.add("sortcolumnsnatural");
        additional.add("sqldbmsname");
        additional.add("sslcert");
        additional.add("ssotokenurl");
        additional.add("stripcustomsuffix");
        additional.add("supportaccesslinkedmode");
        additional.add("supportenhancedsql");
        additional.add("supportnativedatatype");
        additional.add("supportscatalogsintabledefinitions");
        additional.add("supportsschemasintabledefinitions");
        additional.add("temporarydirectory");
        additional.add("testpooledconnection");
        additional.add("throwskeynotfound");
        additional.add("timestringformat");
        additional.add("tokenstorecontext");
        additional.add("transactionasbatch");
        additional.add("uid");
        additional.add("url");
        additional.add("usecacheinaccesslinkedmode");
        additional.add("usecolumnlabelascolumnname");
        additional.add("useinternalsecurityapi");
        additional.add("useplatformsslvalidator");
        additional.add("useragent");
        additional.add("userid");
        additional.add("username");
        additional.add("userviewsschemaname");
        additional.add("validatestoredprocedureparameters");
        additional.add("webservertimeout");
        // The returned list is iterated in insertion order by connect. Duplicates would only cause
        // repeated puts of the same key, which leave the last value in place.
        return additional;
    }

    @Override
    public Connection connect(String url, Properties properties) throws SQLException {
        // Returning null rather than throwing for an unaccepted URL follows the JDBC Driver
        // contract, which lets DriverManager try other registered drivers. The acceptsURL call
        // also applies the long-prefix-only setting.
        if (!acceptsURL(url)) {
            return null;
        }

        // Holds the option names known to this driver in canonical form. The set is rebuilt on
        // every connect, and its only use is the addKnownProperty calls below, which receive it
        // along with each canonical caller or config key while validation is on.
        HashSet<String> optionSet = new HashSet<String>();
        // Entries are lowercase with no spaces or underscores, so a caller key such as "All_Or
        // None" canonicalizes to "allornone" and equals this entry.
        optionSet.add("allornone");
        optionSet.add("apiversion");
        optionSet.add("archivemode");
        optionSet.add("authscheme");
        optionSet.add("autocache");
        optionSet.add("browsableschemas");
        optionSet.add("bulkapiconcurrencymode");
        optionSet.add("bulkapiversion");
        optionSet.add("bulkpollinginterval");
        optionSet.add("bulkquerytimeout");
        optionSet.add("bulkuploadlimit");
        optionSet.add("cacheconnection");
        optionSet.add("cachedriver");
        optionSet.add("cachelocation");
        optionSet.add("cachemetadata");
        optionSet.add("cachetolerance");
        optionSet.add("callbackurl");
        optionSet.add("connectionlifetime");
        optionSet.add("connectonopen");
        optionSet.add("continueonalterexception");
        optionSet.add("credentialslocation");
        optionSet.add("exposeconceptualentities");
        optionSet.add("filterscope");
        optionSet.add("firewallpassword");
        optionSet.add("firewallport");
        optionSet.add("firewallserver");
        optionSet.add("firewalltype");
        optionSet.add("firewalluser");
        optionSet.add("includeitemurl");
        optionSet.add("includemetadatadescription");
        optionSet.add("includereports");
        optionSet.add("initiateoauth");
        optionSet.add("location");
        optionSet.add("logfile");
        optionSet.add("loginurl");
        optionSet.add("logmodules");
        optionSet.add("maxlogfilecount");
        optionSet.add("maxlogfilesize");
        optionSet.add("maxrows");
        optionSet.add("nullbooleanbehavior");
        optionSet.add("oauthaccesstoken");
        optionSet.add("oauthclientid");
        optionSet.add("oauthclientsecret");
        optionSet.add("oauthexpiresin");
        optionSet.add("oauthrefreshtoken");
        optionSet.add("oauthserverurl");
        optionSet.add("oauthsettingslocation");
        optionSet.add("oauthtokentimestamp");
        optionSet.add("oauthverifier");
        optionSet.add("offline");
        optionSet.add("other");
        optionSet.add("password");
        optionSet.add("pkceverifier");
        optionSet.add("poolidletimeout");
        optionSet.add("poolmaxsize");
        optionSet.add("poolminsize");
        optionSet.add("poolwaittime");
        optionSet.add("proxyauthscheme");
        optionSet.add("proxyautodetect");
        optionSet.add("proxyexceptions");
        optionSet.add("proxypassword");
        optionSet.add("proxyport");
        optionSet.add("proxyserver");
        optionSet.add("proxyssltype");
        optionSet.add("proxyuser");
        optionSet.add("pseudocolumns");
        optionSet.add("pushemptyvaluesasnull");
        optionSet.add("querypassthrough");
        optionSet.add("readonly");
        optionSet.add("removebomcharacter");
        optionSet.add("removeprivatechar");
        optionSet.add("replaceinvalidutf8chars");
        optionSet.add("reportexactpicklistlength");
        // This is the key that the runtimeKey fallback fills later in connect, and the key
        // getPropertyInfo reports under the name RTK.
        optionSet.add("rtk");
        optionSet.add("scope");
        optionSet.add("securitytoken");
        optionSet.add("serversideaggregation");
        optionSet.add("sessiontimeout");
        optionSet.add("skipformulafields");
        optionSet.add("skippicklisttranslation");
        optionSet.add("sortcolumns");
        optionSet.add("sslservercert");
        optionSet.add("ssoexchangeurl");
        optionSet.add("ssologinurl");
        optionSet.add("ssoproperties");
        optionSet.add("tables");
        optionSet.add("timeout");
        optionSet.add("translatepicklistfields");
        optionSet.add("usebulkapi");
        optionSet.add("useconnectionpooling");
        optionSet.add("usedisplaynames");
        // Only the lowercase canonical form is listed. A caller key "User" becomes "user" before
        // it is passed on, so its spelling in the caller's Properties does not matter here.
        optionSet.add("user");
        optionSet.add("userdefinedviews");
        optionSet.add("usesandbox");
        optionSet.add("usetoolingapi");
        optionSet.add("verbosity");
        optionSet.add("views");
        optionSet.add("waitforbulkresults");
        // The additional names are merged into the same set, so the name check treats them no
        // differently from the names above. The list object is kept because the settings pass near
        // the end of the provider branch walks it again.
        ArrayList<String> additionalPropertyNames = getAdditionalPropertyNames();
        for (String additionalName : additionalPropertyNames) {
            optionSet.add(additionalName);
        }

        // Stays null unless a registry-name prefix matched. In that case connect later falls back
        // to the "jdbc" table and applies only its required entries; a prefix-chosen table has all
        // of its entries applied.
        PropertyDefinitions definitions = null;
        // Holds the URL text after its prefix. It stays empty when the URL is exactly the long or
        // short prefix, because those two branches require extra characters. It is then passed as
        // is to findProvider and loadConfig.
        String dataUrl = "";
        boolean driverConfigOnly = false;
        // The config form is tested first because it also starts with the long prefix; testing the
        // long prefix first would leave "config:" at the front of dataUrl. For example, a URL
        // ending in ":config:Foo=1" gives dataUrl "Foo=1" and sets driverConfigOnly. Unlike the
        // next two branches, an empty remainder is allowed here.
        if (url.toLowerCase().startsWith("jdbc:cdata:financialforce:config:")) {
            dataUrl = url.substring("jdbc:cdata:financialforce:config:".length());
            driverConfigOnly = true;
        } else if (url.toLowerCase().startsWith("jdbc:cdata:financialforce:") && url.length() > "jdbc:cdata:financialforce:".length()) {
            dataUrl = url.substring("jdbc:cdata:financialforce:".length());
        } else if (url.toLowerCase().startsWith("jdbc:financialforce:") && url.length() > "jdbc:financialforce:".length()) {
            dataUrl = url.substring("jdbc:financialforce:".length());
        } else {
            // Matching uses this lowercased copy, while the substrings below are cut from the
            // original url, so the remainder keeps the caller's case. For example,
            // "x:JDBC:…:User=Ab" keeps "User=Ab".
            String lowerUrl = url.toLowerCase();
            for (int i = 1; i < productPrefixes.length; i++) {
                String legacyPrefix = productPrefixes[i] + ":" + "jdbc:financialforce:";
                String cdataPrefix = productPrefixes[i] + ":" + "jdbc:cdata:financialforce:";
                // For each name the short form is tested before the long one. The two cannot both
                // match the same URL, so this order only decides which test runs first.
                if (lowerUrl.startsWith(legacyPrefix)) {
                    dataUrl = url.substring(legacyPrefix.length());
                    // The registry name also selects the definition table. That later makes
                    // connect copy every caller property into providedSettings and apply all
                    // definition entries rather than only the required ones.
                    definitions = ProductRegistry.findDefinitions(productPrefixes[i]);
                    break;
                } else if (lowerUrl.startsWith(cdataPrefix)) {
                    dataUrl = url.substring(cdataPrefix.length());
                    definitions = ProductRegistry.findDefinitions(productPrefixes[i]);
                    break;
                }
            }
        }

        // a "novalidation:" prefix turns off the check of property names
        boolean validateOptionNames = true;
        // The test is case-sensitive and is applied after the prefix has been removed. So
        // "…:novalidation:User=a" gives dataUrl "User=a" with validation off, while a mixed-case
        // "NoValidation:" stays part of the data string.
        if (dataUrl.startsWith("novalidation:")) {
            validateOptionNames = false;
            dataUrl = dataUrl.substring("novalidation:".length());
        }

        // Caller properties under canonical keys, later handed to initializer.initialize. It stays
        // empty when a provider is found for dataUrl, because the copy loop below is then skipped.
        Properties providedProperties = new Properties();
        // The settings passed to ProviderRegistry.create, filled in layers: caller values (only
        // with a prefix-chosen table), definition values, additional names, config entries, then
        // rtk and driverconfigonly. Each later put on the same key replaces the earlier value.
        Hashtable<String, Object> providedSettings = new Hashtable<String, Object>();
        // Receives caller values and config values under canonical keys but never definition
        // defaults, so it records only what was explicitly supplied.
        Hashtable<String, Object> mutableProperties = new Hashtable<String, Object>();

        // When ProviderRegistry already knows dataUrl, the caller's Properties are ignored
        // entirely: no key is canonicalized, validated or copied, and only config entries reach
        // the settings.
        if (ProviderRegistry.getInstance().findProvider(dataUrl) == null) {
            // Each key is cast to String, so a Properties object holding a non-String key fails
            // with ClassCastException. That happens before the try block, so the exception reaches
            // the caller without being turned into an SQLException.
            for (Object rawKey : properties.keySet()) {
                // Example: "OAuth Client_Id" loses its space to become "OAuthClient_Id",
                // lowercases to "oauthclient_id", and, since it does not start with _persist_,
                // then loses its underscore in the next step to give "oauthclientid".
                String canonicalKey = ((String) rawKey).replace(" ", "").toLowerCase();
                // Keys starting with _persist_ keep their underscores and skip the name check, so
                // "_persist_a_b" is stored as "_persist_a_b".
                if (!canonicalKey.startsWith("_persist_")) {
                    canonicalKey = canonicalKey.replace("_", "");
                    if (validateOptionNames) {
                        // Called once for each caller key. With the novalidation marker, no caller
                        // key is passed to addKnownProperty at all.
                        addKnownProperty(optionSet, canonicalKey.toLowerCase());
                    }
                }

                // The value is stored without conversion, so an InputStream stays a stream. Two
                // caller keys that canonicalize alike, such as "User" and "user", collide, and the
                // one visited last in keySet order wins.
                providedProperties.put(canonicalKey, properties.get(rawKey));
                mutableProperties.put(canonicalKey, properties.get(rawKey));
                // definitions can only be set at this point by a registry-name prefix. With the
                // plain prefixes, caller values reach providedSettings later, through the
                // definition and additional-name passes, and only for names those passes cover;
                // other caller keys land only in providedProperties and mutableProperties.
                if (definitions != null) {
                    // The value is read back from providedProperties, where it was just stored, so
                    // it is never null when putValue calls toString on it.
                    putValue(providedSettings, canonicalKey, providedProperties.get(canonicalKey));
                }
            }

            // Records whether the table came from the URL. This decides below whether non-required
            // definition entries are applied.
            boolean definitionsFromPrefix = true;
            if (definitions == null) {
                // The "jdbc" table serves as the default when the URL did not name a product.
                definitions = ProductRegistry.findDefinitions("jdbc");
                definitionsFromPrefix = false;
            }

            if (definitions == null) {
                // Thrown before the try block, so this SQLException reaches the caller directly
                // rather than through ConnectionUtil.toSQLException.
                throw new SQLException("No property definitions found for product: " + "jdbc");
            }

            // The loop relies on hasMore to step through the table; getField then reads fields of
            // the current entry by position.
            while (definitions.hasMore()) {
                // With the fallback table only required entries are applied; with a prefix-chosen
                // table every entry is. The single & evaluates both operands, so isRequired is
                // called even when the table came from a prefix.
                if (!definitionsFromPrefix & !definitions.isRequired()) {
                    continue;
                }

                // Field 0 is used as the name and is looked up lowercased in the caller's
                // properties; field 3 is the fallback value. For example, for an entry with field
                // 0 "Timeout" and field 3 "60", connect stores timeout=60 unless the caller
                // supplied timeout, in which case the caller's value is stored.
                putProperty(providedSettings, definitions.getField(0), providedProperties, definitions.getField(0).toLowerCase(), definitions.getField(3));
            }

            // The additional names get no default, so only keys the caller actually supplied are
            // copied. The names are already lowercase, so optionKey always equals optionName.
            for (String optionName : additionalPropertyNames) {
                String optionKey = optionName.toLowerCase();
                putProperty(providedSettings, optionName, providedProperties, optionKey, null);
            }
        }

        // Everything from here on is wrapped, so a failure while loading or parsing config,
        // creating settings, building the connection or initializing it surfaces as the
        // SQLException made by ConnectionUtil.toSQLException.
        try {
            // Runs whether or not a provider was found, so the config text derived from dataUrl is
            // always parsed and applied.
            String configText = ConnectionUtil.loadConfig(dataUrl);
            Hashtable<String, String> configProperties = ConfigParser.parse(configText);

            // Config entries are applied after caller properties and definitions, so for the same
            // canonical key the config value wins. For example, caller timeout=30 and config
            // "Timeout"=90 leave timeout=90.
            for (Enumeration<String> e = configProperties.keys(); e.hasMoreElements();) {
                String rawKey = e.nextElement();
                // Config values are trimmed, so " 90 " becomes "90"; caller values are not
                // trimmed. Config keys then go through the same space, case and underscore
                // canonicalization as caller keys.
                String value = configProperties.get(rawKey).trim();
                String canonicalKey = rawKey.replace(" ", "").toLowerCase();

                if (!canonicalKey.startsWith("_persist_")) {
                    canonicalKey = canonicalKey.replace("_", "");
                    if (validateOptionNames) {
                        // Config keys are checked against optionSet in the same way as caller
                        // keys, and the check is also turned off by the novalidation marker.
                        addKnownProperty(optionSet, canonicalKey.toLowerCase());
                    }
                }

                // Config values are stored as plain Strings directly, without putValue, and they
                // are written on both branches of the provider check.
                providedSettings.put(canonicalKey, value);
                mutableProperties.put(canonicalKey, value);
            }

            // An empty rtk counts as missing, so runtimeKey replaces it. A non-empty rtk from the
            // caller or the config is kept.
            if (runtimeKey != null) {
                if (providedSettings.get("rtk") == null || providedSettings.get("rtk").toString().isEmpty()) {
                    providedSettings.put("rtk", runtimeKey);
                }
            }

            if (driverConfigOnly) {
                // Written after caller and config values, so the config URL form always leaves
                // driverconfigonly=true in the settings.
                providedSettings.put(("DriverConfigOnly").toLowerCase(), "true");
            }

            // The raw config text travels alongside the layered settings and the explicit values.
            // The result is cast to ConnectionSettings, so any other return type fails with
            // ClassCastException, which the catch below converts.
            ConnectionSettings connectionSettings = (ConnectionSettings) ProviderRegistry.getInstance().create("JDBC Driver", configText, providedSettings, mutableProperties);
            // Order matters: the connection is built from the settings first. Its initializer is
            // then created for it and given this driver and the canonical caller properties, and
            // only then the original URL, which still carries its prefix and any novalidation
            // marker.
            FinancialForceConnection connection = new FinancialForceConnection(connectionSettings);
            ConnectionInitializer initializer = (ConnectionInitializer) ConnectionUtil.createInitializer(connection);
            initializer.initialize(this, providedProperties);
            initializer.setUrl(url);
            // The caller owns the returned connection; the driver keeps no reference to it.
            return connection;
        } catch (Exception e) {
            throw ConnectionUtil.toSQLException(e);
        }
    }

    @Override
    public int getMajorVersion() {
        // Together with getMinorVersion, reports version 26.0. Both values are constants.
        return 26;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties providedInfo) throws SQLException {
        // A null argument is replaced by an empty Properties object, so every getProperty call
        // below returns its fallback.
        if (providedInfo == null) {
            providedInfo = new Properties();
        }

        String dataUrl = "";
        // Only the long and short prefixes are stripped here. There is no separate branch for the
        // config form or the novalidation marker, so those stay at the front of dataUrl.
        if (url.toLowerCase().startsWith("jdbc:cdata:financialforce:") && url.length() > "jdbc:cdata:financialforce:".length()) {
            dataUrl = url.substring("jdbc:cdata:financialforce:".length());
        } else if (url.toLowerCase().startsWith("jdbc:financialforce:") && url.length() > "jdbc:financialforce:".length()) {
            dataUrl = url.substring("jdbc:financialforce:".length());
        } else {
            // The loop starts at index 1 like the others, so the first registry name is never
            // matched here either.
            String lowerUrl = url.toLowerCase();
            for (int i = 1; i < productPrefixes.length; i++) {
                String legacyPrefix = productPrefixes[i] + ":" + "jdbc:financialforce:";
                String cdataPrefix = productPrefixes[i] + ":" + "jdbc:cdata:financialforce:";
                if (lowerUrl.startsWith(legacyPrefix) || lowerUrl.startsWith(cdataPrefix)) {
                    // A registry-name prefix returns the definition table's description at once,
                    // which skips config loading and the fixed list below. The caller's
                    // providedInfo values are not used on this path.
                    return buildPropertyInfo(ProductRegistry.findDefinitions(productPrefixes[i]));
                }
            }
        }

        // Starts empty, so when no config is loaded, every block below falls through to
        // providedInfo or its fallback.
        Hashtable<String, String> configProperties = new Hashtable<String, String>();
        // Unlike the lowercased tests above, this test is case-sensitive, so config is loaded only
        // when the URL's prefix is written in lower case. A failure to load or parse it is
        // converted by ConnectionUtil.toSQLException.
        if (url != null && (url.startsWith("jdbc:financialforce:") || url.startsWith("jdbc:cdata:financialforce:"))) {
            try {
                String configText = ConnectionUtil.loadConfig(dataUrl);
                configProperties = ConfigParser.parse(configText);
            } catch (Exception e) {
                throw ConnectionUtil.toSQLException(e);
            }
        }

        // Keyed by the config key with spaces removed but its case kept, while every lookup below
        // uses an all-lowercase name. So only config keys written in lower case, such as
        // "authscheme", are matched. A matched entry keeps its config value, and its name,
        // description, required flag and choices are replaced.
        Hashtable<String, PropertyEntry> prevProperties = new Hashtable<String, PropertyEntry>();
        for (Enumeration<String> e = configProperties.keys(); e.hasMoreElements();) {
            String rawKey = e.nextElement();
            String value = configProperties.get(rawKey).trim();
            // Each entry starts with required=false and with null description and choices. These
            // are filled in only if a block below claims the entry, and entries that no block
            // claims never reach the result.
            prevProperties.put(rawKey.replace(" ", ""), new PropertyEntry(rawKey, value, false, null, null));
        }

        // The order in which entries are added here is the order in which they appear in the
        // returned array.
        List<PropertyEntry> propertyEntries = new ArrayList<PropertyEntry>();
        // These scratch values are reused by every block below. Each block sets the name, value
        // and description before using them, so nothing carries over from one block to the next.
        String  _PropertyValue_ = "";
        String  _PropertyName_ = "";
        String  _PropertyDescription_ = "";
        Object  _PropertyChoices_ = null;
        int  _PropertyLength_ = 0;
        String  _PropertyMask_ = "";
        String  _ActualValue_ = "";


		// Each block follows one pattern: the name, the caller value or its fallback, the
		// description, choices split from a comma list, the required flag, and then either the
		// reused config entry or a new PropertyEntry. To add a property, copy a block and insert
		// it where it should be reported.
		_PropertyName_ = "AuthScheme";
		// Properties lookups are case-sensitive and only the lowercase key is read, so a caller
		// value stored under "AuthScheme" is not seen and the fallback is reported instead.
		_ActualValue_ = providedInfo.getProperty("authscheme", "OAuthPKCE");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the authentication method to use when connecting to Certinia.";
		// Splits into 11 choices. Only an array of length 1 is turned into null below, so any list
		// with a comma keeps its choices.
		String[] authschemePropChoices = "Basic,OAuth,OAuthClient,OAuthPassword,OAuthJWT,OAuthPKCE,OneLogin,PingFederate,OKTA,ADFS,AzureAD".split(",");
		boolean authschemeRequired = false;
		String authschemeKey =  _PropertyName_.toLowerCase();
		PropertyEntry authscheme = null;
		if (prevProperties.containsKey(authschemeKey)) {
		    authscheme  = prevProperties.get(authschemeKey);
		    authscheme.description = _PropertyDescription_;
		    authscheme.name =  _PropertyName_;
		    authscheme.required = authschemeRequired;
		    // Length 1 means there is no choice list, because "".split(",") yields one empty
		    // string. A list with a single real option would therefore also be reported without
		    // choices.
		    authscheme.choices = authschemePropChoices.length == 1 ? null : authschemePropChoices;
		} else {
		    authscheme = new PropertyEntry( _PropertyName_, _PropertyValue_, authschemeRequired, _PropertyDescription_, (authschemePropChoices.length == 1 ? null : authschemePropChoices));
		}
		propertyEntries.add(authscheme);

		// User is one of only four entries marked required, together with Password, SecurityToken
		// and UseSandbox; every other entry is optional.
		_PropertyName_ = "User";
		_ActualValue_ = providedInfo.getProperty("user", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the authenticating user's user ID.";
		String[] userPropChoices = "".split(",");
		boolean userRequired = true;
		String userKey =  _PropertyName_.toLowerCase();
		PropertyEntry user = null;
		if (prevProperties.containsKey(userKey)) {
		    user  = prevProperties.get(userKey);
		    user.description = _PropertyDescription_;
		    user.name =  _PropertyName_;
		    user.required = userRequired;
		    user.choices = userPropChoices.length == 1 ? null : userPropChoices;
		} else {
		    user = new PropertyEntry( _PropertyName_, _PropertyValue_, userRequired, _PropertyDescription_, (userPropChoices.length == 1 ? null : userPropChoices));
		}
		// The final loop reports this entry's name with a trailing space, while the entry itself
		// keeps the name User.
		propertyEntries.add(user);

		// The caller's password value is read from providedInfo and reported back as the entry's
		// value, so it appears in the returned DriverPropertyInfo.
		_PropertyName_ = "Password";
		_ActualValue_ = providedInfo.getProperty("password", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the authenticating user's password.";
		String[] passwordPropChoices = "".split(",");
		boolean passwordRequired = true;
		String passwordKey =  _PropertyName_.toLowerCase();
		PropertyEntry password = null;
		if (prevProperties.containsKey(passwordKey)) {
		    password  = prevProperties.get(passwordKey);
		    password.description = _PropertyDescription_;
		    password.name =  _PropertyName_;
		    password.required = passwordRequired;
		    password.choices = passwordPropChoices.length == 1 ? null : passwordPropChoices;
		} else {
		    password = new PropertyEntry( _PropertyName_, _PropertyValue_, passwordRequired, _PropertyDescription_, (passwordPropChoices.length == 1 ? null : passwordPropChoices));
		}
		// Like User, this entry is renamed with a trailing space only in the copy made by the
		// final loop.
		propertyEntries.add(password);

		// Marked required with an empty fallback, so without a caller or config value it is
		// reported as required with value "".
		_PropertyName_ = "SecurityToken";
		_ActualValue_ = providedInfo.getProperty("securitytoken", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the security token used to authenticate access to the Certinia account.";
		String[] securitytokenPropChoices = "".split(",");
		boolean securitytokenRequired = true;
		String securitytokenKey =  _PropertyName_.toLowerCase();
		PropertyEntry securitytoken = null;
		if (prevProperties.containsKey(securitytokenKey)) {
		    securitytoken  = prevProperties.get(securitytokenKey);
		    securitytoken.description = _PropertyDescription_;
		    securitytoken.name =  _PropertyName_;
		    securitytoken.required = securitytokenRequired;
		    securitytoken.choices = securitytokenPropChoices.length == 1 ? null : securitytokenPropChoices;
		} else {
		    securitytoken = new PropertyEntry( _PropertyName_, _PropertyValue_, securitytokenRequired, _PropertyDescription_, (securitytokenPropChoices.length == 1 ? null : securitytokenPropChoices));
		}
		propertyEntries.add(securitytoken);

		// The fallback is the lowercase string "false", while several later boolean-like entries
		// use "False". Values are reported exactly as written and are never normalized.
		_PropertyName_ = "UseSandbox";
		_ActualValue_ = providedInfo.getProperty("usesandbox", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether the connection should be made to a Certinia sandbox environment rather than a production instance.";
		String[] usesandboxPropChoices = "".split(",");
		// Marked required even though it has a fallback, so tools see a required field that is
		// already filled in.
		boolean usesandboxRequired = true;
		String usesandboxKey =  _PropertyName_.toLowerCase();
		PropertyEntry usesandbox = null;
		if (prevProperties.containsKey(usesandboxKey)) {
		    usesandbox  = prevProperties.get(usesandboxKey);
		    usesandbox.description = _PropertyDescription_;
		    usesandbox.name =  _PropertyName_;
		    usesandbox.required = usesandboxRequired;
		    usesandbox.choices = usesandboxPropChoices.length == 1 ? null : usesandboxPropChoices;
		} else {
		    usesandbox = new PropertyEntry( _PropertyName_, _PropertyValue_, usesandboxRequired, _PropertyDescription_, (usesandboxPropChoices.length == 1 ? null : usesandboxPropChoices));
		}
		propertyEntries.add(usesandbox);

		// The fallback contains an unexpanded %APPDATA% token. Nothing here expands it, so the
		// string is reported literally.
		_PropertyName_ = "CredentialsLocation";
		_ActualValue_ = providedInfo.getProperty("credentialslocation", "%APPDATA%\\CData\\FinancialForce Data Provider\\CredentialsFile.txt");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the file path where the OKTA MFA token is stored for authentication.";
		String[] credentialslocationPropChoices = "".split(",");
		boolean credentialslocationRequired = false;
		String credentialslocationKey =  _PropertyName_.toLowerCase();
		PropertyEntry credentialslocation = null;
		if (prevProperties.containsKey(credentialslocationKey)) {
		    credentialslocation  = prevProperties.get(credentialslocationKey);
		    credentialslocation.description = _PropertyDescription_;
		    credentialslocation.name =  _PropertyName_;
		    credentialslocation.required = credentialslocationRequired;
		    credentialslocation.choices = credentialslocationPropChoices.length == 1 ? null : credentialslocationPropChoices;
		} else {
		    credentialslocation = new PropertyEntry( _PropertyName_, _PropertyValue_, credentialslocationRequired, _PropertyDescription_, (credentialslocationPropChoices.length == 1 ? null : credentialslocationPropChoices));
		}
		propertyEntries.add(credentialslocation);

		// The caller's value is reported as given, with no format check. A lowercase config entry
		// "apiversion" would replace it.
		_PropertyName_ = "APIVersion";
		_ActualValue_ = providedInfo.getProperty("apiversion", "66.0");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the Salesforce API version to use for the connection.";
		String[] apiversionPropChoices = "".split(",");
		boolean apiversionRequired = false;
		String apiversionKey =  _PropertyName_.toLowerCase();
		PropertyEntry apiversion = null;
		if (prevProperties.containsKey(apiversionKey)) {
		    apiversion  = prevProperties.get(apiversionKey);
		    apiversion.description = _PropertyDescription_;
		    apiversion.name =  _PropertyName_;
		    apiversion.required = apiversionRequired;
		    apiversion.choices = apiversionPropChoices.length == 1 ? null : apiversionPropChoices;
		} else {
		    apiversion = new PropertyEntry( _PropertyName_, _PropertyValue_, apiversionRequired, _PropertyDescription_, (apiversionPropChoices.length == 1 ? null : apiversionPropChoices));
		}
		propertyEntries.add(apiversion);

		// getProperty with a default never returns null, so with no caller value this entry
		// reports "" rather than null.
		_PropertyName_ = "LoginURL";
		_ActualValue_ = providedInfo.getProperty("loginurl", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the Certinia server URL used for authentication and login.";
		String[] loginurlPropChoices = "".split(",");
		boolean loginurlRequired = false;
		String loginurlKey =  _PropertyName_.toLowerCase();
		PropertyEntry loginurl = null;
		if (prevProperties.containsKey(loginurlKey)) {
		    loginurl  = prevProperties.get(loginurlKey);
		    loginurl.description = _PropertyDescription_;
		    loginurl.name =  _PropertyName_;
		    loginurl.required = loginurlRequired;
		    loginurl.choices = loginurlPropChoices.length == 1 ? null : loginurlPropChoices;
		} else {
		    loginurl = new PropertyEntry( _PropertyName_, _PropertyValue_, loginurlRequired, _PropertyDescription_, (loginurlPropChoices.length == 1 ? null : loginurlPropChoices));
		}
		propertyEntries.add(loginurl);

		// The display name and the lookup key must stay in step: "SSOLoginURL" lowercases to
		// "ssologinurl", which is the key read from providedInfo and from prevProperties.
		_PropertyName_ = "SSOLoginURL";
		_ActualValue_ = providedInfo.getProperty("ssologinurl", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "The identity provider's login URL.";
		String[] ssologinurlPropChoices = "".split(",");
		boolean ssologinurlRequired = false;
		String ssologinurlKey =  _PropertyName_.toLowerCase();
		PropertyEntry ssologinurl = null;
		if (prevProperties.containsKey(ssologinurlKey)) {
		    ssologinurl  = prevProperties.get(ssologinurlKey);
		    ssologinurl.description = _PropertyDescription_;
		    ssologinurl.name =  _PropertyName_;
		    ssologinurl.required = ssologinurlRequired;
		    ssologinurl.choices = ssologinurlPropChoices.length == 1 ? null : ssologinurlPropChoices;
		} else {
		    ssologinurl = new PropertyEntry( _PropertyName_, _PropertyValue_, ssologinurlRequired, _PropertyDescription_, (ssologinurlPropChoices.length == 1 ? null : ssologinurlPropChoices));
		}
		propertyEntries.add(ssologinurl);

		// The value is one opaque string; it is not split here even when it holds several parts.
		_PropertyName_ = "SSOProperties";
		_ActualValue_ = providedInfo.getProperty("ssoproperties", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Additional properties required to connect to the identity provider, formatted as a semicolon-separated list.";
		String[] ssopropertiesPropChoices = "".split(",");
		boolean ssopropertiesRequired = false;
		String ssopropertiesKey =  _PropertyName_.toLowerCase();
		PropertyEntry ssoproperties = null;
		if (prevProperties.containsKey(ssopropertiesKey)) {
		    ssoproperties  = prevProperties.get(ssopropertiesKey);
		    ssoproperties.description = _PropertyDescription_;
		    ssoproperties.name =  _PropertyName_;
		    ssoproperties.required = ssopropertiesRequired;
		    ssoproperties.choices = ssopropertiesPropChoices.length == 1 ? null : ssopropertiesPropChoices;
		} else {
		    ssoproperties = new PropertyEntry( _PropertyName_, _PropertyValue_, ssopropertiesRequired, _PropertyDescription_, (ssopropertiesPropChoices.length == 1 ? null : ssopropertiesPropChoices));
		}
		propertyEntries.add(ssoproperties);

		// Also listed in connect's optionSet as "ssoexchangeurl", so the name reported here is
		// accepted there as well.
		_PropertyName_ = "SSOExchangeURL";
		_ActualValue_ = providedInfo.getProperty("ssoexchangeurl", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "The URL used for consuming the SAML response and exchanging it for service specific credentials.";
		String[] ssoexchangeurlPropChoices = "".split(",");
		boolean ssoexchangeurlRequired = false;
		String ssoexchangeurlKey =  _PropertyName_.toLowerCase();
		PropertyEntry ssoexchangeurl = null;
		if (prevProperties.containsKey(ssoexchangeurlKey)) {
		    ssoexchangeurl  = prevProperties.get(ssoexchangeurlKey);
		    ssoexchangeurl.description = _PropertyDescription_;
		    ssoexchangeurl.name =  _PropertyName_;
		    ssoexchangeurl.required = ssoexchangeurlRequired;
		    ssoexchangeurl.choices = ssoexchangeurlPropChoices.length == 1 ? null : ssoexchangeurlPropChoices;
		} else {
		    ssoexchangeurl = new PropertyEntry( _PropertyName_, _PropertyValue_, ssoexchangeurlRequired, _PropertyDescription_, (ssoexchangeurlPropChoices.length == 1 ? null : ssoexchangeurlPropChoices));
		}
		propertyEntries.add(ssoexchangeurl);

		// The fallback "False" is reported as a string; this method parses no boolean values.
		_PropertyName_ = "UseBulkAPI";
		_ActualValue_ = providedInfo.getProperty("usebulkapi", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether to use the asynchronous Bulk API or the synchronous SOAP API for reading and writing data in Certinia.";
		String[] usebulkapiPropChoices = "".split(",");
		boolean usebulkapiRequired = false;
		String usebulkapiKey =  _PropertyName_.toLowerCase();
		PropertyEntry usebulkapi = null;
		if (prevProperties.containsKey(usebulkapiKey)) {
		    usebulkapi  = prevProperties.get(usebulkapiKey);
		    usebulkapi.description = _PropertyDescription_;
		    usebulkapi.name =  _PropertyName_;
		    usebulkapi.required = usebulkapiRequired;
		    usebulkapi.choices = usebulkapiPropChoices.length == 1 ? null : usebulkapiPropChoices;
		} else {
		    usebulkapi = new PropertyEntry( _PropertyName_, _PropertyValue_, usebulkapiRequired, _PropertyDescription_, (usebulkapiPropChoices.length == 1 ? null : usebulkapiPropChoices));
		}
		propertyEntries.add(usebulkapi);

		// Has two choices. A caller value outside them, such as "Batch", is still reported as
		// given, because values are never checked against choices.
		_PropertyName_ = "BulkAPIConcurrencyMode";
		_ActualValue_ = providedInfo.getProperty("bulkapiconcurrencymode", "Serial");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the concurrency mode used when processing bulk rows with Certinia Bulk API v1.";
		String[] bulkapiconcurrencymodePropChoices = "Serial,Parallel".split(",");
		boolean bulkapiconcurrencymodeRequired = false;
		String bulkapiconcurrencymodeKey =  _PropertyName_.toLowerCase();
		PropertyEntry bulkapiconcurrencymode = null;
		if (prevProperties.containsKey(bulkapiconcurrencymodeKey)) {
		    bulkapiconcurrencymode  = prevProperties.get(bulkapiconcurrencymodeKey);
		    bulkapiconcurrencymode.description = _PropertyDescription_;
		    bulkapiconcurrencymode.name =  _PropertyName_;
		    bulkapiconcurrencymode.required = bulkapiconcurrencymodeRequired;
		    bulkapiconcurrencymode.choices = bulkapiconcurrencymodePropChoices.length == 1 ? null : bulkapiconcurrencymodePropChoices;
		} else {
		    bulkapiconcurrencymode = new PropertyEntry( _PropertyName_, _PropertyValue_, bulkapiconcurrencymodeRequired, _PropertyDescription_, (bulkapiconcurrencymodePropChoices.length == 1 ? null : bulkapiconcurrencymodePropChoices));
		}
		propertyEntries.add(bulkapiconcurrencymode);

		// The fallback "500" is a string. A caller value such as "250" replaces it, and a
		// lowercase config entry "bulkpollinginterval" replaces both.
		_PropertyName_ = "BulkPollingInterval";
		_ActualValue_ = providedInfo.getProperty("bulkpollinginterval", "500");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the time interval (in milliseconds) between requests that check the availability of a bulk process response.";
		String[] bulkpollingintervalPropChoices = "".split(",");
		boolean bulkpollingintervalRequired = false;
		String bulkpollingintervalKey =  _PropertyName_.toLowerCase();
		PropertyEntry bulkpollinginterval = null;
		if (prevProperties.containsKey(bulkpollingintervalKey)) {
		    bulkpollinginterval  = prevProperties.get(bulkpollingintervalKey);
		    bulkpollinginterval.description = _PropertyDescription_;
		    bulkpollinginterval.name =  _PropertyName_;
		    bulkpollinginterval.required = bulkpollingintervalRequired;
		    bulkpollinginterval.choices = bulkpollingintervalPropChoices.length == 1 ? null : bulkpollingintervalPropChoices;
		} else {
		    bulkpollinginterval = new PropertyEntry( _PropertyName_, _PropertyValue_, bulkpollingintervalRequired, _PropertyDescription_, (bulkpollingintervalPropChoices.length == 1 ? null : bulkpollingintervalPropChoices));
		}
		propertyEntries.add(bulkpollinginterval);

		// A non-numeric caller value is reported unchanged, because no value is parsed in this
		// method.
		_PropertyName_ = "BulkQueryTimeout";
		_ActualValue_ = providedInfo.getProperty("bulkquerytimeout", "25");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum time (in minutes) the provider waits for a bulk query response before timing out.";
		String[] bulkquerytimeoutPropChoices = "".split(",");
		boolean bulkquerytimeoutRequired = false;
		String bulkquerytimeoutKey =  _PropertyName_.toLowerCase();
		PropertyEntry bulkquerytimeout = null;
		if (prevProperties.containsKey(bulkquerytimeoutKey)) {
		    bulkquerytimeout  = prevProperties.get(bulkquerytimeoutKey);
		    bulkquerytimeout.description = _PropertyDescription_;
		    bulkquerytimeout.name =  _PropertyName_;
		    bulkquerytimeout.required = bulkquerytimeoutRequired;
		    bulkquerytimeout.choices = bulkquerytimeoutPropChoices.length == 1 ? null : bulkquerytimeoutPropChoices;
		} else {
		    bulkquerytimeout = new PropertyEntry( _PropertyName_, _PropertyValue_, bulkquerytimeoutRequired, _PropertyDescription_, (bulkquerytimeoutPropChoices.length == 1 ? null : bulkquerytimeoutPropChoices));
		}
		propertyEntries.add(bulkquerytimeout);

		// Each entry is built on its own. Whether another setting is on does not change what is
		// reported for this one.
		_PropertyName_ = "WaitForBulkResults";
		_ActualValue_ = providedInfo.getProperty("waitforbulkresults", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether the provider should wait for bulk operation results to complete when using the asynchronous Bulk API. Only applies when UseBulkAPI is set to true.";
		String[] waitforbulkresultsPropChoices = "".split(",");
		boolean waitforbulkresultsRequired = false;
		String waitforbulkresultsKey =  _PropertyName_.toLowerCase();
		PropertyEntry waitforbulkresults = null;
		if (prevProperties.containsKey(waitforbulkresultsKey)) {
		    waitforbulkresults  = prevProperties.get(waitforbulkresultsKey);
		    waitforbulkresults.description = _PropertyDescription_;
		    waitforbulkresults.name =  _PropertyName_;
		    waitforbulkresults.required = waitforbulkresultsRequired;
		    waitforbulkresults.choices = waitforbulkresultsPropChoices.length == 1 ? null : waitforbulkresultsPropChoices;
		} else {
		    waitforbulkresults = new PropertyEntry( _PropertyName_, _PropertyValue_, waitforbulkresultsRequired, _PropertyDescription_, (waitforbulkresultsPropChoices.length == 1 ? null : waitforbulkresultsPropChoices));
		}
		propertyEntries.add(waitforbulkresults);

		// Has two choices. A config entry "bulkapiversion=v2" makes the reported value v2 even if
		// the caller passed v1, because the reused config entry keeps its own value.
		_PropertyName_ = "BulkAPIVersion";
		_ActualValue_ = providedInfo.getProperty("bulkapiversion", "v1");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the Certinia Bulk API version to use for processing bulk queries and data operations.";
		String[] bulkapiversionPropChoices = "v1,v2".split(",");
		boolean bulkapiversionRequired = false;
		String bulkapiversionKey =  _PropertyName_.toLowerCase();
		PropertyEntry bulkapiversion = null;
		if (prevProperties.containsKey(bulkapiversionKey)) {
		    bulkapiversion  = prevProperties.get(bulkapiversionKey);
		    bulkapiversion.description = _PropertyDescription_;
		    bulkapiversion.name =  _PropertyName_;
		    bulkapiversion.required = bulkapiversionRequired;
		    bulkapiversion.choices = bulkapiversionPropChoices.length == 1 ? null : bulkapiversionPropChoices;
		} else {
		    bulkapiversion = new PropertyEntry( _PropertyName_, _PropertyValue_, bulkapiversionRequired, _PropertyDescription_, (bulkapiversionPropChoices.length == 1 ? null : bulkapiversionPropChoices));
		}
		propertyEntries.add(bulkapiversion);

		// The fallback is lowercase "true"; as elsewhere, the text is reported as written.
		_PropertyName_ = "PushEmptyValuesAsNull";
		_ActualValue_ = providedInfo.getProperty("pushemptyvaluesasnull", "true");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether empty values should be interpreted as empty strings or as NULL.";
		String[] pushemptyvaluesasnullPropChoices = "".split(",");
		boolean pushemptyvaluesasnullRequired = false;
		String pushemptyvaluesasnullKey =  _PropertyName_.toLowerCase();
		PropertyEntry pushemptyvaluesasnull = null;
		if (prevProperties.containsKey(pushemptyvaluesasnullKey)) {
		    pushemptyvaluesasnull  = prevProperties.get(pushemptyvaluesasnullKey);
		    pushemptyvaluesasnull.description = _PropertyDescription_;
		    pushemptyvaluesasnull.name =  _PropertyName_;
		    pushemptyvaluesasnull.required = pushemptyvaluesasnullRequired;
		    pushemptyvaluesasnull.choices = pushemptyvaluesasnullPropChoices.length == 1 ? null : pushemptyvaluesasnullPropChoices;
		} else {
		    pushemptyvaluesasnull = new PropertyEntry( _PropertyName_, _PropertyValue_, pushemptyvaluesasnullRequired, _PropertyDescription_, (pushemptyvaluesasnullPropChoices.length == 1 ? null : pushemptyvaluesasnullPropChoices));
		}
		propertyEntries.add(pushemptyvaluesasnull);

		// The fallback "100" is reported as a string; no unit conversion happens here.
		_PropertyName_ = "BulkUploadLimit";
		_ActualValue_ = providedInfo.getProperty("bulkuploadlimit", "100");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum file size (in MB) that can be uploaded using Salesforce Bulk API v2.";
		String[] bulkuploadlimitPropChoices = "".split(",");
		boolean bulkuploadlimitRequired = false;
		String bulkuploadlimitKey =  _PropertyName_.toLowerCase();
		PropertyEntry bulkuploadlimit = null;
		if (prevProperties.containsKey(bulkuploadlimitKey)) {
		    bulkuploadlimit  = prevProperties.get(bulkuploadlimitKey);
		    bulkuploadlimit.description = _PropertyDescription_;
		    bulkuploadlimit.name =  _PropertyName_;
		    bulkuploadlimit.required = bulkuploadlimitRequired;
		    bulkuploadlimit.choices = bulkuploadlimitPropChoices.length == 1 ? null : bulkuploadlimitPropChoices;
		} else {
		    bulkuploadlimit = new PropertyEntry( _PropertyName_, _PropertyValue_, bulkuploadlimitRequired, _PropertyDescription_, (bulkuploadlimitPropChoices.length == 1 ? null : bulkuploadlimitPropChoices));
		}
		propertyEntries.add(bulkuploadlimit);

		// Has three choices, and the fallback is the first of them.
		_PropertyName_ = "InitiateOAuth";
		_ActualValue_ = providedInfo.getProperty("initiateoauth", "OFF");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.";
		String[] initiateoauthPropChoices = "OFF,REFRESH,GETANDREFRESH".split(",");
		boolean initiateoauthRequired = false;
		String initiateoauthKey =  _PropertyName_.toLowerCase();
		PropertyEntry initiateoauth = null;
		if (prevProperties.containsKey(initiateoauthKey)) {
		    initiateoauth  = prevProperties.get(initiateoauthKey);
		    initiateoauth.description = _PropertyDescription_;
		    initiateoauth.name =  _PropertyName_;
		    initiateoauth.required = initiateoauthRequired;
		    initiateoauth.choices = initiateoauthPropChoices.length == 1 ? null : initiateoauthPropChoices;
		} else {
		    initiateoauth = new PropertyEntry( _PropertyName_, _PropertyValue_, initiateoauthRequired, _PropertyDescription_, (initiateoauthPropChoices.length == 1 ? null : initiateoauthPropChoices));
		}
		propertyEntries.add(initiateoauth);

		// Empty fallback, so without a caller or config value this optional entry reports "".
		_PropertyName_ = "OAuthClientId";
		_ActualValue_ = providedInfo.getProperty("oauthclientid", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the client ID (also known as the consumer key) assigned to your custom OAuth application. This ID is required to identify the application to the OAuth authorization server during authentication.";
		String[] oauthclientidPropChoices = "".split(",");
		boolean oauthclientidRequired = false;
		String oauthclientidKey =  _PropertyName_.toLowerCase();
		PropertyEntry oauthclientid = null;
		if (prevProperties.containsKey(oauthclientidKey)) {
		    oauthclientid  = prevProperties.get(oauthclientidKey);
		    oauthclientid.description = _PropertyDescription_;
		    oauthclientid.name =  _PropertyName_;
		    oauthclientid.required = oauthclientidRequired;
		    oauthclientid.choices = oauthclientidPropChoices.length == 1 ? null : oauthclientidPropChoices;
		} else {
		    oauthclientid = new PropertyEntry( _PropertyName_, _PropertyValue_, oauthclientidRequired, _PropertyDescription_, (oauthclientidPropChoices.length == 1 ? null : oauthclientidPropChoices));
		}
		propertyEntries.add(oauthclientid);

		// As with Password, a caller-supplied secret is echoed back as this entry's value.
		_PropertyName_ = "OAuthClientSecret";
		_ActualValue_ = providedInfo.getProperty("oauthclientsecret", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the client secret assigned to your custom OAuth application. This confidential value is used to authenticate the application to the OAuth authorization server. (Custom OAuth applications only.).";
		String[] oauthclientsecretPropChoices = "".split(",");
		boolean oauthclientsecretRequired = false;
		String oauthclientsecretKey =  _PropertyName_.toLowerCase();
		PropertyEntry oauthclientsecret = null;
		if (prevProperties.containsKey(oauthclientsecretKey)) {
		    oauthclientsecret  = prevProperties.get(oauthclientsecretKey);
		    oauthclientsecret.description = _PropertyDescription_;
		    oauthclientsecret.name =  _PropertyName_;
		    oauthclientsecret.required = oauthclientsecretRequired;
		    oauthclientsecret.choices = oauthclientsecretPropChoices.length == 1 ? null : oauthclientsecretPropChoices;
		} else {
		    oauthclientsecret = new PropertyEntry( _PropertyName_, _PropertyValue_, oauthclientsecretRequired, _PropertyDescription_, (oauthclientsecretPropChoices.length == 1 ? null : oauthclientsecretPropChoices));
		}
		propertyEntries.add(oauthclientsecret);

		// Reported from providedInfo like any other value. connect, by contrast, passes the same
		// key through canonicalization before it reaches the settings.
		_PropertyName_ = "OAuthAccessToken";
		_ActualValue_ = providedInfo.getProperty("oauthaccesstoken", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the OAuth access token used to authenticate requests to the data source. This token is issued by the authorization server after a successful OAuth exchange.";
		String[] oauthaccesstokenPropChoices = "".split(",");
		boolean oauthaccesstokenRequired = false;
		String oauthaccesstokenKey =  _PropertyName_.toLowerCase();
		PropertyEntry oauthaccesstoken = null;
		if (prevProperties.containsKey(oauthaccesstokenKey)) {
		    oauthaccesstoken  = prevProperties.get(oauthaccesstokenKey);
		    oauthaccesstoken.description = _PropertyDescription_;
		    oauthaccesstoken.name =  _PropertyName_;
		    oauthaccesstoken.required = oauthaccesstokenRequired;
		    oauthaccesstoken.choices = oauthaccesstokenPropChoices.length == 1 ? null : oauthaccesstokenPropChoices;
		} else {
		    oauthaccesstoken = new PropertyEntry( _PropertyName_, _PropertyValue_, oauthaccesstokenRequired, _PropertyDescription_, (oauthaccesstokenPropChoices.length == 1 ? null : oauthaccesstokenPropChoices));
		}
		propertyEntries.add(oauthaccesstoken);

		// Another fallback with an unexpanded %APPDATA% token, reported literally.
		_PropertyName_ = "OAuthSettingsLocation";
		_ActualValue_ = providedInfo.getProperty("oauthsettingslocation", "%APPDATA%\\CData\\FinancialForce Data Provider\\OAuthSettings.txt");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the location of the settings file where OAuth values are saved.";
		String[] oauthsettingslocationPropChoices = "".split(",");
		boolean oauthsettingslocationRequired = false;
		String oauthsettingslocationKey =  _PropertyName_.toLowerCase();
		PropertyEntry oauthsettingslocation = null;
		if (prevProperties.containsKey(oauthsettingslocationKey)) {
		    oauthsettingslocation  = prevProperties.get(oauthsettingslocationKey);
		    oauthsettingslocation.description = _PropertyDescription_;
		    oauthsettingslocation.name =  _PropertyName_;
		    oauthsettingslocation.required = oauthsettingslocationRequired;
		    oauthsettingslocation.choices = oauthsettingslocationPropChoices.length == 1 ? null : oauthsettingslocationPropChoices;
		} else {
		    oauthsettingslocation = new PropertyEntry( _PropertyName_, _PropertyValue_, oauthsettingslocationRequired, _PropertyDescription_, (oauthsettingslocationPropChoices.length == 1 ? null : oauthsettingslocationPropChoices));
		}
		propertyEntries.add(oauthsettingslocation);

		// The fallback is a fixed local address string. It is only reported here and never opened.
		_PropertyName_ = "CallbackURL";
		_ActualValue_ = providedInfo.getProperty("callbackurl", "http://localhost:33333");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Identifies the URL users return to after authenticating to Certinia via OAuth (Custom OAuth applications only).";
		String[] callbackurlPropChoices = "".split(",");
		boolean callbackurlRequired = false;
		String callbackurlKey =  _PropertyName_.toLowerCase();
		PropertyEntry callbackurl = null;
		if (prevProperties.containsKey(callbackurlKey)) {
		    callbackurl  = prevProperties.get(callbackurlKey);
		    callbackurl.description = _PropertyDescription_;
		    callbackurl.name =  _PropertyName_;
		    callbackurl.required = callbackurlRequired;
		    callbackurl.choices = callbackurlPropChoices.length == 1 ? null : callbackurlPropChoices;
		} else {
		    callbackurl = new PropertyEntry( _PropertyName_, _PropertyValue_, callbackurlRequired, _PropertyDescription_, (callbackurlPropChoices.length == 1 ? null : callbackurlPropChoices));
		}
		propertyEntries.add(callbackurl);

		// Its description string contains two spaces between sentences; descriptions are passed
		// through verbatim.
		_PropertyName_ = "Scope";
		_ActualValue_ = providedInfo.getProperty("scope", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the scope of the authenticating user's access to the application, to ensure they get appropriate access to data.  If a custom OAuth application is needed, this is generally specified at the time the application is created.";
		String[] scopePropChoices = "".split(",");
		boolean scopeRequired = false;
		String scopeKey =  _PropertyName_.toLowerCase();
		PropertyEntry scope = null;
		if (prevProperties.containsKey(scopeKey)) {
		    scope  = prevProperties.get(scopeKey);
		    scope.description = _PropertyDescription_;
		    scope.name =  _PropertyName_;
		    scope.required = scopeRequired;
		    scope.choices = scopePropChoices.length == 1 ? null : scopePropChoices;
		} else {
		    scope = new PropertyEntry( _PropertyName_, _PropertyValue_, scopeRequired, _PropertyDescription_, (scopePropChoices.length == 1 ? null : scopePropChoices));
		}
		propertyEntries.add(scope);

		// Read under the key "oauthserverurl", which matches the lowercased name, so renaming the
		// entry also changes the key it reads.
		_PropertyName_ = "OAuthServerURL";
		_ActualValue_ = providedInfo.getProperty("oauthserverurl", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the OAuth server URL used during the authentication process.";
		String[] oauthserverurlPropChoices = "".split(",");
		boolean oauthserverurlRequired = false;
		String oauthserverurlKey =  _PropertyName_.toLowerCase();
		PropertyEntry oauthserverurl = null;
		if (prevProperties.containsKey(oauthserverurlKey)) {
		    oauthserverurl  = prevProperties.get(oauthserverurlKey);
		    oauthserverurl.description = _PropertyDescription_;
		    oauthserverurl.name =  _PropertyName_;
		    oauthserverurl.required = oauthserverurlRequired;
		    oauthserverurl.choices = oauthserverurlPropChoices.length == 1 ? null : oauthserverurlPropChoices;
		} else {
		    oauthserverurl = new PropertyEntry( _PropertyName_, _PropertyValue_, oauthserverurlRequired, _PropertyDescription_, (oauthserverurlPropChoices.length == 1 ? null : oauthserverurlPropChoices));
		}
		propertyEntries.add(oauthserverurl);

		// Values are independent here: setting this one does not require or check any other entry.
		_PropertyName_ = "OAuthVerifier";
		_ActualValue_ = providedInfo.getProperty("oauthverifier", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies a verifier code returned from the OAuthAuthorizationURL . Used when authenticating to OAuth on a headless server, where a browser can't be launched. Requires both OAuthSettingsLocation and OAuthVerifier to be set.";
		String[] oauthverifierPropChoices = "".split(",");
		boolean oauthverifierRequired = false;
		String oauthverifierKey =  _PropertyName_.toLowerCase();
		PropertyEntry oauthverifier = null;
		if (prevProperties.containsKey(oauthverifierKey)) {
		    oauthverifier  = prevProperties.get(oauthverifierKey);
		    oauthverifier.description = _PropertyDescription_;
		    oauthverifier.name =  _PropertyName_;
		    oauthverifier.required = oauthverifierRequired;
		    oauthverifier.choices = oauthverifierPropChoices.length == 1 ? null : oauthverifierPropChoices;
		} else {
		    oauthverifier = new PropertyEntry( _PropertyName_, _PropertyValue_, oauthverifierRequired, _PropertyDescription_, (oauthverifierPropChoices.length == 1 ? null : oauthverifierPropChoices));
		}
		propertyEntries.add(oauthverifier);

		// "PKCEVerifier" lowercases to "pkceverifier", which is also listed in connect's
		// optionSet.
		_PropertyName_ = "PKCEVerifier";
		_ActualValue_ = providedInfo.getProperty("pkceverifier", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "The PKCE code verifier generated from executing the GetOAuthAuthorizationUrl stored procedure for PKCE authentication schemes.";
		String[] pkceverifierPropChoices = "".split(",");
		boolean pkceverifierRequired = false;
		String pkceverifierKey =  _PropertyName_.toLowerCase();
		PropertyEntry pkceverifier = null;
		if (prevProperties.containsKey(pkceverifierKey)) {
		    pkceverifier  = prevProperties.get(pkceverifierKey);
		    pkceverifier.description = _PropertyDescription_;
		    pkceverifier.name =  _PropertyName_;
		    pkceverifier.required = pkceverifierRequired;
		    pkceverifier.choices = pkceverifierPropChoices.length == 1 ? null : pkceverifierPropChoices;
		} else {
		    pkceverifier = new PropertyEntry( _PropertyName_, _PropertyValue_, pkceverifierRequired, _PropertyDescription_, (pkceverifierPropChoices.length == 1 ? null : pkceverifierPropChoices));
		}
		propertyEntries.add(pkceverifier);

		// A config entry named "oauthrefreshtoken" replaces the caller's token in the report,
		// because config entries take priority over providedInfo.
		_PropertyName_ = "OAuthRefreshToken";
		_ActualValue_ = providedInfo.getProperty("oauthrefreshtoken", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the OAuth refresh token used to request a new access token after the original has expired.";
		String[] oauthrefreshtokenPropChoices = "".split(",");
		boolean oauthrefreshtokenRequired = false;
		String oauthrefreshtokenKey =  _PropertyName_.toLowerCase();
		PropertyEntry oauthrefreshtoken = null;
		if (prevProperties.containsKey(oauthrefreshtokenKey)) {
		    oauthrefreshtoken  = prevProperties.get(oauthrefreshtokenKey);
		    oauthrefreshtoken.description = _PropertyDescription_;
		    oauthrefreshtoken.name =  _PropertyName_;
		    oauthrefreshtoken.required = oauthrefreshtokenRequired;
		    oauthrefreshtoken.choices = oauthrefreshtokenPropChoices.length == 1 ? null : oauthrefreshtokenPropChoices;
		} else {
		    oauthrefreshtoken = new PropertyEntry( _PropertyName_, _PropertyValue_, oauthrefreshtokenRequired, _PropertyDescription_, (oauthrefreshtokenPropChoices.length == 1 ? null : oauthrefreshtokenPropChoices));
		}
		propertyEntries.add(oauthrefreshtoken);

		// Empty fallback. A numeric caller value is kept as text.
		_PropertyName_ = "OAuthExpiresIn";
		_ActualValue_ = providedInfo.getProperty("oauthexpiresin", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the duration in seconds, of an OAuth Access Token's lifetime. The token can be reissued to keep access alive as long as the user keeps working.";
		String[] oauthexpiresinPropChoices = "".split(",");
		boolean oauthexpiresinRequired = false;
		String oauthexpiresinKey =  _PropertyName_.toLowerCase();
		PropertyEntry oauthexpiresin = null;
		if (prevProperties.containsKey(oauthexpiresinKey)) {
		    oauthexpiresin  = prevProperties.get(oauthexpiresinKey);
		    oauthexpiresin.description = _PropertyDescription_;
		    oauthexpiresin.name =  _PropertyName_;
		    oauthexpiresin.required = oauthexpiresinRequired;
		    oauthexpiresin.choices = oauthexpiresinPropChoices.length == 1 ? null : oauthexpiresinPropChoices;
		} else {
		    oauthexpiresin = new PropertyEntry( _PropertyName_, _PropertyValue_, oauthexpiresinRequired, _PropertyDescription_, (oauthexpiresinPropChoices.length == 1 ? null : oauthexpiresinPropChoices));
		}
		propertyEntries.add(oauthexpiresin);

		// The value is reported as a string; no timestamp parsing or comparison happens.
		_PropertyName_ = "OAuthTokenTimestamp";
		_ActualValue_ = providedInfo.getProperty("oauthtokentimestamp", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Displays a Unix epoch timestamp in milliseconds that shows how long ago the current access token was created.";
		String[] oauthtokentimestampPropChoices = "".split(",");
		boolean oauthtokentimestampRequired = false;
		String oauthtokentimestampKey =  _PropertyName_.toLowerCase();
		PropertyEntry oauthtokentimestamp = null;
		if (prevProperties.containsKey(oauthtokentimestampKey)) {
		    oauthtokentimestamp  = prevProperties.get(oauthtokentimestampKey);
		    oauthtokentimestamp.description = _PropertyDescription_;
		    oauthtokentimestamp.name =  _PropertyName_;
		    oauthtokentimestamp.required = oauthtokentimestampRequired;
		    oauthtokentimestamp.choices = oauthtokentimestampPropChoices.length == 1 ? null : oauthtokentimestampPropChoices;
		} else {
		    oauthtokentimestamp = new PropertyEntry( _PropertyName_, _PropertyValue_, oauthtokentimestampRequired, _PropertyDescription_, (oauthtokentimestampPropChoices.length == 1 ? null : oauthtokentimestampPropChoices));
		}
		propertyEntries.add(oauthtokentimestamp);

		// Empty fallback, and no choices, since "".split(",") has length 1.
		_PropertyName_ = "SSLServerCert";
		_ActualValue_ = providedInfo.getProperty("sslservercert", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the certificate to be accepted from the server when connecting using TLS/SSL.";
		String[] sslservercertPropChoices = "".split(",");
		boolean sslservercertRequired = false;
		String sslservercertKey =  _PropertyName_.toLowerCase();
		PropertyEntry sslservercert = null;
		if (prevProperties.containsKey(sslservercertKey)) {
		    sslservercert  = prevProperties.get(sslservercertKey);
		    sslservercert.description = _PropertyDescription_;
		    sslservercert.name =  _PropertyName_;
		    sslservercert.required = sslservercertRequired;
		    sslservercert.choices = sslservercertPropChoices.length == 1 ? null : sslservercertPropChoices;
		} else {
		    sslservercert = new PropertyEntry( _PropertyName_, _PropertyValue_, sslservercertRequired, _PropertyDescription_, (sslservercertPropChoices.length == 1 ? null : sslservercertPropChoices));
		}
		propertyEntries.add(sslservercert);

		// Has four choices, with the first as the fallback.
		_PropertyName_ = "FirewallType";
		_ActualValue_ = providedInfo.getProperty("firewalltype", "NONE");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the protocol the provider uses to tunnel traffic through a proxy-based firewall.";
		String[] firewalltypePropChoices = "NONE,TUNNEL,SOCKS4,SOCKS5".split(",");
		boolean firewalltypeRequired = false;
		String firewalltypeKey =  _PropertyName_.toLowerCase();
		PropertyEntry firewalltype = null;
		if (prevProperties.containsKey(firewalltypeKey)) {
		    firewalltype  = prevProperties.get(firewalltypeKey);
		    firewalltype.description = _PropertyDescription_;
		    firewalltype.name =  _PropertyName_;
		    firewalltype.required = firewalltypeRequired;
		    firewalltype.choices = firewalltypePropChoices.length == 1 ? null : firewalltypePropChoices;
		} else {
		    firewalltype = new PropertyEntry( _PropertyName_, _PropertyValue_, firewalltypeRequired, _PropertyDescription_, (firewalltypePropChoices.length == 1 ? null : firewalltypePropChoices));
		}
		propertyEntries.add(firewalltype);

		// "firewallserver" is the lowercase key read here and the canonical form connect accepts.
		_PropertyName_ = "FirewallServer";
		_ActualValue_ = providedInfo.getProperty("firewallserver", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Identifies the IP address, DNS name, or host name of a proxy used to traverse a firewall and relay user queries to network resources.";
		String[] firewallserverPropChoices = "".split(",");
		boolean firewallserverRequired = false;
		String firewallserverKey =  _PropertyName_.toLowerCase();
		PropertyEntry firewallserver = null;
		if (prevProperties.containsKey(firewallserverKey)) {
		    firewallserver  = prevProperties.get(firewallserverKey);
		    firewallserver.description = _PropertyDescription_;
		    firewallserver.name =  _PropertyName_;
		    firewallserver.required = firewallserverRequired;
		    firewallserver.choices = firewallserverPropChoices.length == 1 ? null : firewallserverPropChoices;
		} else {
		    firewallserver = new PropertyEntry( _PropertyName_, _PropertyValue_, firewallserverRequired, _PropertyDescription_, (firewallserverPropChoices.length == 1 ? null : firewallserverPropChoices));
		}
		propertyEntries.add(firewallserver);

		// The fallback "0" is text; reading it as a port is left to other code.
		_PropertyName_ = "FirewallPort";
		_ActualValue_ = providedInfo.getProperty("firewallport", "0");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the TCP port to be used for a proxy-based firewall.";
		String[] firewallportPropChoices = "".split(",");
		boolean firewallportRequired = false;
		String firewallportKey =  _PropertyName_.toLowerCase();
		PropertyEntry firewallport = null;
		if (prevProperties.containsKey(firewallportKey)) {
		    firewallport  = prevProperties.get(firewallportKey);
		    firewallport.description = _PropertyDescription_;
		    firewallport.name =  _PropertyName_;
		    firewallport.required = firewallportRequired;
		    firewallport.choices = firewallportPropChoices.length == 1 ? null : firewallportPropChoices;
		} else {
		    firewallport = new PropertyEntry( _PropertyName_, _PropertyValue_, firewallportRequired, _PropertyDescription_, (firewallportPropChoices.length == 1 ? null : firewallportPropChoices));
		}
		propertyEntries.add(firewallport);

		// Optional, so it is reported with required=false even when FirewallServer is set.
		_PropertyName_ = "FirewallUser";
		_ActualValue_ = providedInfo.getProperty("firewalluser", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Identifies the user ID of the account authenticating to a proxy-based firewall.";
		String[] firewalluserPropChoices = "".split(",");
		boolean firewalluserRequired = false;
		String firewalluserKey =  _PropertyName_.toLowerCase();
		PropertyEntry firewalluser = null;
		if (prevProperties.containsKey(firewalluserKey)) {
		    firewalluser  = prevProperties.get(firewalluserKey);
		    firewalluser.description = _PropertyDescription_;
		    firewalluser.name =  _PropertyName_;
		    firewalluser.required = firewalluserRequired;
		    firewalluser.choices = firewalluserPropChoices.length == 1 ? null : firewalluserPropChoices;
		} else {
		    firewalluser = new PropertyEntry( _PropertyName_, _PropertyValue_, firewalluserRequired, _PropertyDescription_, (firewalluserPropChoices.length == 1 ? null : firewalluserPropChoices));
		}
		propertyEntries.add(firewalluser);

		// A supplied password is echoed back in the report, as with the other credential entries.
		_PropertyName_ = "FirewallPassword";
		_ActualValue_ = providedInfo.getProperty("firewallpassword", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the password of the user account authenticating to a proxy-based firewall.";
		String[] firewallpasswordPropChoices = "".split(",");
		boolean firewallpasswordRequired = false;
		String firewallpasswordKey =  _PropertyName_.toLowerCase();
		PropertyEntry firewallpassword = null;
		if (prevProperties.containsKey(firewallpasswordKey)) {
		    firewallpassword  = prevProperties.get(firewallpasswordKey);
		    firewallpassword.description = _PropertyDescription_;
		    firewallpassword.name =  _PropertyName_;
		    firewallpassword.required = firewallpasswordRequired;
		    firewallpassword.choices = firewallpasswordPropChoices.length == 1 ? null : firewallpasswordPropChoices;
		} else {
		    firewallpassword = new PropertyEntry( _PropertyName_, _PropertyValue_, firewallpasswordRequired, _PropertyDescription_, (firewallpasswordPropChoices.length == 1 ? null : firewallpasswordPropChoices));
		}
		propertyEntries.add(firewallpassword);

		// The fallback "False" uses a capital F; a config value such as "true" would be reported
		// as written.
		_PropertyName_ = "ProxyAutoDetect";
		_ActualValue_ = providedInfo.getProperty("proxyautodetect", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether the provider checks your system proxy settings for existing proxy server configurations, rather than using a manually specified proxy server.";
		String[] proxyautodetectPropChoices = "".split(",");
		boolean proxyautodetectRequired = false;
		String proxyautodetectKey =  _PropertyName_.toLowerCase();
		PropertyEntry proxyautodetect = null;
		if (prevProperties.containsKey(proxyautodetectKey)) {
		    proxyautodetect  = prevProperties.get(proxyautodetectKey);
		    proxyautodetect.description = _PropertyDescription_;
		    proxyautodetect.name =  _PropertyName_;
		    proxyautodetect.required = proxyautodetectRequired;
		    proxyautodetect.choices = proxyautodetectPropChoices.length == 1 ? null : proxyautodetectPropChoices;
		} else {
		    proxyautodetect = new PropertyEntry( _PropertyName_, _PropertyValue_, proxyautodetectRequired, _PropertyDescription_, (proxyautodetectPropChoices.length == 1 ? null : proxyautodetectPropChoices));
		}
		propertyEntries.add(proxyautodetect);

		// Empty fallback. A config key "proxy server" would lose its space and match, while
		// "ProxyServer" keeps its capitals and would not.
		_PropertyName_ = "ProxyServer";
		_ActualValue_ = providedInfo.getProperty("proxyserver", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Identifies the hostname or IP address of the proxy server through which you want to route HTTP traffic.";
		String[] proxyserverPropChoices = "".split(",");
		boolean proxyserverRequired = false;
		String proxyserverKey =  _PropertyName_.toLowerCase();
		PropertyEntry proxyserver = null;
		if (prevProperties.containsKey(proxyserverKey)) {
		    proxyserver  = prevProperties.get(proxyserverKey);
		    proxyserver.description = _PropertyDescription_;
		    proxyserver.name =  _PropertyName_;
		    proxyserver.required = proxyserverRequired;
		    proxyserver.choices = proxyserverPropChoices.length == 1 ? null : proxyserverPropChoices;
		} else {
		    proxyserver = new PropertyEntry( _PropertyName_, _PropertyValue_, proxyserverRequired, _PropertyDescription_, (proxyserverPropChoices.length == 1 ? null : proxyserverPropChoices));
		}
		propertyEntries.add(proxyserver);

		// The fallback "80" is a string, and values are never range-checked.
		_PropertyName_ = "ProxyPort";
		_ActualValue_ = providedInfo.getProperty("proxyport", "80");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Identifies the TCP port on your specified proxy server that has been reserved for routing HTTP traffic to and from the client.";
		String[] proxyportPropChoices = "".split(",");
		boolean proxyportRequired = false;
		String proxyportKey =  _PropertyName_.toLowerCase();
		PropertyEntry proxyport = null;
		if (prevProperties.containsKey(proxyportKey)) {
		    proxyport  = prevProperties.get(proxyportKey);
		    proxyport.description = _PropertyDescription_;
		    proxyport.name =  _PropertyName_;
		    proxyport.required = proxyportRequired;
		    proxyport.choices = proxyportPropChoices.length == 1 ? null : proxyportPropChoices;
		} else {
		    proxyport = new PropertyEntry( _PropertyName_, _PropertyValue_, proxyportRequired, _PropertyDescription_, (proxyportPropChoices.length == 1 ? null : proxyportPropChoices));
		}
		propertyEntries.add(proxyport);

		// Has five choices. Its fallback, "BASIC", is written in upper case like the other
		// choices.
		_PropertyName_ = "ProxyAuthScheme";
		_ActualValue_ = providedInfo.getProperty("proxyauthscheme", "BASIC");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the authentication method the provider uses when authenticating to the proxy server specified in the ProxyServer connection property.";
		String[] proxyauthschemePropChoices = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM".split(",");
		boolean proxyauthschemeRequired = false;
		String proxyauthschemeKey =  _PropertyName_.toLowerCase();
		PropertyEntry proxyauthscheme = null;
		if (prevProperties.containsKey(proxyauthschemeKey)) {
		    proxyauthscheme  = prevProperties.get(proxyauthschemeKey);
		    proxyauthscheme.description = _PropertyDescription_;
		    proxyauthscheme.name =  _PropertyName_;
		    proxyauthscheme.required = proxyauthschemeRequired;
		    proxyauthscheme.choices = proxyauthschemePropChoices.length == 1 ? null : proxyauthschemePropChoices;
		} else {
		    proxyauthscheme = new PropertyEntry( _PropertyName_, _PropertyValue_, proxyauthschemeRequired, _PropertyDescription_, (proxyauthschemePropChoices.length == 1 ? null : proxyauthschemePropChoices));
		}
		propertyEntries.add(proxyauthscheme);

		// Paired with ProxyPassword only in its description; the code treats each entry
		// separately.
		_PropertyName_ = "ProxyUser";
		_ActualValue_ = providedInfo.getProperty("proxyuser", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Provides the username of a user account registered with the proxy server specified in the ProxyServer connection property.";
		String[] proxyuserPropChoices = "".split(",");
		boolean proxyuserRequired = false;
		String proxyuserKey =  _PropertyName_.toLowerCase();
		PropertyEntry proxyuser = null;
		if (prevProperties.containsKey(proxyuserKey)) {
		    proxyuser  = prevProperties.get(proxyuserKey);
		    proxyuser.description = _PropertyDescription_;
		    proxyuser.name =  _PropertyName_;
		    proxyuser.required = proxyuserRequired;
		    proxyuser.choices = proxyuserPropChoices.length == 1 ? null : proxyuserPropChoices;
		} else {
		    proxyuser = new PropertyEntry( _PropertyName_, _PropertyValue_, proxyuserRequired, _PropertyDescription_, (proxyuserPropChoices.length == 1 ? null : proxyuserPropChoices));
		}
		propertyEntries.add(proxyuser);

		// Echoes a supplied proxy password back as the entry's value.
		_PropertyName_ = "ProxyPassword";
		_ActualValue_ = providedInfo.getProperty("proxypassword", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the password of the user specified in the ProxyUser connection property.";
		String[] proxypasswordPropChoices = "".split(",");
		boolean proxypasswordRequired = false;
		String proxypasswordKey =  _PropertyName_.toLowerCase();
		PropertyEntry proxypassword = null;
		if (prevProperties.containsKey(proxypasswordKey)) {
		    proxypassword  = prevProperties.get(proxypasswordKey);
		    proxypassword.description = _PropertyDescription_;
		    proxypassword.name =  _PropertyName_;
		    proxypassword.required = proxypasswordRequired;
		    proxypassword.choices = proxypasswordPropChoices.length == 1 ? null : proxypasswordPropChoices;
		} else {
		    proxypassword = new PropertyEntry( _PropertyName_, _PropertyValue_, proxypasswordRequired, _PropertyDescription_, (proxypasswordPropChoices.length == 1 ? null : proxypasswordPropChoices));
		}
		propertyEntries.add(proxypassword);

		// Has four choices. The Java variable names in this block spell the name differently, but
		// the lookup key still comes from the lowercased display name, "proxyssltype".
		_PropertyName_ = "ProxySSLType";
		_ActualValue_ = providedInfo.getProperty("proxyssltype", "AUTO");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the SSL type to use when connecting to the proxy server specified in the ProxyServer connection property.";
		String[] proxysslpTypePropChoices = "AUTO,ALWAYS,NEVER,TUNNEL".split(",");
		boolean proxysslpTypeRequired = false;
		String proxysslpTypeKey =  _PropertyName_.toLowerCase();
		PropertyEntry proxysslpType = null;
		if (prevProperties.containsKey(proxysslpTypeKey)) {
		    proxysslpType  = prevProperties.get(proxysslpTypeKey);
		    proxysslpType.description = _PropertyDescription_;
		    proxysslpType.name =  _PropertyName_;
		    proxysslpType.required = proxysslpTypeRequired;
		    proxysslpType.choices = proxysslpTypePropChoices.length == 1 ? null : proxysslpTypePropChoices;
		} else {
		    proxysslpType = new PropertyEntry( _PropertyName_, _PropertyValue_, proxysslpTypeRequired, _PropertyDescription_, (proxysslpTypePropChoices.length == 1 ? null : proxysslpTypePropChoices));
		}
		propertyEntries.add(proxysslpType);

		// The value is a single string; any separators inside it are not parsed here.
		_PropertyName_ = "ProxyExceptions";
		_ActualValue_ = providedInfo.getProperty("proxyexceptions", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies a semicolon-separated list of destination hostnames or IPs that are exempt from connecting through the proxy server set in the ProxyServer connection property.";
		String[] proxyexceptionsPropChoices = "".split(",");
		boolean proxyexceptionsRequired = false;
		String proxyexceptionsKey =  _PropertyName_.toLowerCase();
		PropertyEntry proxyexceptions = null;
		if (prevProperties.containsKey(proxyexceptionsKey)) {
		    proxyexceptions  = prevProperties.get(proxyexceptionsKey);
		    proxyexceptions.description = _PropertyDescription_;
		    proxyexceptions.name =  _PropertyName_;
		    proxyexceptions.required = proxyexceptionsRequired;
		    proxyexceptions.choices = proxyexceptionsPropChoices.length == 1 ? null : proxyexceptionsPropChoices;
		} else {
		    proxyexceptions = new PropertyEntry( _PropertyName_, _PropertyValue_, proxyexceptionsRequired, _PropertyDescription_, (proxyexceptionsPropChoices.length == 1 ? null : proxyexceptionsPropChoices));
		}
		propertyEntries.add(proxyexceptions);

		// The display name is "Logfile", with a lowercase f, and the key is "logfile", the same
		// key listed in connect's optionSet.
		_PropertyName_ = "Logfile";
		_ActualValue_ = providedInfo.getProperty("logfile", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.";
		String[] logfilePropChoices = "".split(",");
		boolean logfileRequired = false;
		String logfileKey =  _PropertyName_.toLowerCase();
		PropertyEntry logfile = null;
		if (prevProperties.containsKey(logfileKey)) {
		    logfile  = prevProperties.get(logfileKey);
		    logfile.description = _PropertyDescription_;
		    logfile.name =  _PropertyName_;
		    logfile.required = logfileRequired;
		    logfile.choices = logfilePropChoices.length == 1 ? null : logfilePropChoices;
		} else {
		    logfile = new PropertyEntry( _PropertyName_, _PropertyValue_, logfileRequired, _PropertyDescription_, (logfilePropChoices.length == 1 ? null : logfilePropChoices));
		}
		propertyEntries.add(logfile);

		// The fallback "1" is text; the range given in the description is not enforced here.
		_PropertyName_ = "Verbosity";
		_ActualValue_ = providedInfo.getProperty("verbosity", "1");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.";
		String[] verbosityPropChoices = "".split(",");
		boolean verbosityRequired = false;
		String verbosityKey =  _PropertyName_.toLowerCase();
		PropertyEntry verbosity = null;
		if (prevProperties.containsKey(verbosityKey)) {
		    verbosity  = prevProperties.get(verbosityKey);
		    verbosity.description = _PropertyDescription_;
		    verbosity.name =  _PropertyName_;
		    verbosity.required = verbosityRequired;
		    verbosity.choices = verbosityPropChoices.length == 1 ? null : verbosityPropChoices;
		} else {
		    verbosity = new PropertyEntry( _PropertyName_, _PropertyValue_, verbosityRequired, _PropertyDescription_, (verbosityPropChoices.length == 1 ? null : verbosityPropChoices));
		}
		propertyEntries.add(verbosity);

		// Empty fallback, so with no value given the entry reports "".
		_PropertyName_ = "LogModules";
		_ActualValue_ = providedInfo.getProperty("logmodules", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.";
		String[] logmodulesPropChoices = "".split(",");
		boolean logmodulesRequired = false;
		String logmodulesKey =  _PropertyName_.toLowerCase();
		PropertyEntry logmodules = null;
		if (prevProperties.containsKey(logmodulesKey)) {
		    logmodules  = prevProperties.get(logmodulesKey);
		    logmodules.description = _PropertyDescription_;
		    logmodules.name =  _PropertyName_;
		    logmodules.required = logmodulesRequired;
		    logmodules.choices = logmodulesPropChoices.length == 1 ? null : logmodulesPropChoices;
		} else {
		    logmodules = new PropertyEntry( _PropertyName_, _PropertyValue_, logmodulesRequired, _PropertyDescription_, (logmodulesPropChoices.length == 1 ? null : logmodulesPropChoices));
		}
		propertyEntries.add(logmodules);

		// The fallback "100MB" mixes digits and a unit in one string, and it is reported
		// unchanged.
		_PropertyName_ = "MaxLogFileSize";
		_ActualValue_ = providedInfo.getProperty("maxlogfilesize", "100MB");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.";
		String[] maxlogfilesizePropChoices = "".split(",");
		boolean maxlogfilesizeRequired = false;
		String maxlogfilesizeKey =  _PropertyName_.toLowerCase();
		PropertyEntry maxlogfilesize = null;
		if (prevProperties.containsKey(maxlogfilesizeKey)) {
		    maxlogfilesize  = prevProperties.get(maxlogfilesizeKey);
		    maxlogfilesize.description = _PropertyDescription_;
		    maxlogfilesize.name =  _PropertyName_;
		    maxlogfilesize.required = maxlogfilesizeRequired;
		    maxlogfilesize.choices = maxlogfilesizePropChoices.length == 1 ? null : maxlogfilesizePropChoices;
		} else {
		    maxlogfilesize = new PropertyEntry( _PropertyName_, _PropertyValue_, maxlogfilesizeRequired, _PropertyDescription_, (maxlogfilesizePropChoices.length == 1 ? null : maxlogfilesizePropChoices));
		}
		propertyEntries.add(maxlogfilesize);

		// The fallback is "-1". Negative values pass through as text because nothing here parses
		// them.
		_PropertyName_ = "MaxLogFileCount";
		_ActualValue_ = providedInfo.getProperty("maxlogfilecount", "-1");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.";
		String[] maxlogfilecountPropChoices = "".split(",");
		boolean maxlogfilecountRequired = false;
		String maxlogfilecountKey =  _PropertyName_.toLowerCase();
		PropertyEntry maxlogfilecount = null;
		if (prevProperties.containsKey(maxlogfilecountKey)) {
		    maxlogfilecount  = prevProperties.get(maxlogfilecountKey);
		    maxlogfilecount.description = _PropertyDescription_;
		    maxlogfilecount.name =  _PropertyName_;
		    maxlogfilecount.required = maxlogfilecountRequired;
		    maxlogfilecount.choices = maxlogfilecountPropChoices.length == 1 ? null : maxlogfilecountPropChoices;
		} else {
		    maxlogfilecount = new PropertyEntry( _PropertyName_, _PropertyValue_, maxlogfilecountRequired, _PropertyDescription_, (maxlogfilecountPropChoices.length == 1 ? null : maxlogfilecountPropChoices));
		}
		propertyEntries.add(maxlogfilecount);

		// Another unexpanded %APPDATA% path fallback, reported literally.
		_PropertyName_ = "Location";
		_ActualValue_ = providedInfo.getProperty("location", "%APPDATA%\\CData\\FinancialForce Data Provider\\Schema");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.";
		String[] locationPropChoices = "".split(",");
		boolean locationRequired = false;
		String locationKey =  _PropertyName_.toLowerCase();
		PropertyEntry location = null;
		if (prevProperties.containsKey(locationKey)) {
		    location  = prevProperties.get(locationKey);
		    location.description = _PropertyDescription_;
		    location.name =  _PropertyName_;
		    location.required = locationRequired;
		    location.choices = locationPropChoices.length == 1 ? null : locationPropChoices;
		} else {
		    location = new PropertyEntry( _PropertyName_, _PropertyValue_, locationRequired, _PropertyDescription_, (locationPropChoices.length == 1 ? null : locationPropChoices));
		}
		propertyEntries.add(location);

		// A comma list in the value is not split into choices; only the choice string in each
		// block is split.
		_PropertyName_ = "BrowsableSchemas";
		_ActualValue_ = providedInfo.getProperty("browsableschemas", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .";
		String[] browsableschemasPropChoices = "".split(",");
		boolean browsableschemasRequired = false;
		String browsableschemasKey =  _PropertyName_.toLowerCase();
		PropertyEntry browsableschemas = null;
		if (prevProperties.containsKey(browsableschemasKey)) {
		    browsableschemas  = prevProperties.get(browsableschemasKey);
		    browsableschemas.description = _PropertyDescription_;
		    browsableschemas.name =  _PropertyName_;
		    browsableschemas.required = browsableschemasRequired;
		    browsableschemas.choices = browsableschemasPropChoices.length == 1 ? null : browsableschemasPropChoices;
		} else {
		    browsableschemas = new PropertyEntry( _PropertyName_, _PropertyValue_, browsableschemasRequired, _PropertyDescription_, (browsableschemasPropChoices.length == 1 ? null : browsableschemasPropChoices));
		}
		propertyEntries.add(browsableschemas);

		// Works like BrowsableSchemas: the value is one opaque string.
		_PropertyName_ = "Tables";
		_ActualValue_ = providedInfo.getProperty("tables", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .";
		String[] tablesPropChoices = "".split(",");
		boolean tablesRequired = false;
		String tablesKey =  _PropertyName_.toLowerCase();
		PropertyEntry tables = null;
		if (prevProperties.containsKey(tablesKey)) {
		    tables  = prevProperties.get(tablesKey);
		    tables.description = _PropertyDescription_;
		    tables.name =  _PropertyName_;
		    tables.required = tablesRequired;
		    tables.choices = tablesPropChoices.length == 1 ? null : tablesPropChoices;
		} else {
		    tables = new PropertyEntry( _PropertyName_, _PropertyValue_, tablesRequired, _PropertyDescription_, (tablesPropChoices.length == 1 ? null : tablesPropChoices));
		}
		propertyEntries.add(tables);

		// Empty fallback, optional, with no choices.
		_PropertyName_ = "Views";
		_ActualValue_ = providedInfo.getProperty("views", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .";
		String[] viewsPropChoices = "".split(",");
		boolean viewsRequired = false;
		String viewsKey =  _PropertyName_.toLowerCase();
		PropertyEntry views = null;
		if (prevProperties.containsKey(viewsKey)) {
		    views  = prevProperties.get(viewsKey);
		    views.description = _PropertyDescription_;
		    views.name =  _PropertyName_;
		    views.required = viewsRequired;
		    views.choices = viewsPropChoices.length == 1 ? null : viewsPropChoices;
		} else {
		    views = new PropertyEntry( _PropertyName_, _PropertyValue_, viewsRequired, _PropertyDescription_, (viewsPropChoices.length == 1 ? null : viewsPropChoices));
		}
		propertyEntries.add(views);

		// The fallback "False" is text. AutoCache and the other cache entries are reported
		// independently of one another.
		_PropertyName_ = "AutoCache";
		_ActualValue_ = providedInfo.getProperty("autocache", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.";
		String[] autocachePropChoices = "".split(",");
		boolean autocacheRequired = false;
		String autocacheKey =  _PropertyName_.toLowerCase();
		PropertyEntry autocache = null;
		if (prevProperties.containsKey(autocacheKey)) {
		    autocache  = prevProperties.get(autocacheKey);
		    autocache.description = _PropertyDescription_;
		    autocache.name =  _PropertyName_;
		    autocache.required = autocacheRequired;
		    autocache.choices = autocachePropChoices.length == 1 ? null : autocachePropChoices;
		} else {
		    autocache = new PropertyEntry( _PropertyName_, _PropertyValue_, autocacheRequired, _PropertyDescription_, (autocachePropChoices.length == 1 ? null : autocachePropChoices));
		}
		propertyEntries.add(autocache);

		// Empty fallback. The driver class named by the value is neither loaded nor checked here.
		_PropertyName_ = "CacheDriver";
		_ActualValue_ = providedInfo.getProperty("cachedriver", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "The driver class of a JDBC driver. The specified driver is used to connect to the target database for all caching operations.";
		String[] cachedriverPropChoices = "".split(",");
		boolean cachedriverRequired = false;
		String cachedriverKey =  _PropertyName_.toLowerCase();
		PropertyEntry cachedriver = null;
		if (prevProperties.containsKey(cachedriverKey)) {
		    cachedriver  = prevProperties.get(cachedriverKey);
		    cachedriver.description = _PropertyDescription_;
		    cachedriver.name =  _PropertyName_;
		    cachedriver.required = cachedriverRequired;
		    cachedriver.choices = cachedriverPropChoices.length == 1 ? null : cachedriverPropChoices;
		} else {
		    cachedriver = new PropertyEntry( _PropertyName_, _PropertyValue_, cachedriverRequired, _PropertyDescription_, (cachedriverPropChoices.length == 1 ? null : cachedriverPropChoices));
		}
		propertyEntries.add(cachedriver);

		// A connection string in the value is reported as one string and is not parsed into parts.
		_PropertyName_ = "CacheConnection";
		_ActualValue_ = providedInfo.getProperty("cacheconnection", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the connection string for the specified cache database.";
		String[] cacheconnectionPropChoices = "".split(",");
		boolean cacheconnectionRequired = false;
		String cacheconnectionKey =  _PropertyName_.toLowerCase();
		PropertyEntry cacheconnection = null;
		if (prevProperties.containsKey(cacheconnectionKey)) {
		    cacheconnection  = prevProperties.get(cacheconnectionKey);
		    cacheconnection.description = _PropertyDescription_;
		    cacheconnection.name =  _PropertyName_;
		    cacheconnection.required = cacheconnectionRequired;
		    cacheconnection.choices = cacheconnectionPropChoices.length == 1 ? null : cacheconnectionPropChoices;
		} else {
		    cacheconnection = new PropertyEntry( _PropertyName_, _PropertyValue_, cacheconnectionRequired, _PropertyDescription_, (cacheconnectionPropChoices.length == 1 ? null : cacheconnectionPropChoices));
		}
		propertyEntries.add(cacheconnection);

		// This fallback path has no file name at its end, unlike the other %APPDATA% fallbacks.
		_PropertyName_ = "CacheLocation";
		_ActualValue_ = providedInfo.getProperty("cachelocation", "%APPDATA%\\CData\\FinancialForce Data Provider");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the path to the cache when caching to a file.";
		String[] cachelocationPropChoices = "".split(",");
		boolean cachelocationRequired = false;
		String cachelocationKey =  _PropertyName_.toLowerCase();
		PropertyEntry cachelocation = null;
		if (prevProperties.containsKey(cachelocationKey)) {
		    cachelocation  = prevProperties.get(cachelocationKey);
		    cachelocation.description = _PropertyDescription_;
		    cachelocation.name =  _PropertyName_;
		    cachelocation.required = cachelocationRequired;
		    cachelocation.choices = cachelocationPropChoices.length == 1 ? null : cachelocationPropChoices;
		} else {
		    cachelocation = new PropertyEntry( _PropertyName_, _PropertyValue_, cachelocationRequired, _PropertyDescription_, (cachelocationPropChoices.length == 1 ? null : cachelocationPropChoices));
		}
		propertyEntries.add(cachelocation);

		// The fallback "600" is text. The dependency stated in the description is not checked in
		// code.
		_PropertyName_ = "CacheTolerance";
		_ActualValue_ = providedInfo.getProperty("cachetolerance", "600");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.";
		String[] cachetolerancePropChoices = "".split(",");
		boolean cachetoleranceRequired = false;
		String cachetoleranceKey =  _PropertyName_.toLowerCase();
		PropertyEntry cachetolerance = null;
		if (prevProperties.containsKey(cachetoleranceKey)) {
		    cachetolerance  = prevProperties.get(cachetoleranceKey);
		    cachetolerance.description = _PropertyDescription_;
		    cachetolerance.name =  _PropertyName_;
		    cachetolerance.required = cachetoleranceRequired;
		    cachetolerance.choices = cachetolerancePropChoices.length == 1 ? null : cachetolerancePropChoices;
		} else {
		    cachetolerance = new PropertyEntry( _PropertyName_, _PropertyValue_, cachetoleranceRequired, _PropertyDescription_, (cachetolerancePropChoices.length == 1 ? null : cachetolerancePropChoices));
		}
		propertyEntries.add(cachetolerance);

		// "offline" is both the lookup key and an entry in connect's optionSet.
		_PropertyName_ = "Offline";
		_ActualValue_ = providedInfo.getProperty("offline", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Gets the data from the specified cache database instead of live Certinia data.";
		String[] offlinePropChoices = "".split(",");
		boolean offlineRequired = false;
		String offlineKey =  _PropertyName_.toLowerCase();
		PropertyEntry offline = null;
		if (prevProperties.containsKey(offlineKey)) {
		    offline  = prevProperties.get(offlineKey);
		    offline.description = _PropertyDescription_;
		    offline.name =  _PropertyName_;
		    offline.required = offlineRequired;
		    offline.choices = offlinePropChoices.length == 1 ? null : offlinePropChoices;
		} else {
		    offline = new PropertyEntry( _PropertyName_, _PropertyValue_, offlineRequired, _PropertyDescription_, (offlinePropChoices.length == 1 ? null : offlinePropChoices));
		}
		propertyEntries.add(offline);

		// The fallback "False" is reported verbatim.
		_PropertyName_ = "CacheMetadata";
		_ActualValue_ = providedInfo.getProperty("cachemetadata", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Determines whether the provider caches table metadata to a file-based cache database.";
		String[] cachemetadataPropChoices = "".split(",");
		boolean cachemetadataRequired = false;
		String cachemetadataKey =  _PropertyName_.toLowerCase();
		PropertyEntry cachemetadata = null;
		if (prevProperties.containsKey(cachemetadataKey)) {
		    cachemetadata  = prevProperties.get(cachemetadataKey);
		    cachemetadata.description = _PropertyDescription_;
		    cachemetadata.name =  _PropertyName_;
		    cachemetadata.required = cachemetadataRequired;
		    cachemetadata.choices = cachemetadataPropChoices.length == 1 ? null : cachemetadataPropChoices;
		} else {
		    cachemetadata = new PropertyEntry( _PropertyName_, _PropertyValue_, cachemetadataRequired, _PropertyDescription_, (cachemetadataPropChoices.length == 1 ? null : cachemetadataPropChoices));
		}
		propertyEntries.add(cachemetadata);

		// The fallback is lowercase "false", which differs in case from neighbouring entries,
		// since values keep their exact spelling.
		_PropertyName_ = "AllOrNone";
		_ActualValue_ = providedInfo.getProperty("allornone", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether all insert, update, or delete operations in a request should fail if any individual record fails.";
		String[] allornonePropChoices = "".split(",");
		boolean allornoneRequired = false;
		String allornoneKey =  _PropertyName_.toLowerCase();
		PropertyEntry allornone = null;
		if (prevProperties.containsKey(allornoneKey)) {
		    allornone  = prevProperties.get(allornoneKey);
		    allornone.description = _PropertyDescription_;
		    allornone.name =  _PropertyName_;
		    allornone.required = allornoneRequired;
		    allornone.choices = allornonePropChoices.length == 1 ? null : allornonePropChoices;
		} else {
		    allornone = new PropertyEntry( _PropertyName_, _PropertyValue_, allornoneRequired, _PropertyDescription_, (allornonePropChoices.length == 1 ? null : allornonePropChoices));
		}
		propertyEntries.add(allornone);

		// A config entry "archivemode" would override the caller's value in the report.
		_PropertyName_ = "ArchiveMode";
		_ActualValue_ = providedInfo.getProperty("archivemode", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether to include deleted and archived records in standard SELECT queries.";
		String[] archivemodePropChoices = "".split(",");
		boolean archivemodeRequired = false;
		String archivemodeKey =  _PropertyName_.toLowerCase();
		PropertyEntry archivemode = null;
		if (prevProperties.containsKey(archivemodeKey)) {
		    archivemode  = prevProperties.get(archivemodeKey);
		    archivemode.description = _PropertyDescription_;
		    archivemode.name =  _PropertyName_;
		    archivemode.required = archivemodeRequired;
		    archivemode.choices = archivemodePropChoices.length == 1 ? null : archivemodePropChoices;
		} else {
		    archivemode = new PropertyEntry( _PropertyName_, _PropertyValue_, archivemodeRequired, _PropertyDescription_, (archivemodePropChoices.length == 1 ? null : archivemodePropChoices));
		}
		propertyEntries.add(archivemode);

		// The display name has a capital T in "LifeTime", but the key is the lowercased
		// "connectionlifetime" and does not depend on that casing.
		_PropertyName_ = "ConnectionLifeTime";
		_ActualValue_ = providedInfo.getProperty("connectionlifetime", "0");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum lifetime of a connection in seconds. When the specified time elapses, the provider closes the connection.";
		String[] connectionlifetimePropChoices = "".split(",");
		boolean connectionlifetimeRequired = false;
		String connectionlifetimeKey =  _PropertyName_.toLowerCase();
		PropertyEntry connectionlifetime = null;
		if (prevProperties.containsKey(connectionlifetimeKey)) {
		    connectionlifetime  = prevProperties.get(connectionlifetimeKey);
		    connectionlifetime.description = _PropertyDescription_;
		    connectionlifetime.name =  _PropertyName_;
		    connectionlifetime.required = connectionlifetimeRequired;
		    connectionlifetime.choices = connectionlifetimePropChoices.length == 1 ? null : connectionlifetimePropChoices;
		} else {
		    connectionlifetime = new PropertyEntry( _PropertyName_, _PropertyValue_, connectionlifetimeRequired, _PropertyDescription_, (connectionlifetimePropChoices.length == 1 ? null : connectionlifetimePropChoices));
		}
		propertyEntries.add(connectionlifetime);

		// The fallback "False" is text; nothing connects during getPropertyInfo.
		_PropertyName_ = "ConnectOnOpen";
		_ActualValue_ = providedInfo.getProperty("connectonopen", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether the provider establishes a connection to Certinia immediately upon opening the connection. Set ConnectOnOpen to True if immediate connectivity verification is necessary.";
		String[] connectonopenPropChoices = "".split(",");
		boolean connectonopenRequired = false;
		String connectonopenKey =  _PropertyName_.toLowerCase();
		PropertyEntry connectonopen = null;
		if (prevProperties.containsKey(connectonopenKey)) {
		    connectonopen  = prevProperties.get(connectonopenKey);
		    connectonopen.description = _PropertyDescription_;
		    connectonopen.name =  _PropertyName_;
		    connectonopen.required = connectonopenRequired;
		    connectonopen.choices = connectonopenPropChoices.length == 1 ? null : connectonopenPropChoices;
		} else {
		    connectonopen = new PropertyEntry( _PropertyName_, _PropertyValue_, connectonopenRequired, _PropertyDescription_, (connectonopenPropChoices.length == 1 ? null : connectonopenPropChoices));
		}
		propertyEntries.add(connectonopen);

		// Optional, with no choices and a "False" fallback.
		_PropertyName_ = "ContinueOnAlterException";
		_ActualValue_ = providedInfo.getProperty("continueonalterexception", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether the provider should continue executing subsequent ALTER statements after one fails.";
		String[] continueonalterexceptionPropChoices = "".split(",");
		boolean continueonalterexceptionRequired = false;
		String continueonalterexceptionKey =  _PropertyName_.toLowerCase();
		PropertyEntry continueonalterexception = null;
		if (prevProperties.containsKey(continueonalterexceptionKey)) {
		    continueonalterexception  = prevProperties.get(continueonalterexceptionKey);
		    continueonalterexception.description = _PropertyDescription_;
		    continueonalterexception.name =  _PropertyName_;
		    continueonalterexception.required = continueonalterexceptionRequired;
		    continueonalterexception.choices = continueonalterexceptionPropChoices.length == 1 ? null : continueonalterexceptionPropChoices;
		} else {
		    continueonalterexception = new PropertyEntry( _PropertyName_, _PropertyValue_, continueonalterexceptionRequired, _PropertyDescription_, (continueonalterexceptionPropChoices.length == 1 ? null : continueonalterexceptionPropChoices));
		}
		propertyEntries.add(continueonalterexception);

		// The fallback is lowercase "false", kept as written.
		_PropertyName_ = "ExposeConceptualEntities";
		_ActualValue_ = providedInfo.getProperty("exposeconceptualentities", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether Certinia Record Types should be exposed as separate tables.";
		String[] exposeconceptualentitiesPropChoices = "".split(",");
		boolean exposeconceptualentitiesRequired = false;
		String exposeconceptualentitiesKey =  _PropertyName_.toLowerCase();
		PropertyEntry exposeconceptualentities = null;
		if (prevProperties.containsKey(exposeconceptualentitiesKey)) {
		    exposeconceptualentities  = prevProperties.get(exposeconceptualentitiesKey);
		    exposeconceptualentities.description = _PropertyDescription_;
		    exposeconceptualentities.name =  _PropertyName_;
		    exposeconceptualentities.required = exposeconceptualentitiesRequired;
		    exposeconceptualentities.choices = exposeconceptualentitiesPropChoices.length == 1 ? null : exposeconceptualentitiesPropChoices;
		} else {
		    exposeconceptualentities = new PropertyEntry( _PropertyName_, _PropertyValue_, exposeconceptualentitiesRequired, _PropertyDescription_, (exposeconceptualentitiesPropChoices.length == 1 ? null : exposeconceptualentitiesPropChoices));
		}
		propertyEntries.add(exposeconceptualentities);

		// Has eight choices, some of which contain underscores. Canonicalization in connect strips
		// underscores from keys only, never from values.
		_PropertyName_ = "FilterScope";
		_ActualValue_ = providedInfo.getProperty("filterscope", "None");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies an optional scope to limit the records returned in queries using Salesforce's USING SCOPE keyword.";
		String[] filterscopePropChoices = "None,Delegated,Everything,Mine,MineAndMyGroups,My_Territory,My_Team_Territory,Team".split(",");
		boolean filterscopeRequired = false;
		String filterscopeKey =  _PropertyName_.toLowerCase();
		PropertyEntry filterscope = null;
		if (prevProperties.containsKey(filterscopeKey)) {
		    filterscope  = prevProperties.get(filterscopeKey);
		    filterscope.description = _PropertyDescription_;
		    filterscope.name =  _PropertyName_;
		    filterscope.required = filterscopeRequired;
		    filterscope.choices = filterscopePropChoices.length == 1 ? null : filterscopePropChoices;
		} else {
		    filterscope = new PropertyEntry( _PropertyName_, _PropertyValue_, filterscopeRequired, _PropertyDescription_, (filterscopePropChoices.length == 1 ? null : filterscopePropChoices));
		}
		propertyEntries.add(filterscope);

		// The lookup key "includeitemurl" loses all case information from the display name
		// "IncludeItemURL".
		_PropertyName_ = "IncludeItemURL";
		_ActualValue_ = providedInfo.getProperty("includeitemurl", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Boolean determining if the ItemURL column should be exposed for every table.";
		String[] includeitemurlPropChoices = "".split(",");
		boolean includeitemurlRequired = false;
		String includeitemurlKey =  _PropertyName_.toLowerCase();
		PropertyEntry includeitemurl = null;
		if (prevProperties.containsKey(includeitemurlKey)) {
		    includeitemurl  = prevProperties.get(includeitemurlKey);
		    includeitemurl.description = _PropertyDescription_;
		    includeitemurl.name =  _PropertyName_;
		    includeitemurl.required = includeitemurlRequired;
		    includeitemurl.choices = includeitemurlPropChoices.length == 1 ? null : includeitemurlPropChoices;
		} else {
		    includeitemurl = new PropertyEntry( _PropertyName_, _PropertyValue_, includeitemurlRequired, _PropertyDescription_, (includeitemurlPropChoices.length == 1 ? null : includeitemurlPropChoices));
		}
		propertyEntries.add(includeitemurl);

		// Has five choices, with "NONE" as the fallback and first choice.
		_PropertyName_ = "IncludeMetadataDescription";
		_ActualValue_ = providedInfo.getProperty("includemetadatadescription", "NONE");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether to retrieve descriptions for columns, tables, or both from the Salesforce Metadata API.";
		String[] includemetadatadescriptionPropChoices = "NONE,Blank,Columns,Tables,TablesAndColumns".split(",");
		boolean includemetadatadescriptionRequired = false;
		String includemetadatadescriptionKey =  _PropertyName_.toLowerCase();
		PropertyEntry includemetadatadescription = null;
		if (prevProperties.containsKey(includemetadatadescriptionKey)) {
		    includemetadatadescription  = prevProperties.get(includemetadatadescriptionKey);
		    includemetadatadescription.description = _PropertyDescription_;
		    includemetadatadescription.name =  _PropertyName_;
		    includemetadatadescription.required = includemetadatadescriptionRequired;
		    includemetadatadescription.choices = includemetadatadescriptionPropChoices.length == 1 ? null : includemetadatadescriptionPropChoices;
		} else {
		    includemetadatadescription = new PropertyEntry( _PropertyName_, _PropertyValue_, includemetadatadescriptionRequired, _PropertyDescription_, (includemetadatadescriptionPropChoices.length == 1 ? null : includemetadatadescriptionPropChoices));
		}
		propertyEntries.add(includemetadatadescription);

		// Optional, with a lowercase "false" fallback.
		_PropertyName_ = "IncludeReports";
		_ActualValue_ = providedInfo.getProperty("includereports", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether Certinia Reports should be exposed as views in the schema.";
		String[] includereportsPropChoices = "".split(",");
		boolean includereportsRequired = false;
		String includereportsKey =  _PropertyName_.toLowerCase();
		PropertyEntry includereports = null;
		if (prevProperties.containsKey(includereportsKey)) {
		    includereports  = prevProperties.get(includereportsKey);
		    includereports.description = _PropertyDescription_;
		    includereports.name =  _PropertyName_;
		    includereports.required = includereportsRequired;
		    includereports.choices = includereportsPropChoices.length == 1 ? null : includereportsPropChoices;
		} else {
		    includereports = new PropertyEntry( _PropertyName_, _PropertyValue_, includereportsRequired, _PropertyDescription_, (includereportsPropChoices.length == 1 ? null : includereportsPropChoices));
		}
		propertyEntries.add(includereports);

		// The fallback "-1" is text and is never compared numerically here.
		_PropertyName_ = "MaxRows";
		_ActualValue_ = providedInfo.getProperty("maxrows", "-1");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.";
		String[] maxrowsPropChoices = "".split(",");
		boolean maxrowsRequired = false;
		String maxrowsKey =  _PropertyName_.toLowerCase();
		PropertyEntry maxrows = null;
		if (prevProperties.containsKey(maxrowsKey)) {
		    maxrows  = prevProperties.get(maxrowsKey);
		    maxrows.description = _PropertyDescription_;
		    maxrows.name =  _PropertyName_;
		    maxrows.required = maxrowsRequired;
		    maxrows.choices = maxrowsPropChoices.length == 1 ? null : maxrowsPropChoices;
		} else {
		    maxrows = new PropertyEntry( _PropertyName_, _PropertyValue_, maxrowsRequired, _PropertyDescription_, (maxrowsPropChoices.length == 1 ? null : maxrowsPropChoices));
		}
		propertyEntries.add(maxrows);

		// Has two choices, and its fallback "IGNORE" is the first.
		_PropertyName_ = "NullBooleanBehavior";
		_ActualValue_ = providedInfo.getProperty("nullbooleanbehavior", "IGNORE");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "This property determines how the NULL values should be treated for the Boolean columns.";
		String[] nullbooleanbehaviorPropChoices = "IGNORE,FALSE".split(",");
		boolean nullbooleanbehaviorRequired = false;
		String nullbooleanbehaviorKey =  _PropertyName_.toLowerCase();
		PropertyEntry nullbooleanbehavior = null;
		if (prevProperties.containsKey(nullbooleanbehaviorKey)) {
		    nullbooleanbehavior  = prevProperties.get(nullbooleanbehaviorKey);
		    nullbooleanbehavior.description = _PropertyDescription_;
		    nullbooleanbehavior.name =  _PropertyName_;
		    nullbooleanbehavior.required = nullbooleanbehaviorRequired;
		    nullbooleanbehavior.choices = nullbooleanbehaviorPropChoices.length == 1 ? null : nullbooleanbehaviorPropChoices;
		} else {
		    nullbooleanbehavior = new PropertyEntry( _PropertyName_, _PropertyValue_, nullbooleanbehaviorRequired, _PropertyDescription_, (nullbooleanbehaviorPropChoices.length == 1 ? null : nullbooleanbehaviorPropChoices));
		}
		propertyEntries.add(nullbooleanbehavior);

		// Holds free-form text reported as one string; nothing here splits or validates it.
		_PropertyName_ = "Other";
		_ActualValue_ = providedInfo.getProperty("other", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.";
		String[] otherPropChoices = "".split(",");
		boolean otherRequired = false;
		String otherKey =  _PropertyName_.toLowerCase();
		PropertyEntry other = null;
		if (prevProperties.containsKey(otherKey)) {
		    other  = prevProperties.get(otherKey);
		    other.description = _PropertyDescription_;
		    other.name =  _PropertyName_;
		    other.required = otherRequired;
		    other.choices = otherPropChoices.length == 1 ? null : otherPropChoices;
		} else {
		    other = new PropertyEntry( _PropertyName_, _PropertyValue_, otherRequired, _PropertyDescription_, (otherPropChoices.length == 1 ? null : otherPropChoices));
		}
		propertyEntries.add(other);

		// The fallback "60" is text. The requirement mentioned in the description is not enforced
		// in code.
		_PropertyName_ = "PoolIdleTimeout";
		_ActualValue_ = providedInfo.getProperty("poolidletimeout", "60");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum idle time, in seconds, that a connection can remain in the pool before being closed.  Requires UseConnectionPooling=True.";
		String[] poolidletimeoutPropChoices = "".split(",");
		boolean poolidletimeoutRequired = false;
		String poolidletimeoutKey =  _PropertyName_.toLowerCase();
		PropertyEntry poolidletimeout = null;
		if (prevProperties.containsKey(poolidletimeoutKey)) {
		    poolidletimeout  = prevProperties.get(poolidletimeoutKey);
		    poolidletimeout.description = _PropertyDescription_;
		    poolidletimeout.name =  _PropertyName_;
		    poolidletimeout.required = poolidletimeoutRequired;
		    poolidletimeout.choices = poolidletimeoutPropChoices.length == 1 ? null : poolidletimeoutPropChoices;
		} else {
		    poolidletimeout = new PropertyEntry( _PropertyName_, _PropertyValue_, poolidletimeoutRequired, _PropertyDescription_, (poolidletimeoutPropChoices.length == 1 ? null : poolidletimeoutPropChoices));
		}
		propertyEntries.add(poolidletimeout);

		// The fallback "100" is text; nothing compares it with PoolMinSize.
		_PropertyName_ = "PoolMaxSize";
		_ActualValue_ = providedInfo.getProperty("poolmaxsize", "100");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum number of connections allowed in the connection pool.";
		String[] poolmaxsizePropChoices = "".split(",");
		boolean poolmaxsizeRequired = false;
		String poolmaxsizeKey =  _PropertyName_.toLowerCase();
		PropertyEntry poolmaxsize = null;
		if (prevProperties.containsKey(poolmaxsizeKey)) {
		    poolmaxsize  = prevProperties.get(poolmaxsizeKey);
		    poolmaxsize.description = _PropertyDescription_;
		    poolmaxsize.name =  _PropertyName_;
		    poolmaxsize.required = poolmaxsizeRequired;
		    poolmaxsize.choices = poolmaxsizePropChoices.length == 1 ? null : poolmaxsizePropChoices;
		} else {
		    poolmaxsize = new PropertyEntry( _PropertyName_, _PropertyValue_, poolmaxsizeRequired, _PropertyDescription_, (poolmaxsizePropChoices.length == 1 ? null : poolmaxsizePropChoices));
		}
		propertyEntries.add(poolmaxsize);

		// The fallback "1" is text. A config entry "poolminsize" would replace any caller value.
		_PropertyName_ = "PoolMinSize";
		_ActualValue_ = providedInfo.getProperty("poolminsize", "1");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the minimum number of connections to be maintained in the connection pool at all times.";
		String[] poolminsizePropChoices = "".split(",");
		boolean poolminsizeRequired = false;
		String poolminsizeKey =  _PropertyName_.toLowerCase();
		PropertyEntry poolminsize = null;
		if (prevProperties.containsKey(poolminsizeKey)) {
		    poolminsize  = prevProperties.get(poolminsizeKey);
		    poolminsize.description = _PropertyDescription_;
		    poolminsize.name =  _PropertyName_;
		    poolminsize.required = poolminsizeRequired;
		    poolminsize.choices = poolminsizePropChoices.length == 1 ? null : poolminsizePropChoices;
		} else {
		    poolminsize = new PropertyEntry( _PropertyName_, _PropertyValue_, poolminsizeRequired, _PropertyDescription_, (poolminsizePropChoices.length == 1 ? null : poolminsizePropChoices));
		}
		propertyEntries.add(poolminsize);

		// The fallback "60" is text and optional.
		_PropertyName_ = "PoolWaitTime";
		_ActualValue_ = providedInfo.getProperty("poolwaittime", "60");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum number of seconds a connection request waits for an available connection in the pool. If the wait exceeds this time, an error is returned.";
		String[] poolwaittimePropChoices = "".split(",");
		boolean poolwaittimeRequired = false;
		String poolwaittimeKey =  _PropertyName_.toLowerCase();
		PropertyEntry poolwaittime = null;
		if (prevProperties.containsKey(poolwaittimeKey)) {
		    poolwaittime  = prevProperties.get(poolwaittimeKey);
		    poolwaittime.description = _PropertyDescription_;
		    poolwaittime.name =  _PropertyName_;
		    poolwaittime.required = poolwaittimeRequired;
		    poolwaittime.choices = poolwaittimePropChoices.length == 1 ? null : poolwaittimePropChoices;
		} else {
		    poolwaittime = new PropertyEntry( _PropertyName_, _PropertyValue_, poolwaittimeRequired, _PropertyDescription_, (poolwaittimePropChoices.length == 1 ? null : poolwaittimePropChoices));
		}
		propertyEntries.add(poolwaittime);

		// The value format shown in the description is not parsed or checked here.
		_PropertyName_ = "PseudoColumns";
		_ActualValue_ = providedInfo.getProperty("pseudocolumns", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.";
		String[] pseudocolumnsPropChoices = "".split(",");
		boolean pseudocolumnsRequired = false;
		String pseudocolumnsKey =  _PropertyName_.toLowerCase();
		PropertyEntry pseudocolumns = null;
		if (prevProperties.containsKey(pseudocolumnsKey)) {
		    pseudocolumns  = prevProperties.get(pseudocolumnsKey);
		    pseudocolumns.description = _PropertyDescription_;
		    pseudocolumns.name =  _PropertyName_;
		    pseudocolumns.required = pseudocolumnsRequired;
		    pseudocolumns.choices = pseudocolumnsPropChoices.length == 1 ? null : pseudocolumnsPropChoices;
		} else {
		    pseudocolumns = new PropertyEntry( _PropertyName_, _PropertyValue_, pseudocolumnsRequired, _PropertyDescription_, (pseudocolumnsPropChoices.length == 1 ? null : pseudocolumnsPropChoices));
		}
		propertyEntries.add(pseudocolumns);

		// The fallback is lowercase "false", reported verbatim.
		_PropertyName_ = "QueryPassthrough";
		_ActualValue_ = providedInfo.getProperty("querypassthrough", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether to allow SOQL queries to be passed directly to Salesforce instead of translating SQL queries into SOQL.";
		String[] querypassthroughPropChoices = "".split(",");
		boolean querypassthroughRequired = false;
		String querypassthroughKey =  _PropertyName_.toLowerCase();
		PropertyEntry querypassthrough = null;
		if (prevProperties.containsKey(querypassthroughKey)) {
		    querypassthrough  = prevProperties.get(querypassthroughKey);
		    querypassthrough.description = _PropertyDescription_;
		    querypassthrough.name =  _PropertyName_;
		    querypassthrough.required = querypassthroughRequired;
		    querypassthrough.choices = querypassthroughPropChoices.length == 1 ? null : querypassthroughPropChoices;
		} else {
		    querypassthrough = new PropertyEntry( _PropertyName_, _PropertyValue_, querypassthroughRequired, _PropertyDescription_, (querypassthroughPropChoices.length == 1 ? null : querypassthroughPropChoices));
		}
		propertyEntries.add(querypassthrough);

		// The display name is "Readonly", and the key "readonly" matches connect's optionSet
		// entry.
		_PropertyName_ = "Readonly";
		_ActualValue_ = providedInfo.getProperty("readonly", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Toggles read-only access to Certinia from the provider.";
		String[] readonlyPropChoices = "".split(",");
		boolean readonlyRequired = false;
		String readonlyKey =  _PropertyName_.toLowerCase();
		PropertyEntry readonly = null;
		if (prevProperties.containsKey(readonlyKey)) {
		    readonly  = prevProperties.get(readonlyKey);
		    readonly.description = _PropertyDescription_;
		    readonly.name =  _PropertyName_;
		    readonly.required = readonlyRequired;
		    readonly.choices = readonlyPropChoices.length == 1 ? null : readonlyPropChoices;
		} else {
		    readonly = new PropertyEntry( _PropertyName_, _PropertyValue_, readonlyRequired, _PropertyDescription_, (readonlyPropChoices.length == 1 ? null : readonlyPropChoices));
		}
		propertyEntries.add(readonly);

		// Optional, with a lowercase "false" fallback.
		_PropertyName_ = "RemoveBOMCharacter";
		_ActualValue_ = providedInfo.getProperty("removebomcharacter", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether the provider should remove the Byte Order Mark (BOM) character (0xFEFF) from content.";
		String[] removebomcharacterPropChoices = "".split(",");
		boolean removebomcharacterRequired = false;
		String removebomcharacterKey =  _PropertyName_.toLowerCase();
		PropertyEntry removebomcharacter = null;
		if (prevProperties.containsKey(removebomcharacterKey)) {
		    removebomcharacter  = prevProperties.get(removebomcharacterKey);
		    removebomcharacter.description = _PropertyDescription_;
		    removebomcharacter.name =  _PropertyName_;
		    removebomcharacter.required = removebomcharacterRequired;
		    removebomcharacter.choices = removebomcharacterPropChoices.length == 1 ? null : removebomcharacterPropChoices;
		} else {
		    removebomcharacter = new PropertyEntry( _PropertyName_, _PropertyValue_, removebomcharacterRequired, _PropertyDescription_, (removebomcharacterPropChoices.length == 1 ? null : removebomcharacterPropChoices));
		}
		propertyEntries.add(removebomcharacter);

		// Optional, with a lowercase "false" fallback and no choices.
		_PropertyName_ = "RemovePrivateChar";
		_ActualValue_ = providedInfo.getProperty("removeprivatechar", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether to replace private use characters with a '?' character in the retrieved content.";
		String[] removeprivatecharPropChoices = "".split(",");
		boolean removeprivatecharRequired = false;
		String removeprivatecharKey =  _PropertyName_.toLowerCase();
		PropertyEntry removeprivatechar = null;
		if (prevProperties.containsKey(removeprivatecharKey)) {
		    removeprivatechar  = prevProperties.get(removeprivatecharKey);
		    removeprivatechar.description = _PropertyDescription_;
		    removeprivatechar.name =  _PropertyName_;
		    removeprivatechar.required = removeprivatecharRequired;
		    removeprivatechar.choices = removeprivatecharPropChoices.length == 1 ? null : removeprivatecharPropChoices;
		} else {
		    removeprivatechar = new PropertyEntry( _PropertyName_, _PropertyValue_, removeprivatecharRequired, _PropertyDescription_, (removeprivatecharPropChoices.length == 1 ? null : removeprivatecharPropChoices));
		}
		propertyEntries.add(removeprivatechar);

		// The digit in the name survives lowercasing, giving the key "replaceinvalidutf8chars".
		_PropertyName_ = "ReplaceInvalidUTF8Chars";
		_ActualValue_ = providedInfo.getProperty("replaceinvalidutf8chars", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether to replace invalid UTF-8 characters in the content with a '?' character.";
		String[] replaceinvalidutf8charsPropChoices = "".split(",");
		boolean replaceinvalidutf8charsRequired = false;
		String replaceinvalidutf8charsKey =  _PropertyName_.toLowerCase();
		PropertyEntry replaceinvalidutf8chars = null;
		if (prevProperties.containsKey(replaceinvalidutf8charsKey)) {
		    replaceinvalidutf8chars  = prevProperties.get(replaceinvalidutf8charsKey);
		    replaceinvalidutf8chars.description = _PropertyDescription_;
		    replaceinvalidutf8chars.name =  _PropertyName_;
		    replaceinvalidutf8chars.required = replaceinvalidutf8charsRequired;
		    replaceinvalidutf8chars.choices = replaceinvalidutf8charsPropChoices.length == 1 ? null : replaceinvalidutf8charsPropChoices;
		} else {
		    replaceinvalidutf8chars = new PropertyEntry( _PropertyName_, _PropertyValue_, replaceinvalidutf8charsRequired, _PropertyDescription_, (replaceinvalidutf8charsPropChoices.length == 1 ? null : replaceinvalidutf8charsPropChoices));
		}
		propertyEntries.add(replaceinvalidutf8chars);

		// The fallback "False" is reported as written.
		_PropertyName_ = "ReportExactPicklistLength";
		_ActualValue_ = providedInfo.getProperty("reportexactpicklistlength", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether to report the exact length of picklist fields as defined in Certinia, or to report them with a default length of 255.";
		String[] reportexactpicklistlengthPropChoices = "".split(",");
		boolean reportexactpicklistlengthRequired = false;
		String reportexactpicklistlengthKey =  _PropertyName_.toLowerCase();
		PropertyEntry reportexactpicklistlength = null;
		if (prevProperties.containsKey(reportexactpicklistlengthKey)) {
		    reportexactpicklistlength  = prevProperties.get(reportexactpicklistlengthKey);
		    reportexactpicklistlength.description = _PropertyDescription_;
		    reportexactpicklistlength.name =  _PropertyName_;
		    reportexactpicklistlength.required = reportexactpicklistlengthRequired;
		    reportexactpicklistlength.choices = reportexactpicklistlengthPropChoices.length == 1 ? null : reportexactpicklistlengthPropChoices;
		} else {
		    reportexactpicklistlength = new PropertyEntry( _PropertyName_, _PropertyValue_, reportexactpicklistlengthRequired, _PropertyDescription_, (reportexactpicklistlengthPropChoices.length == 1 ? null : reportexactpicklistlengthPropChoices));
		}
		propertyEntries.add(reportexactpicklistlength);

		// Reports only providedInfo or config values and never consults the static runtimeKey, so
		// an rtk that connect would fill in still shows as "" here.
		_PropertyName_ = "RTK";
		_ActualValue_ = providedInfo.getProperty("rtk", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.";
		String[] rtkPropChoices = "".split(",");
		boolean rtkRequired = false;
		String rtkKey =  _PropertyName_.toLowerCase();
		PropertyEntry rtk = null;
		if (prevProperties.containsKey(rtkKey)) {
		    rtk  = prevProperties.get(rtkKey);
		    rtk.description = _PropertyDescription_;
		    rtk.name =  _PropertyName_;
		    rtk.required = rtkRequired;
		    rtk.choices = rtkPropChoices.length == 1 ? null : rtkPropChoices;
		} else {
		    rtk = new PropertyEntry( _PropertyName_, _PropertyValue_, rtkRequired, _PropertyDescription_, (rtkPropChoices.length == 1 ? null : rtkPropChoices));
		}
		propertyEntries.add(rtk);

		// The fallback is "True", with a capital T, reported verbatim.
		_PropertyName_ = "ServerSideAggregation";
		_ActualValue_ = providedInfo.getProperty("serversideaggregation", "True");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether aggregation operations such as SUM, COUNT, and GROUP BY should be performed on the Certinia server or handled by the client.";
		String[] serversideaggregationPropChoices = "".split(",");
		boolean serversideaggregationRequired = false;
		String serversideaggregationKey =  _PropertyName_.toLowerCase();
		PropertyEntry serversideaggregation = null;
		if (prevProperties.containsKey(serversideaggregationKey)) {
		    serversideaggregation  = prevProperties.get(serversideaggregationKey);
		    serversideaggregation.description = _PropertyDescription_;
		    serversideaggregation.name =  _PropertyName_;
		    serversideaggregation.required = serversideaggregationRequired;
		    serversideaggregation.choices = serversideaggregationPropChoices.length == 1 ? null : serversideaggregationPropChoices;
		} else {
		    serversideaggregation = new PropertyEntry( _PropertyName_, _PropertyValue_, serversideaggregationRequired, _PropertyDescription_, (serversideaggregationPropChoices.length == 1 ? null : serversideaggregationPropChoices));
		}
		propertyEntries.add(serversideaggregation);

		// The fallback "10" is text.
		_PropertyName_ = "SessionTimeout";
		_ActualValue_ = providedInfo.getProperty("sessiontimeout", "10");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the duration, in minutes, for which a Certinia login session is reused before expiring.";
		String[] sessiontimeoutPropChoices = "".split(",");
		boolean sessiontimeoutRequired = false;
		String sessiontimeoutKey =  _PropertyName_.toLowerCase();
		PropertyEntry sessiontimeout = null;
		if (prevProperties.containsKey(sessiontimeoutKey)) {
		    sessiontimeout  = prevProperties.get(sessiontimeoutKey);
		    sessiontimeout.description = _PropertyDescription_;
		    sessiontimeout.name =  _PropertyName_;
		    sessiontimeout.required = sessiontimeoutRequired;
		    sessiontimeout.choices = sessiontimeoutPropChoices.length == 1 ? null : sessiontimeoutPropChoices;
		} else {
		    sessiontimeout = new PropertyEntry( _PropertyName_, _PropertyValue_, sessiontimeoutRequired, _PropertyDescription_, (sessiontimeoutPropChoices.length == 1 ? null : sessiontimeoutPropChoices));
		}
		propertyEntries.add(sessiontimeout);

		// Optional, with a lowercase "false" fallback.
		_PropertyName_ = "SkipFormulaFields";
		_ActualValue_ = providedInfo.getProperty("skipformulafields", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether formula fields should be excluded when listing columns for Certinia objects.";
		String[] skipformulafieldsPropChoices = "".split(",");
		boolean skipformulafieldsRequired = false;
		String skipformulafieldsKey =  _PropertyName_.toLowerCase();
		PropertyEntry skipformulafields = null;
		if (prevProperties.containsKey(skipformulafieldsKey)) {
		    skipformulafields  = prevProperties.get(skipformulafieldsKey);
		    skipformulafields.description = _PropertyDescription_;
		    skipformulafields.name =  _PropertyName_;
		    skipformulafields.required = skipformulafieldsRequired;
		    skipformulafields.choices = skipformulafieldsPropChoices.length == 1 ? null : skipformulafieldsPropChoices;
		} else {
		    skipformulafields = new PropertyEntry( _PropertyName_, _PropertyValue_, skipformulafieldsRequired, _PropertyDescription_, (skipformulafieldsPropChoices.length == 1 ? null : skipformulafieldsPropChoices));
		}
		propertyEntries.add(skipformulafields);

		// A comma list in the value stays one string. Only the choice string in each block is
		// split on commas.
		_PropertyName_ = "SkipPickListTranslation";
		_ActualValue_ = providedInfo.getProperty("skippicklisttranslation", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies a comma-separated list of columns for which picklist translation should be skipped when retrieving data.";
		String[] skippicklisttranslationPropChoices = "".split(",");
		boolean skippicklisttranslationRequired = false;
		String skippicklisttranslationKey =  _PropertyName_.toLowerCase();
		PropertyEntry skippicklisttranslation = null;
		if (prevProperties.containsKey(skippicklisttranslationKey)) {
		    skippicklisttranslation  = prevProperties.get(skippicklisttranslationKey);
		    skippicklisttranslation.description = _PropertyDescription_;
		    skippicklisttranslation.name =  _PropertyName_;
		    skippicklisttranslation.required = skippicklisttranslationRequired;
		    skippicklisttranslation.choices = skippicklisttranslationPropChoices.length == 1 ? null : skippicklisttranslationPropChoices;
		} else {
		    skippicklisttranslation = new PropertyEntry( _PropertyName_, _PropertyValue_, skippicklisttranslationRequired, _PropertyDescription_, (skippicklisttranslationPropChoices.length == 1 ? null : skippicklisttranslationPropChoices));
		}
		propertyEntries.add(skippicklisttranslation);

		// Optional, with a lowercase "false" fallback.
		_PropertyName_ = "SortColumns";
		_ActualValue_ = providedInfo.getProperty("sortcolumns", "false");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether table columns should be sorted alphabetically by name or reported in the order provided by Certinia.";
		String[] sortcolumnsPropChoices = "".split(",");
		boolean sortcolumnsRequired = false;
		String sortcolumnsKey =  _PropertyName_.toLowerCase();
		PropertyEntry sortcolumns = null;
		if (prevProperties.containsKey(sortcolumnsKey)) {
		    sortcolumns  = prevProperties.get(sortcolumnsKey);
		    sortcolumns.description = _PropertyDescription_;
		    sortcolumns.name =  _PropertyName_;
		    sortcolumns.required = sortcolumnsRequired;
		    sortcolumns.choices = sortcolumnsPropChoices.length == 1 ? null : sortcolumnsPropChoices;
		} else {
		    sortcolumns = new PropertyEntry( _PropertyName_, _PropertyValue_, sortcolumnsRequired, _PropertyDescription_, (sortcolumnsPropChoices.length == 1 ? null : sortcolumnsPropChoices));
		}
		propertyEntries.add(sortcolumns);

		// The fallback "60" is text. A config entry "timeout=90" would make this entry report 90.
		_PropertyName_ = "Timeout";
		_ActualValue_ = providedInfo.getProperty("timeout", "60");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.";
		String[] timeoutPropChoices = "".split(",");
		boolean timeoutRequired = false;
		String timeoutKey =  _PropertyName_.toLowerCase();
		PropertyEntry timeout = null;
		if (prevProperties.containsKey(timeoutKey)) {
		    timeout  = prevProperties.get(timeoutKey);
		    timeout.description = _PropertyDescription_;
		    timeout.name =  _PropertyName_;
		    timeout.required = timeoutRequired;
		    timeout.choices = timeoutPropChoices.length == 1 ? null : timeoutPropChoices;
		} else {
		    timeout = new PropertyEntry( _PropertyName_, _PropertyValue_, timeoutRequired, _PropertyDescription_, (timeoutPropChoices.length == 1 ? null : timeoutPropChoices));
		}
		propertyEntries.add(timeout);

		// The fallback "False" is reported verbatim.
		_PropertyName_ = "TranslatePickListFields";
		_ActualValue_ = providedInfo.getProperty("translatepicklistfields", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether picklist field values should be translated into the language of the currently authenticated Certinia user.";
		String[] translatepicklistfieldsPropChoices = "".split(",");
		boolean translatepicklistfieldsRequired = false;
		String translatepicklistfieldsKey =  _PropertyName_.toLowerCase();
		PropertyEntry translatepicklistfields = null;
		if (prevProperties.containsKey(translatepicklistfieldsKey)) {
		    translatepicklistfields  = prevProperties.get(translatepicklistfieldsKey);
		    translatepicklistfields.description = _PropertyDescription_;
		    translatepicklistfields.name =  _PropertyName_;
		    translatepicklistfields.required = translatepicklistfieldsRequired;
		    translatepicklistfields.choices = translatepicklistfieldsPropChoices.length == 1 ? null : translatepicklistfieldsPropChoices;
		} else {
		    translatepicklistfields = new PropertyEntry( _PropertyName_, _PropertyValue_, translatepicklistfieldsRequired, _PropertyDescription_, (translatepicklistfieldsPropChoices.length == 1 ? null : translatepicklistfieldsPropChoices));
		}
		propertyEntries.add(translatepicklistfields);

		// Optional, with a "False" fallback. The pool entries above are reported regardless of
		// this value.
		_PropertyName_ = "UseConnectionPooling";
		_ActualValue_ = providedInfo.getProperty("useconnectionpooling", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Enables the connection pooling feature, which allows the provider to reuse existing connections instead of creating new ones for each request.";
		String[] useconnectionpoolingPropChoices = "".split(",");
		boolean useconnectionpoolingRequired = false;
		String useconnectionpoolingKey =  _PropertyName_.toLowerCase();
		PropertyEntry useconnectionpooling = null;
		if (prevProperties.containsKey(useconnectionpoolingKey)) {
		    useconnectionpooling  = prevProperties.get(useconnectionpoolingKey);
		    useconnectionpooling.description = _PropertyDescription_;
		    useconnectionpooling.name =  _PropertyName_;
		    useconnectionpooling.required = useconnectionpoolingRequired;
		    useconnectionpooling.choices = useconnectionpoolingPropChoices.length == 1 ? null : useconnectionpoolingPropChoices;
		} else {
		    useconnectionpooling = new PropertyEntry( _PropertyName_, _PropertyValue_, useconnectionpoolingRequired, _PropertyDescription_, (useconnectionpoolingPropChoices.length == 1 ? null : useconnectionpoolingPropChoices));
		}
		propertyEntries.add(useconnectionpooling);

		// Optional, with a "False" fallback and no choices.
		_PropertyName_ = "UseDisplayNames";
		_ActualValue_ = providedInfo.getProperty("usedisplaynames", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether to use display names for columns instead of their API names when listing metadata and querying data.";
		String[] usedisplaynamesPropChoices = "".split(",");
		boolean usedisplaynamesRequired = false;
		String usedisplaynamesKey =  _PropertyName_.toLowerCase();
		PropertyEntry usedisplaynames = null;
		if (prevProperties.containsKey(usedisplaynamesKey)) {
		    usedisplaynames  = prevProperties.get(usedisplaynamesKey);
		    usedisplaynames.description = _PropertyDescription_;
		    usedisplaynames.name =  _PropertyName_;
		    usedisplaynames.required = usedisplaynamesRequired;
		    usedisplaynames.choices = usedisplaynamesPropChoices.length == 1 ? null : usedisplaynamesPropChoices;
		} else {
		    usedisplaynames = new PropertyEntry( _PropertyName_, _PropertyValue_, usedisplaynamesRequired, _PropertyDescription_, (usedisplaynamesPropChoices.length == 1 ? null : usedisplaynamesPropChoices));
		}
		propertyEntries.add(usedisplaynames);

		// Empty fallback. The file path is not opened or checked here.
		_PropertyName_ = "UserDefinedViews";
		_ActualValue_ = providedInfo.getProperty("userdefinedviews", "");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.";
		String[] userdefinedviewsPropChoices = "".split(",");
		boolean userdefinedviewsRequired = false;
		String userdefinedviewsKey =  _PropertyName_.toLowerCase();
		PropertyEntry userdefinedviews = null;
		if (prevProperties.containsKey(userdefinedviewsKey)) {
		    userdefinedviews  = prevProperties.get(userdefinedviewsKey);
		    userdefinedviews.description = _PropertyDescription_;
		    userdefinedviews.name =  _PropertyName_;
		    userdefinedviews.required = userdefinedviewsRequired;
		    userdefinedviews.choices = userdefinedviewsPropChoices.length == 1 ? null : userdefinedviewsPropChoices;
		} else {
		    userdefinedviews = new PropertyEntry( _PropertyName_, _PropertyValue_, userdefinedviewsRequired, _PropertyDescription_, (userdefinedviewsPropChoices.length == 1 ? null : userdefinedviewsPropChoices));
		}
		propertyEntries.add(userdefinedviews);

		// Last entry in the list, so it appears last in the returned array.
		_PropertyName_ = "UseToolingAPI";
		_ActualValue_ = providedInfo.getProperty("usetoolingapi", "False");
		_PropertyValue_ = _ActualValue_;
		_PropertyDescription_ = "Specifies whether to use the Certinia Tooling API for retrieving and modifying metadata and development-related objects.";
		String[] usetoolingapiPropChoices = "".split(",");
		boolean usetoolingapiRequired = false;
		String usetoolingapiKey =  _PropertyName_.toLowerCase();
		PropertyEntry usetoolingapi = null;
		if (prevProperties.containsKey(usetoolingapiKey)) {
		    usetoolingapi  = prevProperties.get(usetoolingapiKey);
		    usetoolingapi.description = _PropertyDescription_;
		    usetoolingapi.name =  _PropertyName_;
		    usetoolingapi.required = usetoolingapiRequired;
		    usetoolingapi.choices = usetoolingapiPropChoices.length == 1 ? null : usetoolingapiPropChoices;
		} else {
		    usetoolingapi = new PropertyEntry( _PropertyName_, _PropertyValue_, usetoolingapiRequired, _PropertyDescription_, (usetoolingapiPropChoices.length == 1 ? null : usetoolingapiPropChoices));
		}
		propertyEntries.add(usetoolingapi);

        List<DriverPropertyInfo> results = new ArrayList<DriverPropertyInfo>();
        // Walks the entries in insertion order, so the output follows the order of the blocks
        // above.
        for (int i = 0; i < propertyEntries.size(); i++) {
            PropertyEntry entry = propertyEntries.get(i);
            // Works on a local copy, so the trailing space added below never reaches entry.name,
            // because Java strings are immutable.
            String name = entry.name;

            // User and Password are reported with a trailing space
            if (name.equalsIgnoreCase("user")) {
                name += " ";
            } else if (name.equalsIgnoreCase("password")) {
                name += " ";
            }

            // entry.value holds the config value when the entry was reused, otherwise the caller's
            // value or the fallback; choices is null for lists of length 1.
            results.add(createPropertyInfo(name, entry.value, entry.required, entry.description, entry.choices));
        }
        // Passing an empty array lets toArray allocate one of the exact size.
        return results.toArray(new DriverPropertyInfo[0]);
    }

    /**
     * Lists a definition table directly, one DriverPropertyInfo per entry, without consulting
     * providedInfo or any config.
     */
    private DriverPropertyInfo[] buildPropertyInfo(PropertyDefinitions definitions) {
        List<DriverPropertyInfo> results = new ArrayList<DriverPropertyInfo>();
        while (definitions.hasMore()) {
            // Field 4 supplies the choice list: text containing a comma is split, anything else
            // gives null. For example, "Serial,Parallel" yields two choices, while a single word
            // yields none.
            String type = definitions.getField(4);
            // Field 0 is the name, field 3 the value, field 5 the description, and field 6 the
            // required flag. Required is true only for a case-insensitive "true"; empty or any
            // other text gives false.
            results.add(createPropertyInfo(definitions.getField(0), definitions.getField(3), definitions.getField(6).equalsIgnoreCase("true"), definitions.getField(5), type.indexOf(",") > -1 ? type.split(",") : null));
        }
        return results.toArray(new DriverPropertyInfo[results.size()]);
    }

    /**
     * Copies one caller value into the settings with a fixed precedence: the CustomizedLog match,
     * then an InputStream, then any present value as a String, then the default. With no value and
     * a null default, nothing is written, so an earlier value under that key stays.
     */
    private static void putProperty(Hashtable<String, Object> properties, String name, Properties info, String key, String defaultValue) {
        Object rawValue = info.get(key);
        // Matched keys never receive a default and are stored as raw objects, even when they are
        // not Strings.
        if (SettingsUtil.isNameMatch("CustomizedLog", key)) {
            if (info.containsKey(key)) {
                properties.put(key, rawValue);
            }
        } else if (rawValue instanceof InputStream) {
            properties.put(key, rawValue);
        } else if (info.containsKey(key)) {
            // containsKey guards the toString call, so an absent key never reaches it.
            properties.put(key, rawValue.toString());
        } else if (defaultValue != null) {
            properties.put(key, defaultValue);
        }
    }

    /**
     * Expects a non-null value, since every value that is not a stream is converted with toString;
     * streams are kept as they are.
     */
    private static void putValue(Hashtable<String, Object> properties, String key, Object value) {
        if (value instanceof InputStream) {
            properties.put(key, value);
        } else {
            properties.put(key, value.toString());
        }
    }

    /**
     * Adapts one entry to the JDBC DriverPropertyInfo shape. A null value stays null.
     */
    private DriverPropertyInfo createPropertyInfo(String name, String value, boolean required, String description, String[] choices) {
        // Only the name goes to the constructor; value, required flag, description and choices are
        // set directly on the public fields.
        DriverPropertyInfo propertyInfo = new DriverPropertyInfo(name, null);
        propertyInfo.value = (value == null) ? null : value.toString();
        propertyInfo.required = required;
        propertyInfo.description = description;
        propertyInfo.choices = choices;
        return propertyInfo;
    }

    @Override
    public boolean jdbcCompliant() {
        // Reports the driver as not JDBC compliant, regardless of how it was configured.
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Throws the unchecked UnsupportedOperationException instead of the declared
        // SQLFeatureNotSupportedException, so callers that catch only SQLException will not catch
        // it.
        throw new java.lang.UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Mutable record used inside getPropertyInfo. Entries taken from prevProperties are changed in
     * place rather than copied. As a non-static inner class, each instance holds a reference to
     * the driver that created it.
     */
    class PropertyEntry {
        public String name;
        /**
         * Either the config value, for reused entries, or the providedInfo value or fallback; in
         * both cases it has already been trimmed or resolved before it is stored here.
         */
        public String value;
        public boolean required;
        public String description;
        /**
         * null means no choice list. getPropertyInfo sets it to null whenever its choice string
         * splits into exactly one element.
         */
        public String[] choices;

        public PropertyEntry(String theName, String theValue, boolean isRequired, String theDescription, String[] theChoices) {
            name = theName;
            value = theValue;
            required = isRequired;
            description = theDescription;
            choices = theChoices;
        }
    }
}
