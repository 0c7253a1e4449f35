/*
 * Backfills the firstBkpEndTime field of DEVICE_BACKUP_OVERVIEW documents from BACKUP_BATCH
 * records in a MongoDB database whose host comes from the first argument. Each overview document
 * missing the field is matched to batches with the same deviceUUID and jobType BACKUP. With at
 * least two such batches, the end timestamp of the earliest-started one is formatted as text. The
 * second argument decides whether that text is written back or only printed.
 */
package lite;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.UpdateResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class UpdateFirstBkpEndTime {

	public static void main(String[] args) {

		if(StringUtils.isEmpty(args[0])){
			System.out.println("Give mongo details input");
			throw new ArrayIndexOutOfBoundsException();
		}
		// parseBoolean gives true only for the text true in any letter case, so any other text
		// leaves the database untouched.
		boolean canUpdate = Boolean.parseBoolean(args[1]);
		System.out.println("mongo IP:"+args[0]);
		MongoClientURI uri  = new MongoClientURI("mongodb://USERNAME:PASSWORD@"+args[0]+"/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("mongo connectivity success  "+db.getName());
		MongoCollection<Document> bkpBatchDBCollection = db.getCollection("BACKUP_BATCH");
		MongoCollection<Document> deviceBkpCollection = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		FindIterable<Document> devicebkps = deviceBkpCollection.find();
		for(Document bkpOverview : devicebkps){
			// Devices that already hold a non-empty value are skipped, so a rerun does not
			// overwrite earlier results.
			if((bkpOverview.get("firstBkpEndTime") == null) || (StringUtils.isEmpty(bkpOverview.getString("firstBkpEndTime")))){

				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("deviceUUID", bkpOverview.getString("deviceUUID")));
				whereQuery.add(new BasicDBObject("jobType", "BACKUP"));
				andQuery.put("$and", whereQuery);
				long batchCount = bkpBatchDBCollection.count(andQuery);
				// Devices with zero or one BACKUP batch are only reported with their count.
				if(batchCount >= 2){
					// An ascending sort on batchStartTimestamp with limit 1 picks the
					// earliest-started batch.
					Document batch = bkpBatchDBCollection.find(andQuery).sort(new BasicDBObject("batchStartTimestamp", 1)).limit(1).first();
					if(batch != null){
						Long batchEndTimestamp = batch.getLong("batchEndTimestamp");
						String firstSuccessfulEndBkp = getDateInFormat(batchEndTimestamp);
						System.out.println("firstSuccessfulEndBkp :"+firstSuccessfulEndBkp);
						if(canUpdate){
							BasicDBObject updateFields = new BasicDBObject();
							BasicDBObject updateQuery = new BasicDBObject();
							updateFields.append("firstBkpEndTime", firstSuccessfulEndBkp);
							updateQuery.append("$set", updateFields);
							// updateOne changes only the first overview document with this
							// deviceUUID.
							BasicDBObject query = new BasicDBObject("deviceUUID",bkpOverview.getString("deviceUUID"));
							UpdateResult updateOne = deviceBkpCollection.updateOne(query, updateQuery);
							if(updateOne != null){
								System.out.println("Updating result...:"+updateOne.toString());
							}
						}else{
							System.out.println("Can update is false...."+bkpOverview.getString("userName"));
						}
					}else{
						System.out.println("Batch is empty.."+bkpOverview.getString("userName"));
					}
				}else{
					System.out.println("Batch count :"+batchCount);
				}
			}
		}
	}

	private static String getDateInFormat(Long timestamp){
		// The pattern uses the JVM default time zone and locale, so one millisecond value can
		// print differently on another machine.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		return formatter.format(new Date(timestamp));
	}
}
