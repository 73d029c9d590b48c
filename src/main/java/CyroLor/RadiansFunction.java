package CyroLor;

public class RadiansFunction extends ScalarFunction {

    public RadiansFunction() {
        super("RADIANS", 8, 1, 1);
    }

    @Override
    public Object evaluate(final EvalContext ctx, final Object[] args) throws Exception {
        checkArgs(args);
        if (this.isNull(args[0])) {
            return null;
        }
        final double num = NumberUtil.toDouble(args[0], 0.0);
        return num * 0.017453292519943295;
    }

}
