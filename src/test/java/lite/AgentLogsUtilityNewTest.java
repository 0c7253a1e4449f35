package lite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LogDownloadStandIn;
import stubs.MongoStandIn;

/** AgentLogsUtilityNew against the MongoDB and log-download stand-ins in stubs/. */
class AgentLogsUtilityNewTest {

	static MongoServer server;
	static String hostPort;
	static MongoClient client;
	static MongoDatabase db;
	static MongoDatabase support;
	static HttpServer logServer;

	/**
	 * Static so that it exists before start() launches the log server on it; the server answers a
	 * download of <id> with the file <id>.zip from this folder, for every test.
	 */
	@TempDir
	static Path logs;
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = new MongoServer(new MongoStandIn("USERNAME", "PASSWORD"));
		hostPort = MongoToolsTest.listen(server);
		client = new MongoClient(new MongoClientURI("mongodb://USERNAME:PASSWORD@" + hostPort + "/parablu001"));
		db = client.getDatabase("parablu001");
		support = client.getDatabase("support");
		logServer = LogDownloadStandIn.start(0, logs);
	}

	@AfterAll
	static void stop() {
		logServer.stop(0);
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void oneDevice() {
		db.drop();
		support.drop();
		db.getCollection("DEVICE").insertOne(new Document("userName", "alice").append("deviceName", "laptop").append("deviceUUID", "uuid-1"));
		db.getCollection("BLUVAULT_PROPERTIES").insertOne(new Document("componentsProperties",
				new Document("paracloudUrl", "http://127.0.0.1:" + logServer.getAddress().getPort())));
	}

	private ToolRun run(String action, String deviceName) throws Exception {
		Path properties = Files.writeString(dir.resolve("agent.properties"), String.join("\n", "mongoIP=127.0.0.1",
				"mongoPort=" + hostPort.split(":")[1], "deviceName=" + deviceName, "userName=alice", "action=" + action,
				"path=" + dir, "pullLogs=true", "pullHistoricalLogs=false", "pullDataBase=false", "pullSetUpLogs=false"));
		return ToolRun.of("lite.AgentLogsUtilityNew", properties.toString());
	}

	@Test
	void pullRequestQueuesOneEventPerDevice() throws Exception {
		ToolRun first = run("pull_request", "laptop");
		assertEquals(0, first.exitCode());
		assertTrue(first.output().contains("reason=create events") && first.output().contains("Status Code=200"), first.output());
		Document event = db.getCollection("EVENT_HUB").find().first();
		assertEquals("uuid-1", event.get("actionToDeviceUUID"));
		assertEquals("PULL_AGENTLOGS", event.get("action"));
		assertEquals("CREATED", event.get("actionStatus"));
		ToolRun second = run("pull_request", "laptop");
		// A second pull request, made while the first event is still there, is expected to end
		// with exit code 3 and status 202, and to add no second EVENT_HUB document.
		assertEquals(3, second.exitCode());
		assertTrue(second.output().contains("Status Code=202"), second.output());
		assertEquals(1, db.getCollection("EVENT_HUB").countDocuments());
	}

	@Test
	void unknownDeviceIsNotFound() throws Exception {
		ToolRun run = run("pull_request", "desk");
		assertEquals(2, run.exitCode());
		assertTrue(run.output().contains("Status Code=404"), run.output());
	}

	@Test
	void newestLogArchiveIsDownloaded() throws Exception {
		Document older = new Document("userName", "alice").append("deviceName", "laptop").append("timeStamp", 100L);
		Document newest = new Document("userName", "alice").append("deviceName", "laptop").append("timeStamp", 200L);
		support.getCollection("SUPPORT_LOGS").insertOne(older);
		support.getCollection("SUPPORT_LOGS").insertOne(newest);
		// The archive is named after the record's _id, which insertOne fills into the Document;
		// this is the id the tool asks the download server for.
		Files.writeString(logs.resolve(older.getObjectId("_id") + ".zip"), "older");
		// 0xFF is not valid UTF-8, so the byte comparison below also catches a download that was
		// passed through text.
		byte[] bytes = { 'P', 'K', 3, 4, 0, (byte) 0xFF };
		Files.write(logs.resolve(newest.getObjectId("_id") + ".zip"), bytes);
		ToolRun run = run("get_logs", "laptop");
		assertTrue(run.output().contains("reason=success") && run.output().contains("Status Code=200"), run.output());
		// Only the record with the larger timeStamp, 200, may end up in Agentlogs.zip; the older
		// archive holds different bytes, so it would fail here.
		assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("Agentlogs.zip")));
	}

	@Test
	void noSupportLogYet() throws Exception {
		ToolRun run = run("get_logs", "laptop");
		assertTrue(run.output().contains("reason=logs not yet came") && run.output().contains("Status Code=205"), run.output());
	}
}
