// Stand-in for the SSH gateway (a test helper, not packed into picolan.jar): a small SSH server on
// Apache MINA SSHD that accepts one user by password or, given an authorized_keys file, by public
// key, and allows all TCP forwarding (-R and -L). Run it in its own JVM with
// -Djdk.net.hosts.file=stubs/gateway/hosts, so that its localhost is 127.0.0.2, another host than
// the picolan instances on 127.0.0.1.
// Use: SshGateway port user password [authorized_keys]
import java.nio.file.Paths;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class SshGateway {
    public static void main(String[] args) throws Exception {
        String user = args[1], password = args[2];
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setPort(Integer.parseInt(args[0]));
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((u, p, session) -> u.equals(user) && p.equals(password));
        if (args.length > 3) {
            AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(Paths.get(args[3]));
            sshd.setPublickeyAuthenticator((u, key, session) -> u.equals(user) && keys.authenticate(u, key, session));
        }
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        System.out.println("SSH gateway on port " + sshd.getPort() + ", user " + user);
        Thread.currentThread().join();
    }
}
