/*
 * Implements java.sql.Driver, turning a JDBC URL plus Properties into an opened InternalConnection
 * wrapped by JdbcObjectFactory. Loading the class sets the language and registers an instance with
 * DriverManager. connect strips one of three accepted prefixes and normalises Properties keys by
 * removing spaces and lowercasing. It then sets a fixed set of connection properties with defaults
 * and applies the URL's name/value pairs over them before opening. getPropertyInfo runs the same
 * merge into a map of lowercased names, where URL values win, and returns it sorted by name.
 */
package cdata.jdbc.marketo;

import JaldaTix.ConnectionStringParser;
import JaldaTix.LicenseManager;
import JaldaTix.Localization;
import JaldaTix.JdbcObjectFactory;
import JaldaTix.InternalConnection;
import JaldaTix.DriverException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MarketoDriver implements Driver {
    /**
     * Prefixes the driver recognises; the methods below spell out the same strings inline, so a
     * change must be made in both places.
     */
    private static final String rssbusUrlPrefix = "jdbc:rssbus:marketo";
    private static final String cdataUrlPrefix = "jdbc:cdata:marketo";
    private static final String marketoUrlPrefix = "jdbc:marketo";

    public MarketoDriver() {
	
    }

    /**
     * Returns the machine key from checkMachineKey, or "" when that call returns null or throws,
     * so callers never get null.
     */
    public static String getRTK() {
		String key = null;
		try {
			key = LicenseManager.checkMachineKey(13, new MarketoDriver().getClass(), new int[1]);
		} catch (Exception e) {
		}
		return key == null ? "" : key;
	}
	
	static {
		// The static block runs once, on class load, so the language is set before any connection
		// is made. A registration failure is swallowed, leaving the class loaded but absent from
		// DriverManager.
		Localization.setLanguage("en");

		try {
			DriverManager.registerDriver(new MarketoDriver());
		} catch (Exception e) {}
	}

	public boolean acceptsURL(String url) throws SQLException {
		// Matching is case-insensitive, so "JDBC:Marketo:..." is accepted too.
		String lcurl = url == null ? "" : url.toLowerCase();
		return url != null && (lcurl.startsWith("jdbc:rssbus:marketo") || lcurl.startsWith("jdbc:cdata:marketo") || (lcurl.startsWith("jdbc:marketo") && !lcurl.startsWith("jdbc:marketo:\\") && !lcurl.startsWith("jdbc:marketo://")));
	}

	public Connection connect(String url) throws SQLException {
		return connect(url, new Properties());
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null rather than throwing follows the Driver contract, letting DriverManager
		// try other registered drivers.
		if (!acceptsURL(url)) return null;

		String connectURL = "";
		// The rssbus prefix is tested before the bare one, but the two cannot both match. The +1
		// drops the separator after the prefix: "jdbc:marketo:Schema=REST;" gives "Schema=REST;".
		// A URL that is exactly a prefix leaves connectURL empty.
		if (url.toLowerCase().startsWith("jdbc:rssbus:marketo") && url.length() > "jdbc:rssbus:marketo".length()) {
			connectURL = url.substring("jdbc:rssbus:marketo".length() + 1);
		} else if (url.toLowerCase().startsWith("jdbc:marketo") && url.length() > "jdbc:marketo".length()) {
			connectURL = url.substring("jdbc:marketo".length() + 1);
		} else if (url.toLowerCase().startsWith("jdbc:cdata:marketo") && url.length() > "jdbc:cdata:marketo".length()) {
			connectURL = url.substring("jdbc:cdata:marketo".length() + 1);
		}

		InternalConnection conn = null;
		try {
			conn = new InternalConnection("JDBC Driver");
		} catch (Exception e) {
			// Construction failures are rethrown as DriverException carrying only the message
			// text.
			throw new DriverException(e.getMessage());
		}

		Properties p = new Properties();
		// Keys are cast to String, so Properties must hold String keys. "Page Size" and "PAGESIZE"
		// both become "pagesize", the form the getProperty lookups below expect.
		Iterator itr = info.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String)itr.next();
			p.put(key.replace(" ", "").toLowerCase(), info.get(key));
		}

		try {
			// The full original URL is kept on the connection, not the stripped connectURL.
			conn.url = url;
			// -- autocache(AutoCache)
			conn.setProperty("AutoCache", p.getProperty("autocache", "false").toString());
			// Every property in the list is set, even when empty, so the internal connection
			// starts from a complete set of defaults. Values come from the normalised Properties
			// p, never from the URL.
			conn.setProperty("CacheConnection", p.getProperty("cacheconnection", ""));
			conn.setProperty("CacheDriver", p.getProperty("cachedriver", ""));
			conn.setProperty("CacheLocation", p.getProperty("cachelocation", ""));
			conn.setProperty("CacheMetadata", p.getProperty("cachemetadata", "false").toString());
			// -- encryptionkey(EncryptionKey)
			conn.setProperty("EncryptionKey", p.getProperty("encryptionkey", ""));
			// -- firewallpassword(FirewallPassword)
			conn.setProperty("FirewallPassword", p.getProperty("firewallpassword", ""));
			// -- firewallport(FirewallPort)
			conn.setProperty("FirewallPort", p.getProperty("firewallport", ""));
			// -- firewallserver(FirewallServer)
			conn.setProperty("FirewallServer", p.getProperty("firewallserver", ""));
			// -- firewalltype(FirewallType)
			conn.setProperty("FirewallType", p.getProperty("firewalltype", "NONE"));
			// -- firewalluser(FirewallUser)
			conn.setProperty("FirewallUser", p.getProperty("firewalluser", ""));
			// -- initiateoauth(InitiateOAuth)
			conn.setProperty("InitiateOAuth", p.getProperty("initiateoauth", "GETANDREFRESH"));
			// -- location(Location)
			conn.setProperty("Location", p.getProperty("location", ""));
			// -- logfile(Logfile)
			conn.setProperty("Logfile", p.getProperty("logfile", ""));
			// -- maxlogfilesize(MaxLogFileSize)
			conn.setProperty("MaxLogFileSize", p.getProperty("maxlogfilesize", ""));
			// -- oauthaccesstoken(OAuthAccessToken)
			conn.setProperty("OAuthAccessToken", p.getProperty("oauthaccesstoken", ""));
			// -- oauthclientid(OAuthClientId)
			conn.setProperty("OAuthClientId", p.getProperty("oauthclientid", ""));
			// -- oauthclientsecret(OAuthClientSecret)
			conn.setProperty("OAuthClientSecret", p.getProperty("oauthclientsecret", ""));
			// -- oauthsettingslocation(OAuthSettingsLocation)
			conn.setProperty("OAuthSettingsLocation", p.getProperty("oauthsettingslocation", "%APPDATA%\\Examplesoft\\Marketo Data Provider\\OAuthSettings.txt"));
			// -- offline(Offline)
			conn.setProperty("Offline", p.getProperty("offline", "false").toString());
			// -- other(Other)
			conn.setProperty("Other", p.getProperty("other", ""));
			// -- pagesize(PageSize)
			conn.setProperty("PageSize", p.getProperty("pagesize", "1000"));
			// -- proxyauthscheme(ProxyAuthScheme)
			conn.setProperty("ProxyAuthScheme", p.getProperty("proxyauthscheme", ""));
			// -- proxyautodetect(ProxyAutoDetect)
			conn.setProperty("ProxyAutoDetect", p.getProperty("proxyautodetect", "True").toString());
			// -- proxypassword(ProxyPassword)
			conn.setProperty("ProxyPassword", p.getProperty("proxypassword", ""));
			// -- proxyport(ProxyPort)
			conn.setProperty("ProxyPort", p.getProperty("proxyport", ""));
			// -- proxyserver(ProxyServer)
			conn.setProperty("ProxyServer", p.getProperty("proxyserver", ""));
			// -- proxyssltype(ProxySSLType)
			conn.setProperty("ProxySSLType", p.getProperty("proxyssltype", ""));
			// -- proxyuser(ProxyUser)
			conn.setProperty("ProxyUser", p.getProperty("proxyuser", ""));
			// -- pseudocolumns(PseudoColumns)
			conn.setProperty("PseudoColumns", p.getProperty("pseudocolumns", ""));
			// -- querycache(QueryCache)
			conn.setProperty("QueryCache", p.getProperty("querycache", ""));
			// -- readonly(Readonly)
			conn.setProperty("Readonly", p.getProperty("readonly", "false").toString());
			// -- restendpoint(RESTEndpoint)
			conn.setProperty("RESTEndpoint", p.getProperty("restendpoint", ""));
			// -- rtk(RTK)
			conn.setProperty("RTK", p.getProperty("rtk", ""));
			// -- schema(Schema)
			conn.setProperty("Schema", p.getProperty("schema", "REST"));
			// -- soapendpoint(SOAPEndpoint)
			conn.setProperty("SOAPEndpoint", p.getProperty("soapendpoint", ""));
			// -- sslcert(SSLCert)
			conn.setProperty("SSLCert", p.getProperty("sslcert", ""));
			// -- tables(Tables)
			conn.setProperty("Tables", p.getProperty("tables", ""));
			// -- timeout(Timeout)
			conn.setProperty("Timeout", p.getProperty("timeout", "60"));
			// -- userid(UserId)
			conn.setProperty("UserId", p.getProperty("userid", ""));
			// -- verbosity(Verbosity)
			conn.setProperty("Verbosity", p.getProperty("verbosity", "1"));

			// URL pairs are applied after the Properties defaults, so they overwrite them. With
			// info {"Page Size"="500"} and URL "jdbc:cdata:marketo:PageSize=200;", PageSize is
			// first set to "500" and then to "200".
			Hashtable<String, String> urlData = ConnectionStringParser.parse(connectURL);
			for(Enumeration<String> e = urlData.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				// Values are trimmed; keys only have spaces removed and keep their case.
				String value = urlData.get(key).trim();
				conn.setProperty(key.replace(" ", ""), value);
			}
			// The connection is opened only after all properties are set, so open sees the merged
			// values.
			conn.open();
			return JdbcObjectFactory.createConnection(conn);
		} catch (Exception ex) {
			// Any failure while setting properties, parsing the URL or opening surfaces as a
			// DriverException with only the original message.
			throw new DriverException(ex.getMessage());
		}
	}

	public int getMajorVersion() {
		return 0;
	}

	public int getMinorVersion() {
		return 0;
	}
 
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		// A null info is treated as empty, so defaults alone fill the result.
		if (info == null) info = new Properties();

		String connectURL = "";
		// Same prefix stripping as in connect, so "jdbc:cdata:marketo:Timeout=30;" yields
		// "Timeout=30;".
		if (url.toLowerCase().startsWith("jdbc:rssbus:marketo") && url.length() > "jdbc:rssbus:marketo".length()) {
			connectURL = url.substring("jdbc:rssbus:marketo".length() + 1);
		} else if (url.toLowerCase().startsWith("jdbc:marketo") && url.length() > "jdbc:marketo".length()) {
			connectURL = url.substring("jdbc:marketo".length() + 1);
		} else if (url.toLowerCase().startsWith("jdbc:cdata:marketo") && url.length() > "jdbc:cdata:marketo".length()) {
			connectURL = url.substring("jdbc:cdata:marketo".length() + 1);
		}

		Hashtable<String, String> urlData = new Hashtable<String, String>();
		// Prefixes are compared in lower case, as in acceptsURL.
		if (url != null && (url.toLowerCase().startsWith("jdbc:marketo") || url.toLowerCase().startsWith("jdbc:rssbus:marketo") || url.toLowerCase().startsWith("jdbc:cdata:marketo"))) {
			try {
				urlData = ConnectionStringParser.parse(connectURL);
			} catch (Exception e) {
				// Parse errors surface as DriverException with only the message, as in connect.
				throw new DriverException(e.getMessage());
			}
		}

		// URL keys are stored with spaces removed and lowercased, matching the lowercased names
		// used in the checks below. "Page Size" from the URL therefore lands on "pagesize".
		Hashtable<String, String> data = new Hashtable<String, String>();
		for(Enumeration<String> e = urlData.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			String value = urlData.get(key).trim();
			data.put(key.replace(" ", "").toLowerCase(), value);
		}

		// Properties keys are normalised as in connect, e.g. "Page Size" becomes "pagesize".
		Properties p = new Properties();
		Iterator itr = info.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String)itr.next();
			p.put(key.replace(" ", "").toLowerCase(), info.get(key));
		}
		// From here info holds only normalised keys, so each getProperty below uses a lowercase,
		// space-free name.
		info = p;

		String k = "";
		String v = "";
		// For each known property, the value from Properties, or its default when absent, is
		// stored only if the URL did not already supply that name. This reverses connect's order
		// of writes but gives the same winner: URL beats Properties beats default.
		k = "AutoCache";
		v = info.getProperty("autocache", "false").toString();
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "CacheConnection";
		v = info.getProperty("cacheconnection", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "CacheDriver";
		v = info.getProperty("cachedriver", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "CacheLocation";
		v = info.getProperty("cachelocation", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "CacheMetadata";
		v = info.getProperty("cachemetadata", "false").toString();
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "EncryptionKey";
		v = info.getProperty("encryptionkey", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "FirewallPassword";
		v = info.getProperty("firewallpassword", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "FirewallPort";
		v = info.getProperty("firewallport", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "FirewallServer";
		v = info.getProperty("firewallserver", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "FirewallType";
		v = info.getProperty("firewalltype", "NONE");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "FirewallUser";
		v = info.getProperty("firewalluser", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "InitiateOAuth";
		// Defaults here must match those in connect, or a tool would show a value the connection
		// does not actually use.
		v = info.getProperty("initiateoauth", "GETANDREFRESH");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "Location";
		v = info.getProperty("location", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "Logfile";
		v = info.getProperty("logfile", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "MaxLogFileSize";
		v = info.getProperty("maxlogfilesize", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "OAuthAccessToken";
		v = info.getProperty("oauthaccesstoken", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "OAuthClientId";
		v = info.getProperty("oauthclientid", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "OAuthClientSecret";
		v = info.getProperty("oauthclientsecret", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "OAuthSettingsLocation";
		v = info.getProperty("oauthsettingslocation", "%APPDATA%\\Examplesoft\\Marketo Data Provider\\OAuthSettings.txt");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "Offline";
		v = info.getProperty("offline", "false").toString();
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "Other";
		v = info.getProperty("other", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "PageSize";
		v = info.getProperty("pagesize", "1000");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "ProxyAuthScheme";
		v = info.getProperty("proxyauthscheme", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "ProxyAutoDetect";
		v = info.getProperty("proxyautodetect", "True").toString();
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "ProxyPassword";
		v = info.getProperty("proxypassword", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "ProxyPort";
		v = info.getProperty("proxyport", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "ProxyServer";
		v = info.getProperty("proxyserver", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "ProxySSLType";
		v = info.getProperty("proxyssltype", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "ProxyUser";
		v = info.getProperty("proxyuser", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "PseudoColumns";
		v = info.getProperty("pseudocolumns", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "QueryCache";
		v = info.getProperty("querycache", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "Readonly";
		v = info.getProperty("readonly", "false").toString();
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "RESTEndpoint";
		v = info.getProperty("restendpoint", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "RTK";
		v = info.getProperty("rtk", "");
		// The key's lowercased form "rtk" is the name MarketoConnection reads when checking the
		// runtime key.
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "Schema";
		v = info.getProperty("schema", "REST");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "SOAPEndpoint";
		v = info.getProperty("soapendpoint", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "SSLCert";
		v = info.getProperty("sslcert", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "Tables";
		v = info.getProperty("tables", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "Timeout";
		v = info.getProperty("timeout", "60");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "UserId";
		v = info.getProperty("userid", "");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);
		k = "Verbosity";
		v = info.getProperty("verbosity", "1");
		if (!data.containsKey(k.toLowerCase())) data.put(k.toLowerCase(), v);

		// Keys are gathered from the Hashtable, whose order is unspecified, and sorted so the
		// result is alphabetical by lowercase name. For example, "autocache" comes before
		// "verbosity".
		List<String> sorted = new ArrayList<String>();
		for(Enumeration<String> e = data.keys(); e.hasMoreElements();) {
			k = e.nextElement();
			sorted.add(k.toLowerCase());
		}
		Collections.sort(sorted);

		List<DriverPropertyInfo> props = new ArrayList<DriverPropertyInfo>();
		for (int ctr = 0; ctr < sorted.size(); ctr++) {
			k = sorted.get(ctr);
			v = data.get(k);

			// Only names exactly "user" or "password" in any case get a trailing space. These
			// reach data only as names parsed from the URL, since neither is in the default list.
			if (k.equalsIgnoreCase("user")) {
				k+=" ";
			} else if (k.equalsIgnoreCase("password")) {
				k+=" ";
			}
			// Each entry carries the merged value but no description, choices or required flag.
			props.add(createPropertyInfo(k, v));
		}
		return props.toArray(new DriverPropertyInfo[0]);
	}
 
	private DriverPropertyInfo createPropertyInfo(String key, String def) {
		// The DriverPropertyInfo constructor receives null, and value is set right after, becoming
		// null only when def is null.
		DriverPropertyInfo dpi = new DriverPropertyInfo(key, null);
		dpi.value = (def != null) ? def.toString() : null;
		return dpi;
	}
 
	public boolean jdbcCompliant() {
		// The driver reports itself as not JDBC compliant.
		return false;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		// Always throws, so callers that need a parent logger must handle
		// SQLFeatureNotSupportedException.
		throw new java.sql.SQLFeatureNotSupportedException("The driver logs to its Logfile, not to java.util.logging.");
	}
}
