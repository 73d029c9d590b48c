package CyroLor;

/**
 * Options of a pass over a statement; the rewrite pass has none yet.
 */
final class VisitorOptions {
}
