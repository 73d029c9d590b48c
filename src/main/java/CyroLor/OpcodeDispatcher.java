/*
 * Sends each command to a handler chosen by its opcode from a fixed table, and falls back to the
 * handler in slot 126 for opcodes it has no entry for. The constructor fills the table once. The
 * jump, call, return, branch and halt handlers share one ValueStore owned by this dispatcher. The
 * other registered opcodes share a single DefaultHandler instance.
 */
package CyroLor;

final class OpcodeDispatcher implements OpcodeHandler
{
    private final ProtocolServer context;
    private final ValueStore valueStore;
    private ClientSession session;
    private OpcodeHandler[] handlers;
    
    public OpcodeDispatcher(final ProtocolServer context, final ClientSession session) {
        this.valueStore = new ValueStore();
        // Holds 127 slots, indices 0 to 126. Slots that are never assigned (29, 30 and 32 to 125)
        // stay null and are routed to slot 126 by handle.
        this.handlers = new OpcodeHandler[127];
        this.context = context;
        this.session = session;
        this.registerHandlers();
    }
    
    private void registerHandlers() {
        final DefaultHandler dh = new DefaultHandler(this.context, this.session);
        this.handlers[0] = dh;
        this.handlers[1] = new PushHandler(this.context, this.session);
        this.handlers[2] = new UseDatabaseHandler(this.context, this.session);
        this.handlers[3] = new LoadHandler(this.context, this.session);
        this.handlers[4] = new StoreHandler(this.context, this.session);
        this.handlers[5] = dh;
        this.handlers[6] = dh;
        this.handlers[7] = dh;
        this.handlers[8] = dh;
        this.handlers[9] = dh;
        this.handlers[10] = dh;
        this.handlers[11] = dh;
        this.handlers[12] = dh;
        this.handlers[13] = dh;
        this.handlers[14] = dh;
        this.handlers[15] = dh;
        this.handlers[16] = dh;
        this.handlers[17] = dh;
        this.handlers[18] = dh;
        this.handlers[19] = dh;
        this.handlers[20] = dh;
        this.handlers[21] = dh;
        this.handlers[31] = dh;
        // Opcodes 22 to 26 receive the same valueStore instance, so state written by one of them
        // is visible to the others within this dispatcher.
        this.handlers[22] = new JumpHandler(this.context, this.session, this.valueStore);
        this.handlers[23] = new CallHandler(this.context, this.session, this.valueStore);
        this.handlers[24] = new ReturnHandler(this.context, this.session, this.valueStore);
        this.handlers[25] = new BranchHandler(this.context, this.session, this.valueStore);
        this.handlers[26] = new HaltHandler(this.context, this.session, this.valueStore);
        this.handlers[27] = dh;
        this.handlers[28] = dh;
        this.handlers[126] = dh;
    }
    
    @Override
    public CommandResult handle(final Command op) throws Exception {
        OpcodeHandler handler;
        // Opcodes beyond the table use the fallback; for example, opcode 200 goes to slot 126,
        // which holds the shared DefaultHandler.
        if (op.getCommand() >= this.handlers.length) {
            handler = this.handlers[126];
        }
        else {
            handler = this.handlers[op.getCommand()];
        }
        // This covers in-range opcodes with no registered entry; for example, opcode 40 finds null
        // and goes to the fallback.
        if (null == handler) {
            handler = this.handlers[126];
        }
        return handler.handle(op);
    }
}
