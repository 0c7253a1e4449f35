/*
 * Stores or fetches a file in a GridFS bucket on the host given in args[0], using the bucket name
 * in args[2]. If args[1] is "save", the local file at args[3] is stored under that same path
 * string as its name. Otherwise every stored file is listed, and the one named args[3] is written
 * to the current directory.
 */
package lite;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.io.IOException;

public class MongoFileInsert {
	public static void main(String[] args) throws IOException { 
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@"+args[0]+"/parablu001");

		MongoClient connectionClient = new MongoClient(uri);
		DB db = connectionClient.getDB(uri.getDatabase());
		DBCollection bucketCollection = db.getCollection(args[2]);
		// Drops the collection named args[2] on every run, in both modes, before the GridFS bucket
		// of the same name is opened.
		bucketCollection.drop();
		System.out.println("connectivity success  ");
		GridFS gridFS = new GridFS(db, args[2]);
		if(args[1].equalsIgnoreCase("save")){

			String newFileName = args[3];
			File file = new File(args[3]);
			GridFSInputFile gfsFile = gridFS.createFile(file);
			// The stored name is the argument exactly as typed, directories included.
			gfsFile.setFilename(newFileName);
			gfsFile.save();
		}
		else{

			DBCursor cursor = gridFS.getFileList();
			while (cursor.hasNext()) {
				System.out.println(cursor.next());
			}
			// Find the file
			GridFSDBFile storedFile = gridFS.findOne(args[3]);
			if (storedFile == null) {
				System.out.println("No file found....");
				System.exit(2);
			}
			// Save it into the current directory under its own file name
			storedFile.writeTo(new File(storedFile.getFilename()).getName());
		}
	}
}
