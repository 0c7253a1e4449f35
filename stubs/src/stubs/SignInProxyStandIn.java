/*
 * Stand-in for Azure AD's sign-in service and Microsoft Graph, which can't be reached here, as the
 * HTTP proxy that AADTest goes through: it accepts CONNECT <host>:443 and serves the tunnel itself
 * over TLS with the certificate in stubs/signin.p12 (for login.microsoftonline.com and
 * graph.microsoft.com). It answers the user-realm lookup (Managed), the password grant at
 * /common/oauth2/token against the users in stubs/signin-users.properties, and
 * /v1.0/me/memberOf with the groups of the token's user.
 * Start (in the project folder): java -cp target/security.jar stubs.SignInProxyStandIn <port>
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SignInProxyStandIn {

	private final Properties users = new Properties();
	private final Map<String, String> userOfToken = new ConcurrentHashMap<>();
	private final SSLContext tls = SSLContext.getInstance("TLS");

	private SignInProxyStandIn() throws Exception {
		try (InputStream in = new FileInputStream("stubs/signin-users.properties")) {
			users.load(in);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/signin.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		tls.init(keyManagers.getKeyManagers(), null, null);
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Sign-in proxy stand-in listening on 127.0.0.1:" + start(Integer.parseInt(args[0])).getLocalPort());
	}

	/** Starts it on that port of 127.0.0.1 (0: a free one); closing the socket stops it. */
	public static ServerSocket start(int port) throws Exception {
		SignInProxyStandIn proxy = new SignInProxyStandIn();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> proxy.tunnel(client)).start();
				} catch (IOException e) {
					// closed
				}
			}
		}).start();
		return server;
	}

	private void tunnel(Socket client) {
		try (client) {
			BufferedReader connect = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
			String target = connect.readLine().split(" ")[1];
			while (!connect.readLine().isEmpty()) {
				// headers of the CONNECT request
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
			try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(client, target.split(":")[0], 443, true)) {
				tunnel.setUseClientMode(false);
				answer(tunnel);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Answers one request in the tunnel, then closes it. */
	private void answer(SSLSocket tunnel) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(tunnel.getInputStream(), UTF_8));
		String[] request = in.readLine().split(" ");
		Map<String, String> headers = new HashMap<>();
		for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
			headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
		}
		char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		for (int read = 0; read < body.length;) {
			read += in.read(body, read, body.length - read);
		}
		String path = request[1].split("\\?")[0];
		String bearer = headers.getOrDefault("authorization", "").replace("Bearer ", "");
		int status = 200;
		String json;
		if (path.toLowerCase().startsWith("/common/userrealm/")) {
			json = "{\"ver\":\"1.0\",\"account_type\":\"Managed\"}";
		} else if (path.equals("/common/oauth2/token")) {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(body).split("&")) {
				form.put(URLDecoder.decode(pair.split("=", 2)[0], UTF_8), URLDecoder.decode(pair.split("=", 2)[1], UTF_8));
			}
			String user = form.get("username");
			// Only the user name and password are checked, and client_id is ignored; Azure AD,
			// unlike this stub, refuses an application it does not know.
			if ("password".equals(form.get("grant_type")) && user != null && form.get("password").equals(users.getProperty(user))) {
				String token = UUID.randomUUID().toString();
				userOfToken.put(token, user);
				json = "{\"token_type\":\"Bearer\",\"access_token\":\"" + token + "\",\"expires_in\":3600,\"resource\":\""
						+ form.get("resource") + "\"}";
			} else {
				status = 400;
				json = "{\"error\":\"invalid_grant\",\"error_description\":\"The user name or password is incorrect.\"}";
			}
		} else if (path.equals("/v1.0/me/memberOf") && userOfToken.containsKey(bearer)) {
			StringBuilder groups = new StringBuilder();
			for (String group : users.getProperty(userOfToken.get(bearer) + ".groups", "").split(",")) {
				groups.append(groups.length() == 0 ? "" : ",").append("{\"@odata.type\":\"#microsoft.graph.group\",\"id\":\"")
						.append(UUID.nameUUIDFromBytes(group.getBytes(UTF_8))).append("\",\"displayName\":\"").append(group).append("\"}");
			}
			// All groups come back in one response, without the @odata.nextLink paging that Graph
			// uses for longer lists.
			json = "{\"value\":[" + groups + "]}";
		} else {
			status = path.startsWith("/v1.0/") ? 401 : 404;
			json = "{\"error\":\"" + status + "\"}";
		}
		byte[] bytes = json.getBytes(UTF_8);
		tunnel.getOutputStream().write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: application/json\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
		tunnel.getOutputStream().write(bytes);
		tunnel.getOutputStream().flush();
	}
}
