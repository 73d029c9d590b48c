package CyroLor;

/**
 * EXEC name [@]param = value, ... or CALL name(value, ...), also as {call name(?, ...)}: runs the
 * stored procedure whose script is name.rsb. Positional values take the procedure's inputs in the
 * order its script declares them.
 */
final class ExecCommand extends RowSource {
    private final String procedure;
    // The input names; null for a positional value.
    private ItemList<String> names = new ItemList<String>();
    private ExpressionList values = new ExpressionList();
    private RecordMap namedInputs = new RecordMap();

    ExecCommand(String procedure) {
        super(null);
        this.procedure = procedure;
    }

    String getProcedure() {
        return procedure;
    }

    void add(String name, SqlExpression value) {
        names.add(name);
        values.add(value);
    }

    ItemList<String> getNames() {
        return names;
    }

    ExpressionList getValues() {
        return values;
    }

    // Inputs set by name on a CallableStatement, besides the statement's own.
    RecordMap getNamedInputs() {
        return namedInputs;
    }

    void setNamedInputs(RecordMap namedInputs) {
        this.namedInputs = namedInputs;
    }

    // Streams given by name: an InputStream to read from, an OutputStream to write to.
    private java.util.Map<String, Object> streams = new java.util.HashMap<String, Object>();

    java.util.Map<String, Object> getStreams() {
        return streams;
    }

    void setStreams(java.util.Map<String, Object> streams) {
        this.streams = streams;
    }

    @Override
    public void visit(Visitor visitor) throws Exception {
        values.visit(visitor);
    }

    @Override
    public Object clone() {
        ExecCommand exec = new ExecCommand(procedure);
        exec.copyFrom(this);
        exec.names = names;
        exec.values = (ExpressionList) values.clone();
        return exec;
    }
}
