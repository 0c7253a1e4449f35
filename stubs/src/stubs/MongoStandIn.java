/*
 * Stand-in for MongoDB, which can't be installed here: an in-memory MongoDB server on 127.0.0.1
 * from the package mongo-java-server, with the SCRAM-SHA-1 sign-in that the tools' URIs ask for,
 * for the one user and password that it is started with. Data lives only while it runs.
 * Start: java -cp target/security.jar stubs.MongoStandIn <port> <user> <password>
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoStandIn extends MemoryBackend {

	private static final int ITERATIONS = 4096;

	private final String user;
	private final String password;
	private final SecureRandom random = new SecureRandom();
	/** Per connection in sign-in: the client's first message (bare), the server's first, the salt. */
	private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

	public MongoStandIn(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) {
		MongoServer server = new MongoServer(new MongoStandIn(args[1], args[2]));
		server.bind("127.0.0.1", Integer.parseInt(args[0]));
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		// Every saslStart is handled as SCRAM-SHA-1 for the one user, whatever mechanism or
		// database it names. Real MongoDB uses the mechanism the client asks for and looks the
		// user up in the named database.
		if (command.equals("saslStart")) {
			String clientFirst = payload(query).substring(3); // after the GS2 header "n,,"
			byte[] salt = new byte[16];
			random.nextBytes(salt);
			String serverFirst = clientFirst.substring(clientFirst.indexOf(",r=") + 1) + encode(salt).replace("=", "")
					+ ",s=" + encode(salt) + ",i=" + ITERATIONS;
			conversations.put(channel, new String[] { clientFirst, serverFirst, encode(salt) });
			return reply(false, serverFirst);
		}
		if (command.equals("saslContinue")) {
			String[] conversation = conversations.remove(channel);
			String clientFinal = payload(query);
			int proofAt = clientFinal.lastIndexOf(",p=");
			String authMessage = conversation[0] + "," + conversation[1] + "," + clientFinal.substring(0, proofAt);
			try {
				byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
						hex("MD5", user + ":mongo:" + password).toCharArray(), Base64.getDecoder().decode(conversation[2]), ITERATIONS, 160))
						.getEncoded();
				byte[] clientKey = hmac(salted, "Client Key");
				byte[] signature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
				byte[] proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
				for (int i = 0; i < proof.length && i < signature.length; i++) {
					proof[i] ^= signature[i];
				}
				if (!conversation[0].startsWith("n=" + user + ",") || !MessageDigest.isEqual(proof, clientKey)) {
					throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
				}
				return reply(true, "v=" + encode(hmac(hmac(salted, "Server Key"), authMessage)));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), UTF_8);
	}

	private static Document reply(boolean done, String payload) {
		return new Document("conversationId", 1).append("done", done).append("payload", new BinData(payload.getBytes(UTF_8)))
				.append("ok", 1.0);
	}

	private static String hex(String algorithm, String text) throws GeneralSecurityException {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF_8)));
	}

	private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(text.getBytes(UTF_8));
	}

	private static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
