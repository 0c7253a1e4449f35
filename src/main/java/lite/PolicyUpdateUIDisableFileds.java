/*
 * Rebuilds endpointDisabledUiPreferences for every BACKUP_POLICY document. The result is the fixed
 * list of endpoint UI preference names minus those the policy lists in endpointUiPreferences. Each
 * policy is updated by _id with $set on that field and on lastModifiedTimestamp, so its other
 * fields are left alone. An exception on one policy is printed, and the loop moves on to the next.
 */
package lite;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.bson.Document;

public class PolicyUpdateUIDisableFileds {
	
	public static void main(String[] args) {
		MongoClientURI mongoUri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + args[0] + "/parablu001");
		MongoClient mongoClient = new MongoClient(mongoUri);
		MongoDatabase database = mongoClient.getDatabase(mongoUri.getDatabase());
		MongoCollection<Document> bkpPolicyDBCollection = database.getCollection("BACKUP_POLICY");
		System.out.println("connectivity success  ");
        FindIterable<Document> bkpPolicyList =bkpPolicyDBCollection.find();
		// The full set of 14 preference names. Any name not enabled in a policy counts as
		// disabled.
		String[] prefArray = {"EXIT","DECOUPLE","SUPPORT","INTIATE_BACKUP","RESTORE","STOP_BACKUP", "BACKUP_SETTINGS", "BACKUP_FILES","REFRESH_BACKUP_POLICY","PAUSE_BACKUP","ABOUT","UPDATE_AGENT","SYSTRAYICON","BLOCK_NOTIFICATIONS"};
		for (Document bkpPolicy : bkpPolicyList) {
			try{
				List<String> disabledPreferences=new ArrayList<>();
				// A fresh mutable copy is made for each policy, because removeAll changes it. The
				// fixed-size list from Arrays.asList would throw as soon as removeAll removed an
				// element.
				disabledPreferences.addAll(Arrays.asList(prefArray));
				if(bkpPolicy.get("endpointUiPreferences")!=null) {
				// If the stored value is not an ArrayList of strings, this cast throws
				// ClassCastException. The catch below then skips this policy.
				ArrayList<String> endpointUiPreferences=(ArrayList<String>) bkpPolicy.get("endpointUiPreferences");
				if(!CollectionUtils.isEmpty(endpointUiPreferences)) {
					// Removes every occurrence of each enabled name, and unknown names are
					// ignored. For example, enabled ["EXIT","RESTORE"] leaves 12 of the 14 names.
					disabledPreferences.removeAll(endpointUiPreferences);
				}
				}
				// Both branches store a list, so the field is always written; a policy that
				// enables every name gets an empty array.
				if(!CollectionUtils.isEmpty(disabledPreferences)) {
					bkpPolicy.put("endpointDisabledUiPreferences", disabledPreferences);
				}else {
					bkpPolicy.put("endpointDisabledUiPreferences", new ArrayList<String>());
				}

				System.out.println("updating "+bkpPolicy.getString("policyName")+" endpointUiPreferences "+ bkpPolicy.get("endpointUiPreferences")+" endpointDisabledUiPreferences "+ bkpPolicy.get("endpointDisabledUiPreferences"));
				BasicDBObject bkpPolicySearchQuery = new BasicDBObject();
                // The put calls above changed only the in-memory document. This update writes the
                // two fields back, matched by the policy's _id.
                bkpPolicySearchQuery.append("_id", bkpPolicy.get("_id"));
				BasicDBObject bkpPolicyUpdateFields = new BasicDBObject();
                // The timestamp is in epoch milliseconds.
                bkpPolicyUpdateFields.append("lastModifiedTimestamp", System.currentTimeMillis());
                bkpPolicyUpdateFields.append("endpointDisabledUiPreferences", bkpPolicy.get("endpointDisabledUiPreferences"));
				BasicDBObject updatebkpPolicyQuery = new BasicDBObject();
                updatebkpPolicyQuery.append("$set", bkpPolicyUpdateFields);
                bkpPolicyDBCollection.updateOne(bkpPolicySearchQuery, updatebkpPolicyQuery);
			}catch(Exception e) {
				System.out.println(e);
			}
		}

	}
	
}
