package CyroLor;

/**
 * Base of the token receivers. Nothing calls one: TokenSink, its only subclass, adds nothing.
 */
class TokenReceiver {
}
