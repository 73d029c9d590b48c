/*
 * Runs small schema scripts through ScriptEngine with operations the test supplies, and checks the
 * records the scripts push, the inputs the operations receive, the error texts, and the file
 * cache. Each test registers FixedOperation instances with give, keyed by lowercase name. run
 * parses the script as TEST.RSD and hands find to the engine, so operation lookup ignores case.
 * JUnit makes a new instance for each test, so the map starts empty every time.
 */
package CyroLor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The schema-script interpreter, on small scripts and on scripts of FinancialForceSchemas, with
 * operations that the tests give.
 */
class ScriptEngineTest {
    /** An operation that gives fixed records and keeps the inputs it was called with. */
    private static final class FixedOperation implements SoapCall {
        final String name;
        /**
         * Each inner array is one output record laid out as name, value, name, value, so its
         * length must be even.
         */
        final String[][] rows;
        /**
         * Inputs of each execute call, in order, so a test can count the calls and read what the
         * script passed.
         */
        final List<RecordMap> calls = new ArrayList<RecordMap>();

        FixedOperation(String name, String[]... rows) {
            this.name = name;
            this.rows = rows;
        }

        @Override
        public void execute(RequestContext context) {
            calls.add(context.inputs());
            // The outputs of one row are added before markDone closes it as one record; a row that
            // repeats a name, as in the cache test, gives that name several values.
            for (String[] row : rows) {
                for (int i = 0; i < row.length; i += 2) {
                    context.addOutput(row[i], row[i + 1]);
                }
                context.markDone();
            }
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private final Map<String, FixedOperation> operations = new HashMap<String, FixedOperation>();

    private FixedOperation give(String name, String[]... rows) {
        FixedOperation operation = new FixedOperation(name, rows);
        // Stored under the lowercase name so find matches whatever case the script uses; a second
        // give with the same name replaces the first.
        operations.put(name.toLowerCase(), operation);
        return operation;
    }

    private SoapCall find(String name) {
        return operations.get(name.toLowerCase());
    }

    private List<RecordMap> run(String text, String method, RecordMap inputs) throws SfException {
        // TEST.RSD is the script name the engine puts into its error messages, as the expected
        // texts below show.
        return ScriptEngine.run(Element.parse(text, "TEST.RSD"), method, inputs, null, this::find);
    }

    private static RecordMap inputs(String... pairs) {
        RecordMap record = new RecordMap();
        // Names keep their case here, since the engine reads them without regard to case: JobId is
        // read back as _input.JOBID.
        for (int i = 0; i < pairs.length; i += 2) {
            record.add(pairs[i], pairs[i + 1]);
        }
        return record;
    }

    @Test
    void runsTheConstructsOfTheScripts() throws Exception {
        // Two records, the first with id 750A and the second with an empty id, so that check and
        // first each have a case to skip.
        FixedOperation jobs = give("salesforceGetJob", new String[] {"id", "750A"}, new String[] {"id", ""});
        String script = "<rsb:script xmlns:rsb=\"urn:x\">"
                + "<rsb:set attr=\"Id\" value=\"[_input.JOBID]\" />"
                + "<rsb:set attr=\"OperationName\" value=\"salesforceGetJob\" />"
                + "<rsb:script method=\"POST\"><rsb:push item=\"_input\" /></rsb:script>"
                + "<rsb:script method=\"GET\">"
                + "<rsb:call op=\"salesforceadoExecuteOperation\" out=\"out\">"
                + "<rsb:check attr=\"OUT.id\"><rsb:set attr=\"out.JobID\" value=\"[out.ID]\" /></rsb:check>"
                + "<rsb:first><rsb:set attr=\"out.first\" value=\"yes\" /></rsb:first>"
                + "<rsb:push item=\"out\" /></rsb:call>"
                + "<rsb:enum list=\"[_input.names]\" separator=\";\"><rsb:set attr=\"temp.n#[_index]\" value=\"[_value]\" /></rsb:enum>"
                + "<rsb:enum attr=\"temp.n\"><rsb:set attr=\"row.name\" value=\"[_index]:[temp.N#[_index]]\" />"
                + "<rsb:set attr=\"row.token\" value=\"[_input.token | def('none')]\" /><rsb:push item=\"row\" /></rsb:enum>"
                + "</rsb:script></rsb:script>";

        // Method get selects the GET block despite its case, and a;;c splits on ; into three
        // values, the middle one empty.
        List<RecordMap> rows = run(script, "get", inputs("JobId", "750A", "names", "a;;c"));
        // Two records from the call plus three from the second enum, which walks temp.n#1 to
        // temp.n#3.
        assertEquals(5, rows.size());
        assertEquals("750A", rows.get(0).get("jobid"));
        assertEquals("yes", rows.get(0).get("first"));
        // The second record has an empty id: check skips, and first ran only for the first.
        assertNull(rows.get(1).get("jobid"));
        assertNull(rows.get(1).get("first"));
        // Each name is _index followed by the value stored under temp.n#_index but read as temp.N,
        // so attribute names ignore case; the empty middle value gives 2:.
        assertEquals(Arrays.asList("1:a", "2:", "3:c"), Arrays.asList(rows.get(2).get("name"), rows.get(3).get("name"), rows.get(4).get("name")));
        // No token input was given, so def('none') supplies the value.
        assertEquals("none", rows.get(2).get("token"));
        // The operation got the inputs with the script's values over them.
        assertEquals("750A", jobs.calls.get(0).get("id"));
        // The call names salesforceadoExecuteOperation, yet this expects salesforceGetJob to have
        // received it, as named by the OperationName attribute the script set.
        assertEquals("salesforceGetJob", jobs.calls.get(0).get("operationname"));

        // Only the POST block runs for POST.
        rows = run(script, "POST", inputs("JobId", "750B"));
        assertEquals(1, rows.size());
        assertEquals("750B", rows.get(0).get("jobid"));
        // Still one call, so the GET block and its call did not run.
        assertEquals(1, jobs.calls.size());
    }

    @Test
    void failsOnUnknownOperationsAndBadFormatterArguments() throws Exception {
        // This overload takes the script name GetJob.rsb rather than a parsed element; nothing is
        // given in this test, so salesforceGetJob is not found.
        SfException error = assertThrows(SfException.class, () -> ScriptEngine.run("GetJob.rsb", null, inputs("JobId", "1"), null, this::find));
        assertEquals("Unknown operation salesforceGetJob.", error.getMessage());

        // Each assertion puts one formatter in place of %s, applied to _input.v.
        String script = "<rsb:script><rsb:set attr=\"r.v\" value=\"[_input.v | %s]\" /><rsb:push item=\"r\" /></rsb:script>";
        // abs of -3 comes back as 3.0.
        assertEquals("3.0", run(String.format(script, "abs"), null, inputs("v", "-3")).get(0).get("v"));
        assertEquals("You must set one parameter.",
                assertThrows(SfException.class, () -> run(String.format(script, "abs(2)"), null, inputs("v", "1"))).getMessage());
        assertEquals("ABS: the value 'x' is not a number.",
                assertThrows(SfException.class, () -> run(String.format(script, "ABS"), null, inputs("v", "x"))).getMessage());
        // MAX counts text that is not a number as zero.
        assertEquals("7", run(String.format(script, "max('7', 'z')"), null, inputs("v", "-2")).get(0).get("v"));
        // The input x counts as zero, and zero is larger than -5.
        assertEquals("0", run(String.format(script, "max('-5')"), null, inputs("v", "x")).get(0).get("v"));
        // An unknown formatter is reported together with the script name.
        assertEquals("Unknown formatter upper in TEST.RSD.",
                assertThrows(SfException.class, () -> run(String.format(script, "upper"), null, inputs("v", "x"))).getMessage());
    }

    @Test
    void cacheWritesItsFileAndReusesIt(@TempDir Path dir) throws Exception {
        // The first record carries two Name values, the first holding = and a tab, so the cache
        // file must give such text back unchanged.
        FixedOperation read = give("salesforceadoRead", new String[] {"Name", "a=b\tc", "Name", "second"}, new String[] {"Id", "2"});
        String script = "<rsb:script><rsb:cache file=\"[_input.file]\" duration=\"5\" />"
                + "<rsb:call op=\"salesforceadoRead\"><rsb:push /></rsb:call></rsb:script>";
        File cache = dir.resolve("rows.cache").toFile();

        List<RecordMap> first = run(script, "GET", inputs("file", cache.getPath()));
        assertTrue(cache.isFile());
        // The second run falls inside the 5-minute duration and reads the file, so read is still
        // called once and both results print alike.
        List<RecordMap> second = run(script, "GET", inputs("file", cache.getPath()));
        assertEquals(1, read.calls.size());
        assertEquals(first.toString(), second.toString());
        // Index 1 reads the second Name value of the first record.
        assertEquals("second", second.get(0).get("Name", 1));

        // Under a key the rows go to the file of that key in the cache directory.
        System.setProperty("CyroLor.cacheDirectory", dir.toString());
        // The property is cleared in finally so that later tests do not write into this directory.
        try {
            run("<rsb:script><rsb:cache key=\"[_input.key]\" /><rsb:call op=\"salesforceadoRead\"><rsb:push /></rsb:call></rsb:script>",
                    "GET", inputs("key", "accounts"));
        } finally {
            System.clearProperty("CyroLor.cacheDirectory");
        }
        // The key accounts gives the file FinancialForce_accounts in that directory.
        assertTrue(dir.resolve("FinancialForce_accounts").toFile().length() > 0);

        // A cache with a file but neither a duration nor a dependency is rejected.
        SfException error = assertThrows(SfException.class, () -> run("<rsb:script><rsb:cache file=\"x\" /></rsb:script>", "GET", inputs()));
        assertEquals("The 'duration' (in minutes) or dependency must be specified to use the file cache. (TEST.RSD)", error.getMessage());
    }
}
