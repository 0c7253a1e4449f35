/*
 * Signs a user in to Azure AD with a user name and password and then lists that user's group
 * memberships from Microsoft Graph. `main` loads a properties file named by the first argument and
 * hands its values to `getAccessTokenFromUserCredentials`. That method gets a token through ADAL4J
 * and passes it to `getUserGroupsFromUserToken`, which sends the Graph request. Both the token
 * request and the Graph call go through the same HTTP proxy. Errors are printed and swallowed, so
 * failures show only as console output.
 */
package lite;

import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class AADTest  {
	public static final String AUTHORITY = "https://login.microsoftonline.com/common/";
	public static final String GRAPH_VERSION = "v1.0/";
	public static final String GRAPH_VERSION_BETA = "beta/";
	public static final String GRAPH_ME = "me";
	public static final String GRAPH_HOME = "https://graph.microsoft.com/";
	public static final String GRAPH_MEMBER_OF = "me/memberOf";

	public static final String GRAPH_USER_MEMBER_OF = "/memberOf";
	public static final String GRAPH_USERS = "/users/";
	public static final String GRAPH_GROUP_DELTA = "groups/delta";
	private static final String TOKEN_URL = "https://login.windows.net/";
	private static final String OAUTH2_TOKEN_URL = "/oauth2/token";
	
	private static final String UTF_8 = "UTF-8";
	private static final String REFRESH_TOKEN = "refresh_token";

	public static final String CONTENT_TYPE = "Content-Type";
	private static final String EXCEPTION = " Exception  :";
	private static final String BACK_UP_ENABLED = "Backup Enabled";
	private static final String SYNC_ENABLED = "Sync Enabled";
	private static final String AUTHORIZATION_CODE = "authorization_code";

	private static final String LOGIN_URL = "https://login.microsoftonline.com/";
	public static void main(String[] args) throws ConfigurationException {
		int a = 1;
		int b= 2;
		System.out.println(a/b);
		// Needs a properties file path in args[0]. A missing key makes getProperty return null, so
		// the toString call throws; a proxyPort that is not an integer throws
		// NumberFormatException.
		PropertiesConfiguration prop = new PropertiesConfiguration(args[0]);
		String userName=prop.getProperty("userName").toString();
		String password=prop.getProperty("password").toString();
		String clientID=prop.getProperty("clientID").toString();
		String proxyHost=prop.getProperty("proxyHost").toString();
		int proxyPort=Integer.parseInt(prop.getProperty("proxyPort").toString());
		System.out.println("User name : "+userName);
		System.out.println("Password : ********");
		System.out.println("Client ID : "+clientID);
		System.out.println("Proxy host : "+proxyHost);
		System.out.println("Proxy port : "+proxyPort);
		getAccessTokenFromUserCredentials(userName,password,clientID,proxyHost,proxyPort);

	}
	
	/**
	 * Returns the AuthenticationResult typed as Object, or null if the token could not be
	 * obtained. The Graph response is printed, but it is not returned.
	 */
	public static Object getAccessTokenFromUserCredentials(String username,String password,String clientID,String proxyHost,int proxyPort) 
	{

		AuthenticationResult result = null;

		// The token request runs asynchronously on this single thread, and its result comes back
		// as a Future.
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			// The Closeable lambda makes try-with-resources call shutdown on exit, even when an
			// exception is thrown. Without it, the executor's non-daemon thread could keep the JVM
			// running after main returns.
			try(Closeable close = service::shutdown) {
				AuthenticationContext context = new AuthenticationContext(
						AUTHORITY, false, service);
				context.setProxy(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost, proxyPort)));
				// Uses the resource-owner password grant with Graph as the resource. With a null
				// callback, the result is available only through the future.
				Future<AuthenticationResult> future = context.acquireToken(
						GRAPH_HOME, clientID, username,
						password, null);
				// Blocks until the token arrives. A failed sign-in surfaces here as an
				// ExecutionException and is caught below.
				result = future.get();
				System.out.println("Access token received");
				getUserGroupsFromUserToken(result.getAccessToken(),proxyHost,proxyPort);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} 
		// The Graph helper catches its own exceptions, so a token that was obtained is still
		// returned even if the group lookup fails.
		return result;
	}
	
	/**
	 * Returns the response body with its lines joined, or an empty string if the request failed.
	 */
	public static String getUserGroupsFromUserToken(String accessToken,String proxyHost,int proxyPort) {
		StringBuilder response= new StringBuilder();
		try {
			URL url = new URL(GRAPH_HOME+GRAPH_VERSION+GRAPH_MEMBER_OF);

			HttpURLConnection conn = (HttpURLConnection)url.openConnection(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost, proxyPort)));

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization", "Bearer "+accessToken);
			conn.setRequestProperty("Accept","application/json");
			// getResponseCode sends the request. For a status of 400 or above, getInputStream
			// throws IOException, so only the code is printed and the body stays empty.
			int httpResponseCode = conn.getResponseCode();
			System.out.println("getUserGroupsFromGraph ........response code ......... "+httpResponseCode);
			try(BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))){
				String inputLine;
				
				while ((inputLine = in.readLine()) != null) {
					// readLine strips line terminators, so the JSON lines are concatenated with
					// nothing between them.
					response.append(inputLine);
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("getUserGroupsFromGraph ........... body..........."+response.toString());
		return response.toString();
	}

}
