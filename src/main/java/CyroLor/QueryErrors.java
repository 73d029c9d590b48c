package CyroLor;

/**
 * Turns the description of a query error into the driver's exception.
 */
class QueryErrors {
    static SfException create(ErrorInfo info) {
        return new SfException(Messages.get(info.getMessage()), "HY000", info.getCode());
    }
}
