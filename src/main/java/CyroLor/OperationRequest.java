package CyroLor;

import java.util.Hashtable;

/**
 * A call of an operation by its name (a schema script such as sys_resultset_close.rsd), with the
 * parameters it takes and the object it is made for.
 */
final class OperationRequest {
    private final Object owner;
    private final String methodName;
    private final OperationKind kind;
    /**
     * The Hashtable is held, not copied; the caller's later changes show through getParams.
     */
    private final Hashtable params;

    OperationRequest(Object caller, Object owner, Object parent, int depth, String methodName, int timeout,
            OperationKind kind, Hashtable params) {
        this.owner = owner;
        this.methodName = methodName;
        this.kind = kind;
        this.params = params;
    }

    Object getOwner() {
        return owner;
    }

    String getMethodName() {
        return methodName;
    }

    OperationKind getKind() {
        return kind;
    }

    Hashtable getParams() {
        return params;
    }
}
