/*
 * The kinds of operation call; only a plain call exists.
 */
package CyroLor;

enum OperationKind {
    CALL_OPERATION
}
