/*
 * Command-line tool driven by a properties file that either asks a device agent for its logs or
 * downloads the newest uploaded log archive. With action pull_request, it finds the devices
 * matching userName and deviceName and inserts a PULL_AGENTLOGS event with status CREATED into
 * EVENT_HUB for each one. With action get_logs, it takes the newest SUPPORT_LOGS entry for that
 * user and device and builds a download URL from a base URL stored in BLUVAULT_PROPERTIES. It then
 * saves the HTTP response to path/Agentlogs.zip. The outcome is printed as a reason and status
 * code. The process exits with 2 when no device matches, 3 when an event already exists, and 0
 * otherwise; uncaught exceptions propagate out of main.
 */
package lite;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.operation.OrderBy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.bson.Document;

public class AgentLogsUtilityNew {

	/**
	 * The constant names match action strings stored in EVENT_HUB, such as PULL_AGENTLOGS, which
	 * is written below.
	 */
	public enum EVENTHUB_ACTION {
		PULL_AGENTLOGS,PULL_HISTORICAL_LOGS,DATABASES,SETUP_LOGS
	}

	public static void main(String[] args) throws IOException, ConfigurationException {

		PropertiesConfiguration prop = new PropertiesConfiguration(args[0]);
		String mongoIP=prop.getProperty("mongoIP").toString();
		String mongoPort=prop.getProperty("mongoPort").toString();
		String deviceName=prop.getProperty("deviceName").toString();
		String userName=prop.getProperty("userName").toString();
		String action=prop.getProperty("action").toString();
		String path=prop.getProperty("path").toString();
		// getBoolean throws when a key is absent, so each of these four keys must be present for
		// the tool to start.
		boolean pullLogs = prop.getBoolean("pullLogs");
		boolean pullHistoricalLogs = prop.getBoolean("pullHistoricalLogs");
		boolean pullDataBase = prop.getBoolean("pullDataBase");
		boolean pullSetUpLogs = prop.getBoolean("pullSetUpLogs");
		
		
		// Both clients point at the same host and port and differ only in the database path, which
		// getDatabase reads back from the URI.
		MongoClientURI mongoUri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
		MongoClient mongoClient = new MongoClient(mongoUri);
		MongoDatabase database = mongoClient.getDatabase(mongoUri.getDatabase());
		
		MongoClientURI supportURI = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/support");
		MongoClient supportClient = new MongoClient(supportURI);
		MongoDatabase supportDB = supportClient.getDatabase(supportURI.getDatabase());
		
		MongoCollection<Document> deviceCollection = database.getCollection("DEVICE");	
		MongoCollection<Document> eventHubCollection = database.getCollection("EVENT_HUB");
		MongoCollection<Document> bluVaultProperties = database.getCollection("BLUVAULT_PROPERTIES");
		// These hold the outcome that is printed at the end. They stay empty on paths that set
		// nothing, such as a non-200 download.
		String reason = "";
		String statusCode = "";
		MongoCollection<Document> supportLogsCollection = supportDB.getCollection("SUPPORT_LOGS");
		
		System.out.println("userName:"+userName+" deviceName:"+deviceName);
		// The action is matched without regard to case. Anything other than pull_request or
		// get_logs is reported as "Bad action" with status 500.
		if(action.equalsIgnoreCase("pull_request")){
			System.out.println("Inside pull_request.......");
		BasicDBObject deviceQuery = new BasicDBObject();
		List<BasicDBObject> conditions = new ArrayList<BasicDBObject>();
		conditions.add(new BasicDBObject("userName", userName));
		conditions.add(new BasicDBObject("deviceName", deviceName));
		// An $and of two equality filters, so a device must match both the user name and the
		// device name.
		deviceQuery.put("$and", conditions);
		FindIterable<Document> deviceIterable = deviceCollection.find(deviceQuery);
		// find() returns an iterable rather than null, so an unmatched device shows as no first
		// document.
		if(deviceIterable.first() == null) {
			System.out.println("No device found....");
			reason = "No device found";
			statusCode = "404";
			System.out.println("Status Code="+statusCode);
			// Exit code 2 ends the process before any event is written.
			System.exit(2);
		}
		// Each matching device gets its own event, keyed by its deviceUUID.
		for (Document device : deviceIterable) {			
			
			List<BasicDBObject> eveList = new ArrayList<BasicDBObject>();
			BasicDBObject eveQuery = new BasicDBObject();
			eveList.add(new BasicDBObject("actionToDeviceUUID",device.getString("deviceUUID")));			
			eveList.add(new BasicDBObject("action","PULL_AGENTLOGS"));
			eveQuery.put("$and", eveList);
			// Looks for any PULL_AGENTLOGS event for this device, whatever its actionStatus.
			Document existingEvent = eventHubCollection.find(eveQuery).first();
			if(existingEvent != null) {
				System.out.println("event is already exists.....");
				reason = "event is already exists";
				statusCode = "202";
				System.out.println("Status Code="+statusCode);
				// Exit code 3 ends the whole process, so devices later in the iteration get no
				// event.
				System.exit(3);
				continue;
			}
			Document eve = new Document();
			eve.put("actionBy", "admin");
			eve.put("actionToUserName", userName);
			eve.put("actionToDeviceUUID", device.getString("deviceUUID"));
			eve.put("action", "PULL_AGENTLOGS");
			eve.put("actionStatus", "CREATED");
			eventHubCollection.insertOne(eve);
			System.out.println("create events.......");
			// Overwritten for each device, so the final printout reflects the last device handled.
			statusCode = "200";
			reason = "create events";				
		}		
	}
	else if(action.equalsIgnoreCase("get_logs")){
		System.out.println("Inside get_logs.......");
		BasicDBObject supportQuery = new BasicDBObject();
		List<BasicDBObject> conditions = new ArrayList<BasicDBObject>();
		conditions.add(new BasicDBObject("userName", userName));
		conditions.add(new BasicDBObject("deviceName", deviceName));
		supportQuery.put("$and", conditions);
		// A descending sort on timeStamp (OrderBy.DESC is -1), so first() returns the newest log
		// record.
		Document latestSupportLog = supportLogsCollection.find(supportQuery).sort(new BasicDBObject("timeStamp",OrderBy.DESC.getIntRepresentation())).first();
		if(latestSupportLog != null) {
			// The ObjectId's hex string becomes the last path segment of the download URL.
			String id = latestSupportLog.getObjectId("_id").toString();
			System.out.println("id:"+id);
			// Installs the default HTTPS socket factory before the connection is opened. It
			// affects only HttpsURLConnection instances created afterwards.
			createSSLFactory();
			// An unfiltered find, so if the collection holds several documents, which one comes
			// first is not specified.
			Document bluVaultProperty = bluVaultProperties.find().first();
			if(bluVaultProperty != null) {
				// The embedded document decodes as a Document, which implements Map, so the cast
				// succeeds. The values are still read as Strings.
				Map<String, String> componentsProperties = (Map<String, String>) bluVaultProperty.get("componentsProperties");
				if(componentsProperties != null) {
					String paracloudUrl = componentsProperties.get("paracloudUrl");	
				// If the base URL entry is missing, the string starts with "null/" and the URL
				// constructor throws MalformedURLException out of main.
				URL url = new URL(paracloudUrl+"/support/versions/2.2/clouds/aa/logs/download/"+id);
				HttpURLConnection connect = (HttpURLConnection) url.openConnection();
				connect.setDoOutput(true);
				connect.setRequestMethod("GET");
				int responseCode = connect.getResponseCode();
				System.out.println("Url:"+url.toString());
				// Any other status writes no file and leaves reason and statusCode empty.
				if(responseCode == HttpURLConnection.HTTP_OK) {
					
					
					InputStream inputStream = connect.getInputStream();
					// Uses a fixed file name, so each successful run replaces the previous archive
					// in that directory.
					String saveFilePath = path + "/Agentlogs.zip";

	                // opens an output stream to save into file
	                FileOutputStream outputStream = new FileOutputStream(saveFilePath);

	                int bytesRead = -1;
	                byte[] buffer = new byte[4096];
	                // Copies in 4096-byte chunks until read returns -1. Writing only bytesRead
	                // bytes keeps the final partial chunk from being padded.
	                while ((bytesRead = inputStream.read(buffer)) != -1) {
	                    outputStream.write(buffer, 0, bytesRead);
	                }

	                outputStream.close();
	                inputStream.close();
	                System.out.println("success......");
	                reason = "success";
	                statusCode = "200";
	            	
				}
				
			}
			else {
				// Reached when the properties document exists but has no componentsProperties;
				// reason and status stay empty.
				System.out.println("no paracloud url in bluvault properties.....");
			}
			}
			else {
				// Reached when BLUVAULT_PROPERTIES holds no document at all.
				System.out.println("no paracloud url in bluvault properties.....");
			}
		}
		else {
			System.out.println("logs not yet came....");
			reason = "logs not yet came";
			// The agent has not uploaded logs yet, so the caller is expected to retry get_logs
			// later.
			statusCode = "205";
		}
	}
	else {
		System.out.println("Bad action........");
		reason = "Bad action";
		statusCode = "500";
	}
		
		

	System.out.println("reason="+reason);
	System.out.println("Status Code="+statusCode);
	// Every outcome that reaches this point exits with 0, including Bad action, so callers must
	// read the printed status code.
	System.exit(0);
	}
	
	private static void createSSLFactory() {
		
		SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
		// If no factory could be built, the JVM default stays in place.
		if (sslSocketFactory != null)
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
		
	}

	/**
	 * Returns null when the SSL context cannot be created or initialized, after printing the
	 * error. Null key managers mean no client certificate is offered.
	 */
	private static SSLSocketFactory getSSLSocketFactory() {
		
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("SSL");
			// default trust managers validate the server certificate chain
			sslContext.init(null, null,
					new SecureRandom());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (sslContext != null)
			return sslContext.getSocketFactory();
		return null;
	}


}
