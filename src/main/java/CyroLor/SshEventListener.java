package CyroLor;

/**
 * The listener an SshSession reports to; SshClient is one and passes the events on.
 */
interface SshEventListener extends SshListener {
}
