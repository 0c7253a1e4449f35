package lite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MongoStandIn;

/** The tools that talk only to MongoDB, against the stand-in in stubs/. */
class MongoToolsTest {

	static MongoServer server;
	static String hostPort;
	static MongoClient client;
	static MongoDatabase db;

	@BeforeAll
	static void start() {
		server = new MongoServer(new MongoStandIn("USERNAME", "PASSWORD"));
		hostPort = listen(server);
		client = new MongoClient(new MongoClientURI("mongodb://USERNAME:PASSWORD@" + hostPort + "/parablu001"));
		db = client.getDatabase("parablu001");
	}

	/** Binds the stand-in to a free port on 127.0.0.1; gives its host:port. */
	static String listen(MongoServer mongo) {
		// Port 0 lets the system choose a free port; getLocalAddress then gives the one it chose.
		mongo.bind(new InetSocketAddress("127.0.0.1", 0));
		return "127.0.0.1:" + mongo.getLocalAddress().getPort();
	}

	@AfterAll
	static void stop() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void empty() {
		db.drop();
	}

	@Test
	void policiesGetTheirDisabledPreferences() throws Exception {
		db.getCollection("BACKUP_POLICY").insertOne(new Document("policyName", "some").append("endpointUiPreferences", Arrays.asList("EXIT", "ABOUT")));
		db.getCollection("BACKUP_POLICY").insertOne(new Document("policyName", "none"));
		assertEquals(0, ToolRun.of("lite.PolicyUpdateUIDisableFileds", hostPort).exitCode());
		Document some = db.getCollection("BACKUP_POLICY").find(new Document("policyName", "some")).first();
		List<?> disabled = (List<?>) some.get("endpointDisabledUiPreferences");
		// There are 14 preferences in all, as the policy with none shows. The two this policy
		// already lists, EXIT and ABOUT, are left out: 14 - 2 = 12.
		assertEquals(12, disabled.size());
		assertTrue(disabled.contains("DECOUPLE") && !disabled.contains("EXIT") && !disabled.contains("ABOUT"));
		assertNotNull(some.get("lastModifiedTimestamp"));
		Document none = db.getCollection("BACKUP_POLICY").find(new Document("policyName", "none")).first();
		assertEquals(14, ((List<?>) none.get("endpointDisabledUiPreferences")).size());
	}

	private void twoDevices() {
		// For device two, the batch that started first (start 1000) ends at 34,560,000,000, after
		// the other batch's end. So the expected value follows the earliest start, not the
		// earliest end.
		batch("two", 2_000L, 31_536_000_000L);
		batch("two", 1_000L, 34_560_000_000L);
		batch("one", 1_000L, 5_000L);
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("deviceUUID", "two").append("userName", "u2"));
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("deviceUUID", "one").append("userName", "u1"));
	}

	private void batch(String device, long start, long end) {
		db.getCollection("BACKUP_BATCH").insertOne(new Document("deviceUUID", device).append("jobType", "BACKUP")
				.append("batchStartTimestamp", start).append("batchEndTimestamp", end));
	}

	private Object firstBkpEndTime(String device) {
		return db.getCollection("DEVICE_BACKUP_OVERVIEW").find(new Document("deviceUUID", device)).first().get("firstBkpEndTime");
	}

	@Test
	void firstBackupEndTimeIsTheEarliestStartedBatchsEnd() throws Exception {
		twoDevices();
		assertEquals(0, ToolRun.of("lite.UpdateFirstBkpEndTime", hostPort, "true").exitCode());
		// The expected text uses this JVM's default time zone and locale (month names for MMM), so
		// the tool must format with the same defaults.
		assertEquals(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(34_560_000_000L), firstBkpEndTime("two"));
		assertNull(firstBkpEndTime("one"));
	}

	@Test
	void firstBackupEndTimeIsOnlyPrintedWhenNotAskedToWrite() throws Exception {
		twoDevices();
		ToolRun run = ToolRun.of("lite.UpdateFirstBkpEndTime", hostPort, "false");
		// With false the tool is expected to print each user it would update and to write nothing.
		assertTrue(run.output().contains("Can update is false....u2"), run.output());
		assertNull(firstBkpEndTime("two"));
	}

	@Test
	void savedFileIsFetchedBackWithItsBytes(@TempDir Path dir) throws Exception {
		byte[] bytes = "agent log archive\n".getBytes();
		Path file = Files.write(dir.resolve("notes.txt"), bytes);
		// ToolRun.in runs the tool in the temporary folder, since notes.txt is named relative to
		// the working directory.
		assertEquals(0, ToolRun.in(dir.toFile(), "lite.MongoFileInsert", hostPort, "save", "docs", "notes.txt").exitCode());
		// Deleting the file first shows that get writes it back from the database.
		Files.delete(file);
		ToolRun fetch = ToolRun.in(dir.toFile(), "lite.MongoFileInsert", hostPort, "get", "docs", "notes.txt");
		assertEquals(0, fetch.exitCode(), fetch.output());
		assertTrue(fetch.output().contains("\"filename\" : \"notes.txt\""), fetch.output());
		assertArrayEquals(bytes, Files.readAllBytes(file));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		// A second server whose one user has another password, so the tool's sign-in must fail;
		// finally shuts it down even when an assertion fails.
		MongoServer other = new MongoServer(new MongoStandIn("USERNAME", "another"));
		try {
			ToolRun run = ToolRun.of("lite.PolicyUpdateUIDisableFileds", listen(other));
			assertNotEquals(0, run.exitCode());
			assertTrue(run.output().contains("MongoSecurityException"), run.output());
		} finally {
			other.shutdownNow();
		}
	}
}
