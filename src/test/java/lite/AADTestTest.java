package lite;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SignInProxyStandIn;

/** AADTest through the sign-in proxy stand-in in stubs/, trusting its certificate. */
class AADTestTest {

	static ServerSocket proxy;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which signIn reads back through getLocalPort.
		proxy = SignInProxyStandIn.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		proxy.close();
	}

	private ToolRun signIn(String password) throws Exception {
		// Only the password differs between the two tests.
		Path properties = Files.writeString(dir.resolve("aad.properties"), String.join("\n", "userName=alice@contoso.example",
				"password=" + password, "clientID=11111111-2222-3333-4444-555555555555", "proxyHost=127.0.0.1",
				"proxyPort=" + proxy.getLocalPort()));
		// The relative trust-store path resolves against this working directory, since ToolRun.of
		// starts the child with no directory of its own.
		return ToolRun.of("-Djavax.net.ssl.trustStore=stubs/signin.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
				"lite.AADTest", properties.toString());
	}

	@Test
	void userSignsInAndSeesItsGroups() throws Exception {
		ToolRun run = signIn("Secret-1");
		// The whole output is passed as the failure message, so a failing run shows everything the
		// tool printed.
		assertTrue(run.output().contains("Access token received"), run.output());
		assertTrue(run.output().contains("response code ......... 200"), run.output());
		assertTrue(run.output().contains("\"displayName\":\"Backup Admins\"") && run.output().contains("\"displayName\":\"Support\""), run.output());
	}

	@Test
	void wrongPasswordGetsNoToken() throws Exception {
		ToolRun run = signIn("wrong");
		assertFalse(run.output().contains("Access token received"), run.output());
		assertTrue(run.output().contains("invalid_grant"), run.output());
	}
}
