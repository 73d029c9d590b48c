package CyroLor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * One run of a schema script. Its context holds the request inputs and, as outputs, the records the
 * script pushes. Values live in items: _input (a copy of the inputs), _connection (the
 * connection's settings), the items the script names (out, temp...) and the default item, where a
 * name without an item goes. An operation is called with the inputs and the default item's values
 * over them.
 */
final class ScriptRun {
    /**
     * This is the key under which the run registers itself on its context.
     */
    static final String ATTRIBUTE = "script.run";
    // The operation that runs the operation named by the operationname input.
    private static final String EXECUTE_OPERATION = "salesforceadoExecuteOperation";
    /**
     * The prefix is matched without case, and it is cut off before the name is stored on the
     * connection.
     */
    private static final String PERSIST = "_persist_";

    /** What a loop gives its body: the names it binds and which turn it is. */
    private static final class Frame {
        final RecordMap names;
        final int iteration;

        Frame(RecordMap names, int iteration) {
            this.names = names;
            this.iteration = iteration;
        }
    }

    /** A name split as item.attr#index; index counts from 1 and is 0 when not given. */
    private static final class Ref {
        String item;
        String attr;
        int index;
    }

    private final RequestContext context;
    private final String method;
    private final java.util.function.Function<String, SoapCall> lookup;
    private final ServiceContext connection;
    private final Map<String, RecordMap> items = new HashMap<String, RecordMap>();
    private final Deque<Frame> frames = new ArrayDeque<Frame>();
    /**
     * This is the default item; a call without output replaces it for its body and restores it
     * afterwards.
     */
    private RecordMap current = new RecordMap();

    ScriptRun(RequestContext context, String method, java.util.function.Function<String, SoapCall> lookup) {
        this.context = context;
        this.method = method;
        this.lookup = lookup;
        // This may be null, in which case _connection reads nothing from the connection and no
        // constraint is checked.
        this.connection = context.getAttribute("connection");
        // This is a copy, so a set on _input leaves the request's inputs unchanged.
        items.put("_input", copyInto(context.inputs(), new RecordMap()));
        items.put("_connection", new RecordMap());
        // The run is registered before any statement runs, so operations called by the script can
        // find it.
        context.setAttribute(ATTRIBUTE, this);
    }

    List<RecordMap> run(Element script) throws SfException {
        runBlock(script.children());
        return context.getOutputs();
    }

    private void runBlock(List<Element> elements) throws SfException {
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            // A cache covers what follows it in its script.
            if (element.type().equals("cache")) {
                // Only the rest of this block goes to the cache; statements after the enclosing
                // element still run as usual.
                runCached(element, elements.subList(i + 1, elements.size()));
                return;
            }
            runElement(element);
        }
    }

    private void runElement(Element e) throws SfException {
        switch (e.type()) {
            case "script":
                // Statements outside method blocks run for every method.
                if (e.attr("method") == null || e.attr("method").equalsIgnoreCase(method)) {
                    runBlock(e.children());
                }
                break;
            case "info":
                // It describes the script; ScriptInfo reads it.
                break;
            case "set":
                // A set without value stores the empty string, not null.
                assign(required(e, "attr"), e.attr("value") == null ? "" : new Expression(e.attr("value"), e).evaluate(context));
                break;
            case "call":
                call(e);
                break;
            case "push":
                push(e);
                break;
            case "check":
                if (!SettingsUtil.isEmpty(value(required(e, "attr")))) {
                    runBlock(e.children());
                }
                break;
            case "enum":
                enumerate(e);
                break;
            case "first":
                // Outside any loop the body always runs; inside one, it runs only on the first
                // turn of the innermost loop.
                if (frames.isEmpty() || frames.peek().iteration == 0) {
                    runBlock(e.children());
                }
                break;
            default:
                // An unknown keyword fails the whole run instead of being skipped.
                throw new SfException("script", "Unknown keyword " + e.name() + " in " + e.location.path + ".");
        }
    }

    // The body runs once per record of the operation, the record being the item named by
    // output (or out), or the default item when neither is given.
    private void call(Element e) throws SfException {
        String output = e.attr("output") != null ? e.attr("output") : e.attr("out");
        List<RecordMap> records = execute(required(e, "op"), callInputs());
        for (int i = 0; i < records.size(); i++) {
            // current is restored even when the body throws, so the code after the call sees its
            // own default item.
            RecordMap saved = current;
            if (output == null) {
                current = records.get(i);
            } else {
                // Item names are kept in lower case, to match parse. The item keeps the last
                // record after the call ends.
                items.put(output.toLowerCase(), records.get(i));
            }
            try {
                // The record is also the loop's names, so its fields resolve before those of the
                // default item.
                loop(e, records.get(i), i);
            } finally {
                current = saved;
            }
        }
    }

    private void push(Element e) throws SfException {
        if (e.attr("op") != null) {
            String input = e.attr("input");
            // With input, only the named item is sent, without _input. The copy keeps the
            // operation from changing the item.
            RecordMap inputs = input == null ? callInputs() : copyInto(item(input), new RecordMap());
            for (RecordMap record : execute(required(e, "op"), inputs)) {
                emit(record);
            }
        } else if (e.attr("item") != null) {
            emit(item(required(e, "item")));
        } else {
            // Inside a call body without output, this is the current record.
            emit(current);
        }
    }

    private void enumerate(Element e) throws SfException {
        List<String> values = new ArrayList<String>();
        if (e.attr("list") != null) {
            String list = new Expression(e.attr("list"), e).evaluate(context);
            String separator = e.attr("separator") == null ? "," : e.attr("separator");
            // Empty entries stay, so that parallel lists keep their indexes in step; a separator
            // that ends the list ends its last entry and starts none.
            if (!list.isEmpty()) {
                // The separator is literal. For example, "a,,b," with "," gives a, an empty entry
                // and b: three turns. A list of "," alone gives one empty turn, and an empty list
                // gives none.
                values.addAll(Arrays.asList(list.split(Pattern.quote(separator), -1)));
                if (list.endsWith(separator)) {
                    values.remove(values.size() - 1);
                }
            }
        } else {
            Ref ref = parse(required(e, "attr"));
            RecordMap record = find(ref);
            // A name with no record gives no turns, and an index in attr is ignored here.
            for (int i = 0; record != null && i < record.count(ref.attr); i++) {
                values.add(record.get(ref.attr, i));
            }
        }
        for (int i = 0; i < values.size(); i++) {
            RecordMap names = new RecordMap();
            names.put("_value", values.get(i));
            // _index counts from 1, as #index does; the frame's iteration counts from 0.
            names.put("_index", String.valueOf(i + 1));
            loop(e, names, i);
        }
    }

    private void loop(Element e, RecordMap names, int iteration) throws SfException {
        // Frames go on the head, so find and first see the innermost loop first.
        frames.push(new Frame(names, iteration));
        try {
            runBlock(e.children());
        } finally {
            frames.pop();
        }
    }

    // The records are written to the script's output as they stand from here on.
    private void runCached(Element element, List<Element> rest) throws SfException {
        FeedCache cache = new FeedCache(element);
        context.setAttribute("file.service", new LocalFileService());
        // Records pushed before the cache are not written to it.
        int first = context.getOutputs().size();
        cache.process(context);
        // When the cache has already given the content, the rest of the block never runs.
        if (cache.isContentWritten()) {
            return;
        }
        try {
            runBlock(rest);
        } catch (SfException | RuntimeException e) {
            // On failure the cache is closed with the error, and no rows are written to it.
            cache.closeCache(context, e);
            throw e;
        }
        // This is a snapshot of the records this run pushed after the cache, taken once the block
        // has finished.
        cache.writeCachedRows(context, new Vector<RecordMap>(context.getOutputs().subList(first, context.getOutputs().size())));
        cache.closeCache(context, null);
    }

    private List<RecordMap> execute(String op, RecordMap inputs) throws SfException {
        String name = op;
        if (op.equalsIgnoreCase(EXECUTE_OPERATION)) {
            // The operation named by operationname runs; EXECUTE_OPERATION itself is never looked
            // up.
            name = inputs.get("operationname");
            if (SettingsUtil.isEmpty(name)) {
                throw new SfException("script", op + " needs the input operationname.");
            }
        }
        SoapCall call = lookup.apply(name);
        if (call == null) {
            throw new SfException("script", "Unknown operation " + name + ".");
        }
        // A view gives the table it describes (its TableName input) also under the name that
        // PushTableNameAs names, such as ObjectName.
        String pushAs = inputs.get("PushTableNameAs");
        // A value already given under the PushTableNameAs name is kept.
        if (!SettingsUtil.isEmpty(pushAs) && inputs.count(pushAs) == 0) {
            inputs.put(pushAs, inputs.get("TableName"));
        }
        // A Readonly connection refuses an operation whose script gives it a ConstraintType.
        if (connection != null) {
            connection.checkConstraint(inputs.get("ConstraintType"), name);
        }
        // The operation's records go to this context and are returned, not to the script's output.
        RequestContext operation = new RequestContext(new RequestOptions(connection, inputs));
        operation.inherit(context);
        try {
            call.execute(operation);
        } catch (SfException e) {
            // An OAuth token that the server refused is dropped, so the connection does not send it
            // again; when an expired one can be had anew, the operation runs once more with it.
            TokenState state = TokenState.of(connection, e);
            if (state == null) {
                throw e;
            }
            operation.setAttribute("tokenstate", state);
            new ResetOAuthOperation().run(operation);
            if (!state.isExpired() || connection.getOAuthHandler().firstStep() == null) {
                throw e;
            }
            // A fresh context is used, so records from the failed attempt are not returned. The
            // retry happens once, and its failure propagates.
            operation = new RequestContext(new RequestOptions(connection, inputs));
            operation.inherit(context);
            lookup.apply(name).execute(operation);
        }
        return operation.getOutputs();
    }

    private RecordMap callInputs() {
        // Values of the default item replace inputs of the same name.
        return copyInto(current, copyInto(items.get("_input"), new RecordMap()));
    }

    private void emit(RecordMap record) {
        for (String name : record.names()) {
            for (int i = 0; i < record.count(name); i++) {
                // Every value of a multi-valued name is added, in order.
                context.addOutput(name, record.get(name, i));
            }
        }
        // This is called once per emitted record, after all of its values are added.
        context.markDone();
    }

    // The value of a name, or null when it is not set. A name without an item is looked for in
    // the loops (innermost first), the default item and then the inputs.
    String value(String name) throws SfException {
        Ref ref = parse(name);
        RecordMap record = find(ref);
        if (record != null) {
            // Without #index this gives the first value; #n gives the nth, counting from 1.
            return record.get(ref.attr, Math.max(ref.index - 1, 0));
        }
        // The connection's settings are read only when the _connection item has no value for the
        // name and the index is at most 1.
        if ("_connection".equals(ref.item) && connection != null && ref.index <= 1) {
            return connection.get(ref.attr);
        }
        return null;
    }

    private void assign(String name, String value) throws SfException {
        Ref ref = parse(name);
        RecordMap record;
        if (ref.item == null) {
            // A plain name is always set on the default item, even when a loop binds it. A value
            // lookup of the same name still finds the loop's value first.
            record = current;
        } else if (ref.item.equals("_connection") && connection != null && ref.attr.toLowerCase().startsWith(PERSIST)) {
            // Kept on the connection, so later requests on it see the value.
            connection.put(ref.attr.substring(PERSIST.length()), value);
            return;
        } else {
            // The item is created on first set, under its lower-case name.
            record = items.computeIfAbsent(ref.item, k -> new RecordMap());
        }
        if (ref.index > 0) {
            record.setIndexedValue(ref.attr, value, ref.index - 1);
        } else {
            record.put(ref.attr, value);
        }
    }

    // The record that holds the name, or null.
    private RecordMap find(Ref ref) {
        if (ref.item != null) {
            RecordMap record = items.get(ref.item);
            // An item that lacks the name gives null, so value can fall back to the connection.
            return record != null && record.count(ref.attr) > 0 ? record : null;
        }
        for (Frame frame : frames) {
            if (frame.names.count(ref.attr) > 0) {
                return frame.names;
            }
        }
        if (current.count(ref.attr) > 0) {
            return current;
        }
        RecordMap inputs = items.get("_input");
        return inputs.count(ref.attr) > 0 ? inputs : null;
    }

    private Ref parse(String name) throws SfException {
        Ref ref = new Ref();
        String rest = name.trim();
        // The last # splits off the index. For example, "out.a#b#2" is item out, attr a#b and
        // index 2.
        int hash = rest.lastIndexOf('#');
        if (hash >= 0) {
            try {
                // A non-number becomes 0 and fails the check below, as do 0 and negative numbers.
                ref.index = Integer.parseInt(rest.substring(hash + 1).trim());
            } catch (NumberFormatException e) {
                ref.index = 0;
            }
            if (ref.index < 1) {
                throw new SfException("script", "The index in " + name + " must be a number from 1.");
            }
            rest = rest.substring(0, hash);
        }
        // Only the first dot splits, so "out.a.b" names a.b in out.
        int dot = rest.indexOf('.');
        if (dot >= 0) {
            ref.item = rest.substring(0, dot).toLowerCase();
            rest = rest.substring(dot + 1);
        }
        ref.attr = rest;
        return ref;
    }

    private RecordMap item(String name) throws SfException {
        // The case of the item name does not matter.
        RecordMap record = items.get(name.toLowerCase());
        if (record == null) {
            throw new SfException("script", "The item " + name + " is not set.");
        }
        return record;
    }

    // An attribute that the keyword needs, its expressions evaluated.
    private String required(Element e, String attribute) throws SfException {
        String text = e.attr(attribute);
        if (text == null) {
            throw new SfException("script", e.name() + " needs the attribute " + attribute + " in " + e.location.path + ".");
        }
        // The attribute is evaluated, so it may hold an expression.
        return new Expression(text, e).evaluate(context);
    }

    // Each name of from replaces what target held under it.
    private static RecordMap copyInto(RecordMap from, RecordMap target) {
        for (String name : from.names()) {
            // The name is removed first, so a multi-valued name is replaced rather than appended
            // to.
            target.remove(name);
            for (int i = 0; i < from.count(name); i++) {
                target.add(name, from.get(name, i));
            }
        }
        return target;
    }
}
