/*
 * Starts an Apache MINA SSHD server on a free local port with password log-in and local shell
 * commands, then runs commands through SshSession. The tests check the output, the events the
 * listener records, a rejected log-in and a refused host key. A second test checks that SshClient
 * without a host reports the error both as a WrappedException and through the listener.
 */
package CyroLor;

import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SshSession against an SSH server started here on 127.0.0.1, and SshClient as its code sets the
 * session up.
 */
class SshClientTest {
    /**
     * Each listener call except onData, as the method name followed by Arrays.deepToString of its
     * arguments.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Read by the proxy at each onKeyboardInteractive, so a test can change it between executes.
     */
    private boolean acceptHostKey = true;

    // Records each event as its name and arguments, answers every prompt with the password and
    // takes the host key when acceptHostKey says so.
    private final SshEventListener listener = (SshEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SshEventListener.class}, (proxy, method, args) -> {
                // args[3] is the answer slot; it is filled before the event is recorded, so the
                // recorded text contains secret.
                if (method.getName().equals("onPrompt")) {
                    ((String[]) args[3])[0] = "secret";
                }
                // args[6] carries the host-key decision back to the session.
                if (method.getName().equals("onKeyboardInteractive")) {
                    ((boolean[]) args[6])[0] = acceptHostKey;
                }
                if (!method.getName().equals("onData")) {
                    events.add(method.getName() + Arrays.deepToString(args));
                }
                return null;
            });

    @Test
    void sessionRunsCommandOnServer() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port; getPort below gives the real one.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> user.equals("tester") && password.equals("secret"));
        // Commands run as local processes, so the echo test needs sh on the machine.
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        // The two banner lines reach onBanner as a two-element array, with no element for the
        // final newline.
        CoreModuleProperties.WELCOME_BANNER.set(server, "Welcome\nto the test\n");
        server.start();
        try {
            SshSession session = new SshSession(listener, null);
            session.setHost("127.0.0.1");
            session.setPort(server.getPort());
            session.setUser("tester");
            session.setTimeout(20);
            session.setEncryptionAlgorithms("aes256-ctr,aes128-ctr");
            session.setCompressionAlgorithms("none,zlib");

            // execute returns standard output only, while the stderr text goes to onStderr.
            assertEquals("hello\n", session.execute("sh -c 'echo hello; echo oops >&2'"));
            assertTrue(events.contains("onBanner[[Welcome, to the test]]"), events::toString);
            assertTrue(events.contains("onStderr[oops\n]"), events::toString);
            assertTrue(events.stream().anyMatch(e -> e.startsWith("onPrompt[") && e.contains("secret")), events::toString);

            session.setUser("intruder");
            // A user the authenticator rejects makes execute fail, and the last event is onError
            // with 1 as its first argument.
            assertThrows(ComponentException.class, () -> session.execute("true"));
            assertTrue(events.get(events.size() - 1).startsWith("onError[1, "), events::toString);

            // A host key that the listener does not take ends the connection before the log-in.
            session.setUser("tester");
            acceptHostKey = false;
            // Cleared so that events.get(0) is the first event of this attempt.
            events.clear();
            assertThrows(ComponentException.class, () -> session.execute("true"));
            assertTrue(events.get(0).startsWith("onKeyboardInteractive["), events::toString);
            // No prompt was raised, so the log-in was never reached.
            assertTrue(events.stream().noneMatch(e -> e.startsWith("onPrompt[")), events::toString);
        } finally {
            // stop(true) closes the server at once, even after a failed assertion.
            server.stop(true);
        }
    }

    @Test
    void clientReportsItsUnsetHostAsWrappedException() {
        SshClient client = new SshClient(listener);
        // Without a host the call fails, and the listener's only event is onError with an empty
        // third argument.
        WrappedException e = assertThrows(WrappedException.class, () -> client.runCommand("true"));
        assertEquals("No host is set.", e.getMessage());
        // The WrappedException keeps the ComponentException as its cause.
        assertInstanceOf(ComponentException.class, e.getCause());
        assertEquals(List.of("onError[1, No host is set., ]"), events);
    }
}
