/*
 * Base64-encodes (mode enc) or decodes (mode dec) the second argument and prints it as Result=…,
 * exiting with 0. A wrong argument count, an unknown mode or any exception exits with 400.
 */
package lite;

import org.apache.commons.codec.binary.Base64;

public class EncryptAndDecypt {

	public static void main(String[] args) {
		try{
		if(args.length!=2){
			System.out.println("Wrong input");
			System.exit(400);
		}		
		String result="";
		if(args[0].equalsIgnoreCase("enc")){
			// getBytes and new String use the platform default charset, so non-ASCII text
			// round-trips only when both runs share that charset.
			result=new String(Base64.encodeBase64(args[1].getBytes()));
			System.out.println("Result="+result);
			System.exit(0);
		}else if(args[0].equalsIgnoreCase("dec")){
			result=new String(Base64.decodeBase64(args[1]));
			System.out.println("Result="+result);
			System.exit(0);
		}
		else{
			System.out.println("Wrong input");
			System.exit(400);
		}
		}catch(Exception e){
			System.out.println("Wrong input");
			System.exit(400);
		}
	}
}
