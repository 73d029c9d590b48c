/*
 * Adds nothing to TokenReceiver; it only gives it another package-private type.
 */
package CyroLor;

class TokenSink extends TokenReceiver {

}
