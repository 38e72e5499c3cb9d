package oracle.sysman.ccr.netmgr;

import HTTPClient.AuthorizationPrompter;
import HTTPClient.CookieModule;
import HTTPClient.DefaultAuthHandler;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;
import HTTPClient.URI;
import HTTPClient.http.Handler;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

import oracle.sysman.ccr.collector.cmd.CollectionXMLFileParser;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.TrustedKeystore;
import oracle.sysman.ccr.util.TrustedKeystoreException;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.xml.sax.SAXException;

/**
 * The EndPoint object provides access to a collector file receipt and
 * meta data consolidating inventory repository
 */
public class EndPoint
{

	/**
	 * Controls logging
	 */
	private static Logger s_logger = Logger.getInstance(EndPoint.class);

	/**
	 * Resource bundle for messages
	 */
	private static MessageBundle s_msgBundle = MessageBundle.getInstance("oracle.sysman.ccr.netmgr.NetMgr");

	/**
	 * Header name for reply from load
	 */
	private static final String UPLOAD_RESPONSE_HEADER_NAME	= "EM_UPLOAD_NOTIF_RESPONSE";

	/**
	 * Size of blocks to transfer
	 */
	private static final int PACKAGE_SIZE					= 4096;

	/**
	 * URI path for registration
	 */
	public  static final String REGISTRATION_URI			= "/emccr/registerUser";

	/**
	 * Unsecure protocol
	 */
	private static final String HTTP_PROTOCOL				= "http";

	/**
	 * Secure protocol
	 */
	private static final String HTTPS_PROTOCOL				= "https";

	/**
	 * URL to connect to
	 */
	private URL m_URL					= null;

	/**
	 * Connection with repository
	 */
	private HTTPConnection m_connection	= null;

	/**
	 * Estimated file size
	 */
	private long m_collFileSize			= 0;

	/**
	 * Protocol version sent on each message.
	 */
	private static final String COLLECTOR_PROTOCOL_VER = "10.2.2.0.0";

	/**
	 * Error return code.
	 */
	private static final int HTTP_INTERNAL_ERROR = 500;

	/**
	 * Organization identifier for this installation
	 */
	private String m_strOrgId			= null;

	/**
	 * Hostname of this host
	 */
	private String m_strHostname		= null;

	/**
	 * Oracle home path
	 */
	private String m_strHomePath		= null;

	/**
	 * Configuration home path
	 */
	private String m_strCfgHomePath		= null;

	/**
	 * Personalized key assigned to this host
	 */
	private String m_strRegistrationKey	= null;

	/**
	 * Whether SSL has been initialized
	 */
	private static boolean s_bSSLInitialized	= false;

	/**
	 * SecureRandom used in SSLContext initialization
	 */
	private static SecureRandom s_secureRandom	= null;

	/**
	 * Keystore for associated identities
	 */
	private static KeyStore s_caKeystore		= null;

	/**
	 * SSL context used to establish SSL sessions
	 */
	private static SSLContext s_sslContext				= null;

	/**
	 * TrustManagers used to verify the identity of the peer
	 */
	private static TrustManager[] s_trustManagers		= null;

	/**
	 * RegExp to detech the unknown host part of an Exception message and
	 * separate it from the exception text.
	 */
	private static RE s_unknownHostRE			= null;

	/**
	 * RegExp to detech the port number and exception text.
	 */
	private static RE s_portOutOfRangeRE		= null;

	/**
	 * RegExp to detect a CN= value and separate it from the text after it
	 */
	private static RE s_patternCN					= null;

	/**
	 * RegExp to replace . in the CN= value with \.
	 */
	private static RE s_patternDot				= null;

	/**
	 * RegExp to replace * in the CN= value with .*
	 */
	private static RE s_patternWildcard			= null;

	/**
	 * Used when ccr.netmgr.timeout.connect is absent or no configuration instance is available.
	 */
	private static int DEFAULT_CONNECT_TIMEOUT	= 0;

	private static int DEFAULT_READ_TIMEOUT		= 0;

	/**
	 * One minute, in milliseconds, used for registration when ccr.netmgr.timeout.register is not
	 * configured.
	 */
	private static int DEFAULT_REGISTER_TIMEOUT	= 60000;

	/**
	 * This runs once at class load. The timeouts read here become the library-wide defaults for
	 * connections created later. Config changes after load do not alter them.
	 */
	static
	{
		// Add JSSE as a security provider
		Security.addProvider(new Provider());
		// This selects the implementation behind javax.security.cert.X509Certificate, the type
		// returned by getPeerCertificateChain in verifyConnection.
		Security.setProperty("cert.provider.x509v1", "com.sun.security.cert.internal.x509.X509V1CertImpl");

		// Set the Global Authorization Prompter to the customized
		// OCM-proxy-Autorization prompter to prompt/save correct ocm-proxy-auth
		// credentials.
		HTTPConnection.setDefaultAllowUserInteraction(true);
		// This prompter is global to all HTTPClient connections. setAuthorizationHandler can
		// replace it later.
		DefaultAuthHandler.setAuthorizationPrompter(new CCRProxyAuthorization());

		// Add this line to ignore additional cookies sent by Set-Cookie
		CookieModule.setCookiePolicyHandler(null);

		// set the default read timeout according to the ocm config file
		// (if found otherwise the default read timeout will be used)
		HTTPConnection.setDefaultTimeout(getReadTimeout());

		// getReadTimeout reads the configuration again just for this message.
		if (s_logger.isDebugEnabled())
			s_logger.debug("Setting default read timeout to " + getReadTimeout() + "ms.");

		HTTPConnection.setDefaultConnectionTimeout(getConnectionTimeout());

		if (s_logger.isDebugEnabled())
			s_logger.debug("Setting default connection timeout to " + getConnectionTimeout() + "ms.");

		try
		{
			// pre-compile various REs
			s_unknownHostRE = new RE("^(.*?)(:.*)?$");
			s_portOutOfRangeRE = new RE("^port out of range:(\\d+)$");
			// Captures the CN value up to the first comma that is followed by an OU, O, L, S or C
			// attribute, or up to the end when CN is the only attribute. Example: "CN=repo.example, O=org"
			// and "CN=repo.example" yield "repo.example". A DN with CN not first does not match.
			s_patternCN = new RE("^CN=(.*?)(,\\s*(OU|O|L|S|C)=|$)");
			s_patternDot = new RE("([.])");
			s_patternWildcard = new RE("([*])");
		}
		catch(RESyntaxException ree)
		{
			// can't really happen
		}
	}

	/**
	 * Constructor.
	 *
	 * @param uri                 URL of collector repository to use
	 * @param strHostname         Hostname of this host
	 * @param strOracleHome       Oracle Home location, for use in registration
	 * @param strOrgId            Organization identifier for this installation
	 * @param strRegistrationKey  Identifies this host to the repository (optional)
	 * @throws NetworkException Thrown if initial connection fails,
	 *      encapsulating other exceptions that would be thrown
	 */
	public EndPoint(URI uri, String strHostname, String strOracleHome, String strOrgId, String strRegistrationKey)
		throws NetworkException
	{
		// call initializer
		initialize(uri, strHostname, strOracleHome, strOrgId, strRegistrationKey, null, new Properties());
	}

	/**
	 * Constructor.
	 *
	 * @param uri                 URL of collector repository to use
	 * @param strHostname         Hostname of this host
	 * @param strOracleHome       Oracle Home location, for use in registration
	 * @param strOrgId            Organization identifier for this installation
	 * @param strRegistrationKey  Identifies this host to the repository (optional)
	 * @param strCCRConfigHome	Location of the CCR Configuration Home
	 * @throws NetworkException Thrown if initial connection fails,
	 *      encapsulating other exceptions that would be thrown
	 */
	public EndPoint(URI uri, String strHostname, String strOracleHome, String strOrgId, String strRegistrationKey,
		String strCCRConfigHome)
		throws NetworkException
	{
		// call initializer
		initialize(uri, strHostname, strOracleHome, strOrgId, strRegistrationKey, strCCRConfigHome, new Properties());
	}

	/**
	 * Constructor.
	 *
	 * @param uri                 URL of collector repository to use
	 * @param strHostname         Hostname of this host
	 * @param strOracleHome       Oracle Home location, for use in registration
	 * @param strOrgId            Organization identifier for this installation
	 * @param strRegistrationKey  Identifies this host to the repository (optional)
	 * @param httpProperties	Http properties such as proxy host/port
	 */
	public EndPoint(URI uri, String strHostname, String strOracleHome, String strOrgId, String strRegistrationKey,
		Properties httpProperties)
		throws NetworkException
	{
		// call initializer
		initialize(uri, strHostname, strOracleHome, strOrgId, strRegistrationKey, null, httpProperties);
	}

	/**
	 * Opens the connection to the supplied URL.
	 * <p>
	 * The only protocols supported are "http" and "https".  For "https"
	 * the connection uses the SSL context configured with the trusted
	 * keystore and the host in the peer's certificate is verified
	 * against the host of the URL.
	 * @param url	URL of the base repository
	 * @param strProxyHostOverride	proxy host to use instead of the default (optional)
	 * @param strProxyPortOverride	proxy port to use instead of the default (optional)
	 * @throws NetworkException Thrown if not possible to connect to the repository
	 */
	private void connect(URL url, String strProxyHostOverride, String strProxyPortOverride)
		throws NetworkException
	{
		// For https, s_sslContext must already be set up by sslInit; initialize calls it before
		// connecting.
		try
		{
			m_connection = new HTTPConnection(url);

			// A NumberFormatException from parsing the port override is an
			// IllegalArgumentException, so it is reported below as ILLEGAL_CONNECT_INFO. The port
			// override only takes effect when a host override is also given.
			int nProxyPort = m_connection.getProxyPort();

			// Override the settings of the class library with
			// the given Proxy host and port. This customization
			// is placed to enable multiple threads to each use
			// a different proxy host/port.

			if(strProxyPortOverride != null)
				nProxyPort = Integer.parseInt(strProxyPortOverride);

			if (strProxyHostOverride != null)
			{
				m_connection.setCurrentProxy(strProxyHostOverride, nProxyPort);
			}

			// If we are using a secure connection, then
			// configure the connection with our desired
			// trust managers
			if(m_connection.getProtocol().equals(HTTPS_PROTOCOL))
				m_connection.setSSLSocketFactory(s_sslContext.getSocketFactory());

			// Log the Proxy host and port for Debug purposes
			if (s_logger.isEnabledFor(Logger.INFO))
			{
				if (m_connection.getProxyHost() != null)
					s_logger.info(NetMgrMsgID.PROXY_CONFIG, new Object[] { m_connection.getProxyHost(), new Long(m_connection.getProxyPort()) });
			}

			// Attempt the connection
			m_connection.connect();

			// If we are using a secure connection, then verify
			// the server's certificate.
			if(m_connection.getProtocol().equals(HTTPS_PROTOCOL))
				verifyConnection();
		}
		catch(UnknownHostException uhe)
		{
			String msgException = uhe.getMessage();
			String msg = null;

			// Group 1 is the text before the first colon, or the whole message when there is none.
			// Example: "proxy.example: not known" yields "proxy.example".
			if (s_unknownHostRE.match(msgException))
			{
				String strConfig = s_msgBundle.getMessage(NetMgrMsgID.CCR_ENDPOINT_CONFIG, false);
				String strHost = s_unknownHostRE.getParen(1);
				String strProxyHost = m_connection.getProxyHost();

				// When the unresolved host is the proxy, the message points the user at the proxy
				// settings instead of the endpoint URL.
				if (strProxyHost != null && strHost.equalsIgnoreCase(strProxyHost))
					strConfig = s_msgBundle.getMessage(NetMgrMsgID.CCR_PROXY_CONFIG, false);

				msg = s_msgBundle.getMessage(NetMgrMsgID.UNKNOWN_HOST, false, new String[] { strConfig, strHost });
			}
			else
				msg = s_msgBundle.getMessage(NetMgrMsgID.UNKNOWN_HOST_UNCATEGORIZED, false,
					new String[] { msgException });

			throw new NetworkException(msg);
		}
		catch(IllegalArgumentException iae)
		{
			String msgException = iae.getMessage();
			String msg = null;

			if (s_portOutOfRangeRE.match(msgException))
			{
				String strConfig = s_msgBundle.getMessage(NetMgrMsgID.CCR_ENDPOINT_CONFIG, false);
				String strPort = s_portOutOfRangeRE.getParen(1);

				long nPort = Long.parseLong(strPort);
				// Matching the proxy port decides which configuration the message blames. Example:
				// "port out of range:70000" with proxy port 70000 names the proxy config.
				if (nPort == m_connection.getProxyPort())
					strConfig = s_msgBundle.getMessage(NetMgrMsgID.CCR_PROXY_CONFIG, false);

				msg = s_msgBundle.getMessage(NetMgrMsgID.INVALID_PORT, false, new Object[] { strConfig, new Long(nPort) });
			}
			else
			{
				msg = s_msgBundle.getMessage(NetMgrMsgID.ILLEGAL_CONNECT_INFO, false, new String[] { msgException });
			}

			throw new NetworkException(msg);
		}
		catch(ProtocolNotSuppException pnse)
		{
			throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.PROTOCOL_TYPE_UNK, false,
				new String[] { pnse.getMessage() }), pnse);
		}
		catch(IOException ioe)
		{
			// This catch must stay after the more specific IOException subclasses above. An
			// SSLPeerUnverifiedException from verifyConnection also ends up here as CONNECT_ERROR.
			throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.CONNECT_ERROR, false), ioe);
		}
	}

	/**
	 * Returns whether or not the supplied DN is equivalent to the hostname supplied as part of the
	 * URL to which we are connected.
	 * <br>
	 * <em>e.g.</em><br>
	 * For DN <i>"CN=repo.example, O=org"</i> and host <i>"repo.example"</i> will return true.<br>
	 * For DN <i>"CN=*.example, O=org"</i> and host <i>"repo.example"</i> will return true.
	 * @param strDName	the Distinguished Name which contains the CN.
	 * @param strHost	the host name from the URL to which we are connected.
	 * @throws NetworkException	indicates that a problem occurred compiling the regular expression to match the CNAME.
	 * @return <code>true</code> if the DName and host identify the same entity, <code>false</code> otherwise.
	 */
	private boolean DNequalURLhost(String strDName, String strHost)
		throws NetworkException
	{
		String strCNAME = extractCName(strDName);
		String strPeerHost = escapePeerChars(strCNAME);

		// a DN without a leading CN names no host
		if (strPeerHost == null)
			return false;
	
		try
		{
			// anchor the pattern so the whole host has to match the CN
			RE hostPattern = new RE("^" + strPeerHost.toLowerCase() + "$");
			// Both sides are lowercased, so the comparison ignores case. The ".*" from a wildcard
			// also spans dots, so ".*\.example" matches "a.b.example" as well as "repo.example".
			return(hostPattern.match(strHost.toLowerCase()));
		}
		catch (RESyntaxException e)
		{
			throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.INVALID_CNAME_CHARS, false, new String[] { strCNAME }));
		}
	}

	/**
	 * Escapes the characters in the peer's name for use in regular expressions. 
	 * @param strCNAME	a String representing some prefix of the peer's name.
	 * @return a String in which the characters have been escaped for use in
	 * regular expressions.
	 */
	private String escapePeerChars(String strCNAME)
	{
		String strEscapedCNAME = null;
		
		// do the peer substitutions
		if (strCNAME != null)
		{
			// A null CN gives a null result.
			strEscapedCNAME = s_patternDot.subst(strCNAME, "\\.");
			// Dots must be escaped before the wildcard is expanded; in the other order the dot of
			// ".*" would become "\.". Example: "*.example" becomes "*\.example", then
			// ".*\.example".
			strEscapedCNAME = s_patternWildcard.subst(strEscapedCNAME, ".*");
		}
		
		return strEscapedCNAME;
	}

	/**
	 * Parses the supplied string and returns the value of the CN=... field,
	 * or null if the field is not found.
	 * @param DN	a String representing the Distinguished Name.
	 * @return a String representing the CN=... field, of null if it was not found.
	 */
	private String extractCName(String DN)
	{
		String strPeerHost = null;
	
		// This returns null when the DN has no leading CN.
		if(s_patternCN.match(DN))
		{
			strPeerHost = s_patternCN.getParen(1);
		}
	
		return(strPeerHost);
	}
	
	
	/**
	 * Gets the connection timeout from the ocm configuration
	 * @return	an integer representing the timeout in milliseconds.
	 */
	static int getConnectionTimeout()
	{
		int nTimeout;

		try 
		{
			// get timeout in milliseconds
			Config config = UplinkHomeConfig.getInstance();
			nTimeout = config.getProperty("ccr.netmgr.timeout.connect", DEFAULT_CONNECT_TIMEOUT);
		} 
		catch (IllegalStateException e) 
		{
			// tolerate a missing configuration and use the default
			nTimeout = DEFAULT_CONNECT_TIMEOUT;
		}

		// return the timeout in milliseconds
		return nTimeout;
	}

	/**
	 * Retrieves the contents of the file for the given path in client's repository
	 * @param file	the file which content is to be retrieved
	 * @return	<code>InputStream</code> pointing at file contents on the repository
	 */
	public InputStream getFile(String file)
		throws FileNotFoundException, NetworkException
	{
		try
		{
			HTTPResponse response = m_connection.Get(file);
			int nStatusCode = response.getStatusCode();
			// Any status of 300 or above that reaches here is a failure. A 404 maps to
			// FileNotFoundException and a 500 to KIT_DOWNLOAD_ERR.
			if (nStatusCode >= 300)
			{
				switch (nStatusCode)
				{
					case 404:
						throw new FileNotFoundException(s_msgBundle.getMessage(NetMgrMsgID.KIT_NOTFOUND, false,
								new String[] { response.getEffectiveURI().toExternalForm() }));
					case HTTP_INTERNAL_ERROR:
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.KIT_DOWNLOAD_ERR, false,
								new Integer[] { new Integer(nStatusCode) }));
					default:
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.KIT_DOWNLOAD_IERR, false,
								new Object[] { response.getEffectiveURI().toExternalForm(), new Integer(nStatusCode) }));
				}
			}

			// The caller owns the returned stream and must close it.
			return(response.getInputStream());
		}
		catch(FileNotFoundException fnfe)
		{
			throw fnfe;
		}
		catch(IOException ioe)
		{
			// Errors name the base URL, not the path that was requested.
			String msg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false, new Object[]{m_URL.toString(), ioe.getMessage()});
			s_logger.error(NetMgrMsgID.INVALID_RESPONSE, new Object[]{m_URL.toString(), ioe.getMessage()});

			throw new NetworkException(msg);
		}
		catch(ModuleException me)
		{
			String msg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false, new String[]{m_URL.toString(), me.getMessage()});
			s_logger.error(NetMgrMsgID.INVALID_RESPONSE, new String[]{m_URL.toString(), me.getMessage()});

			throw new NetworkException(msg, me);
		}
	}
	
	/**
	 * Gets the read timeout from the ocm configuration
	 * @return read	an integer representing the timeout in milliseconds.
	 */
	static int getReadTimeout()
	{
		int nTimeout;

		try 
		{
			// get timeout in milliseconds
			Config config = UplinkHomeConfig.getInstance();
			nTimeout = config.getProperty("ccr.netmgr.timeout.read", DEFAULT_READ_TIMEOUT);
		} 
		catch (IllegalStateException e) 
		{
			// tolerate a missing configuration and use the default
			nTimeout = DEFAULT_READ_TIMEOUT;
		}

		// return the timeout in milliseconds
		return nTimeout;
	}

	/**
	 * Retrieves the <code>TrustManager</code> for the SSL environment from the given KeyStore.
	 * @param caKeystore	the KeyStore containing the certificates used to establish SSL
	 * connections to the server.
	 * @return	<code>TrustManager[]</code> object with its' private data initialized.
	 * @throws SSLInitializationException
	 */
	private static TrustManager[] getTrustManagers(KeyStore caKeystore)
		throws SSLInitializationException
	{
		TrustManagerFactory tmFactory = null;
		
		try
		{
			// attempt to retrieve a TrustManager for the "SunX509" algorithm
			tmFactory = TrustManagerFactory.getInstance("SunX509");
			// Trust decisions rely only on the certificates in this keystore.
			tmFactory.init(caKeystore);
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw(new SSLInitializationException(s_msgBundle.getMessage(NetMgrMsgID.SSL_TRUSTFACTORY_INIT, false), nsae));
		}
		catch(KeyStoreException kse)
		{
			throw(new SSLInitializationException(s_msgBundle.getMessage(NetMgrMsgID.SSL_TRUSTMGR_INIT, false), kse));
		}
		
		// get the list of TrustManagers out of the TrustManagerFactory object.
		return(tmFactory.getTrustManagers());
	}
	
	/**
	 * Retrieves the <code>KeyStore</code> object used to store trusted certificates for
	 * outgoing SSL connections.
	 * @return the <code>KeyStore</code> object used to hold trusted certificates.
	 * @throws SSLInitializationException
	 */
	private static KeyStore getTrustedCAKeystore()
		throws SSLInitializationException
	{
		try
		{
			return(TrustedKeystore.getInstance());
		}
		catch(TrustedKeystoreException tke)
		{
			throw(new SSLInitializationException(s_msgBundle.getMessage(NetMgrMsgID.SSL_TRUSTEDKEYSTORE_ERR, false), tke));
		}
	}

	/**
	 * Converts the array of <code>NVPair</code> objects into a query string.
	 * Pairs with a null value are skipped.
	 * @param paramArray	an array of <code>NVPair</code> objects representing name/value pairs to
	 * include as HTTP POST parameters.
	 * @return a query string representing the name/value pairs.
	 */
	private String getURLParamString(NVPair[] paramArray)
	{
		StringBuffer urlBuf = new StringBuffer();
		
		// Pairs with a null value are skipped and no encoding is applied. Example: {a=1, b=null,
		// c=2} gives "a=1&c=2".
		for(int i=0; i<paramArray.length; i++)
		{
			// handle null values
			if(paramArray[i].getValue() == null)
				continue;
				
			// if urlBuf has something in it, then append an "&"
			if(urlBuf.length() > 0)
				urlBuf.append("&");
				
			// append the name=value part
			urlBuf.append(paramArray[i].getName());
			urlBuf.append("=");
			urlBuf.append(paramArray[i].getValue());
		}
		
		return(urlBuf.toString());
	}

	/**
	 * Retrieves the updates (if any) for the given request parameters
	 * @param vecParams	the <code>NVPair</code> parameters to send with the request
	 * @return	the updates returned by the repository, or null if the response could not be parsed
	 */
	public String getUpdates(Vector vecParams)
		throws NetworkException
	{
		String retXML = null;

		try
		{
			// create the parameter set from the vector
			NVPair[] params = new NVPair[vecParams.size() +1];

			// copyInto needs every element to be an NVPair. The array has one extra slot, so the
			// protocol version is always the last parameter.
			vecParams.copyInto(params);

			params[params.length - 1] = new NVPair("X-ORCL-CCRCOLLPROT", COLLECTOR_PROTOCOL_VER);

			if(s_logger.isDebugEnabled())
			{
				StringBuffer sbFullParam = new StringBuffer();
				for (int i = 0; i < params.length; i++)
				{
					if (i > 0)
						sbFullParam.append("&");

					sbFullParam.append(params[i].getName());
					sbFullParam.append("=");
					sbFullParam.append(params[i].getValue());
				}

				s_logger.debug("Sending getUpdates request to " + m_URL.toExternalForm());
				s_logger.debug("\tParams = " + sbFullParam.toString());
			}

			HTTPResponse response = m_connection.Post(m_URL.getFile(), params);

			int nStatusCode = response.getStatusCode();
			// A 500 is reported as an inventory send failure. Other statuses include the reason
			// line and body.
			if (nStatusCode >= 300)
			{
				switch (nStatusCode)
				{
					case HTTP_INTERNAL_ERROR:
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.INVENTORY_SEND_FAILURE, false,
							new Integer[] { new Integer(nStatusCode) }));
					default:
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.HTTP_FAILURE, false,
							new Object[] { new Integer(nStatusCode), response.getReasonLine(), response.getText() }));
				}
			}

			retXML = response.getText();

			// after getting the entire response, print it if in debug mode.
			if(s_logger.isDebugEnabled())
				s_logger.debug("Result from the getUpdates() request is: " + retXML);
		}
		catch(IOException ioe)
		{
			String msg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false, new String[]{m_URL.toString(), ioe.getMessage()});
			s_logger.error(NetMgrMsgID.INVALID_RESPONSE, new String[]{m_URL.toString(), ioe.getMessage()});

			throw new NetworkException(msg);
		}
		catch(ModuleException me)
		{
			String msg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false, new String[]{m_URL.toString(), me.getMessage()});
			s_logger.error(NetMgrMsgID.INVALID_RESPONSE, new String[]{m_URL.toString(), me.getMessage()});

			throw new NetworkException(msg, me);
		}
		catch (ParseException e)
		{
			// This exception is not expected
		}

		// This stays null only when the ParseException above was caught.
		return retXML;
	}

	/**
	 * Initializes the <code>EndPoint</code> object.
	 * @param uri                 URL of collector repository to use
	 * @param strHostname         Hostname of this host
	 * @param strOracleHome       Oracle Home location, for use in registration
	 * @param strOrgId            Organization identifier for this installation
	 * @param strRegistrationKey  Identifies this host to the repository (optional)
	 * @param strCCRConfigHome    Location of the CCR Configuration Home (optional)
	 * @param httpProperties      Http properties such as proxy host/port
	 * @throws NetworkException Thrown if initial connection fails,
	 *      encapsulating other exceptions that would be thrown
	 */
	private void initialize(URI uri, String strHostname, String strOracleHome, String strOrgId,
		String strRegistrationKey, String strCCRConfigHome, Properties httpProperties)
		throws NetworkException
	{
		m_strOrgId = strOrgId;
		m_strHostname = strHostname;
		m_strHomePath = strOracleHome;
		
		// in the case of an empty string for the RegistrationKey, set it to null
		if((strRegistrationKey != null) && (strRegistrationKey.length() > 0))
			m_strRegistrationKey = strRegistrationKey;
		else
			m_strRegistrationKey = null;
			
		m_strCfgHomePath = strCCRConfigHome;
		
		// A null or empty configuration home becomes "", so X-ORCL-CFGHOME is still sent as
		// "X-ORCL-CFGHOME=". getURLParamString would drop it if it were null.
		if( (m_strCfgHomePath == null) || (m_strCfgHomePath.length() == 0))
			m_strCfgHomePath = "";
		
		// The URL is built first, then SSL is set up for https, because connect uses the SSL
		// context.
		try
		{
			// register the url handlers
			m_URL = registerURLHandlers(uri);
	
			// If we are establishing a secure connection, make sure that
			// SSL is initialized
			if(m_URL.getProtocol().equals(HTTPS_PROTOCOL))
				sslInit();
	
			// Connect to the destination
			connect(m_URL, httpProperties.getProperty("http.proxyHost"), 
			               httpProperties.getProperty("http.proxyPort"));
		}
		catch(MalformedURLException mue)
		{
			throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.URL_FORMAT_ERR, false,
				new String[]{uri.toExternalForm()}), mue);
		}
		catch(ProtocolNotSuppException pnse)
		{
			throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.URL_FORMAT_ERR, false,
				new String[]{uri.toExternalForm()}), pnse);
		}
	}

	/**
	 * Registers the URL handlers based on the protocol
	 * @param uri	The URI path to the destination
	 * @return a <code>URl</code> object representing the destination
	 */
	private URL registerURLHandlers(URI uri)
		throws MalformedURLException, ProtocolNotSuppException
	{
		URL retURL = null;
		
		// The scheme is compared case-sensitively, so "HTTPS" is rejected. Passing an explicit
		// handler means java.net.URL does not need one registered for the protocol.
		if(uri.getScheme().equals(HTTP_PROTOCOL))
		{
			retURL = new URL(null, uri.toExternalForm(), new Handler());
		}
		else if(uri.getScheme().equals(HTTPS_PROTOCOL))
		{
			retURL = new URL(null, uri.toExternalForm(), new HTTPClient.https.Handler());
		}
		else
		{
			// initialize reports this as URL_FORMAT_ERR.
			throw(new MalformedURLException(s_msgBundle.getMessage(NetMgrMsgID.PROTOCOL_TYPE_UNK, false,
				new String[] { uri.toExternalForm() })));
		}
		
		return(retURL);
	}

	/**
	 * Register user, host, application and host group
	 *
	 * @param strSupportId     Support ID
	 * @param strMetalinkId    Metalink User ID
	 * @param strCountryCode   Country Code
	 * @param strConfigHome    Configuration home, the Oracle Home is used if null
	 * @return the text of the server's response
	 */
	public String registerUser(String strSupportId, String strMetalinkId, String strCountryCode,
		String strConfigHome)
		throws NetworkException
	{
		// Fall back to the Oracle Home when no configuration home is given
		String cfgHome = strConfigHome;
		// A null configuration home falls back to the Oracle Home. An empty string is kept as is.
		if(cfgHome == null)
			cfgHome = m_strHomePath;
			
		String retXML = "";
		// Values may be null here. They are passed to Post as given, without the null filtering of
		// getURLParamString.
		NVPair[] params = {new NVPair("X-ORCL-CUST", strSupportId),
							new NVPair("X-ORCL-META", strMetalinkId),
							new NVPair("X-ORCL-CTRY", strCountryCode),
							new NVPair("X-ORCL-HOST", m_strHostname),
							new NVPair("X-ORCL-HOME", m_strHomePath),
							new NVPair("X-ORCL-CFGHOME", cfgHome),
							new NVPair("X-ORCL-CCRCOLLPROT", COLLECTOR_PROTOCOL_VER)};

		if(s_logger.isDebugEnabled())
		{
			StringBuffer sbFullParam = new StringBuffer();
			for (int i = 0; i < params.length; i++)
			{
				if (i > 0)
					sbFullParam.append("&");

				sbFullParam.append(params[i].getName());
				sbFullParam.append("=");
				sbFullParam.append(params[i].getValue());
			}

			s_logger.debug("Sending registerUser request to " + m_URL.toExternalForm());
			s_logger.debug("\tParams = " + sbFullParam.toString());
		}
		
		// The default read timeout value for registration is 1 minute.
		// Retrieve the user-configured value from the Config object.
		// Set the value of the read timeout for this module.
		//
		int nRegisterTimeout;
		try
		{
			Config config = UplinkHomeConfig.getInstance();
			nRegisterTimeout = config.getProperty("ccr.netmgr.timeout.register", DEFAULT_REGISTER_TIMEOUT);
		}
		catch (IllegalStateException e)
		{
			nRegisterTimeout = DEFAULT_REGISTER_TIMEOUT;
		}
		
		// This changes the read timeout on the shared connection and never restores it, so later
		// requests through this EndPoint keep the registration timeout.
		m_connection.setTimeout(nRegisterTimeout);

		if(s_logger.isDebugEnabled())
			s_logger.debug("Registering with a read timeout of " + nRegisterTimeout + "ms.");

		// The connection timeout is re-read from the configuration for this request.
		m_connection.setConnectionTimeout(getConnectionTimeout());

		HTTPResponse response = null;
		
		try
		{
			response = m_connection.Post(m_URL.getFile(), params);

			int nStatusCode = response.getStatusCode();
			if (nStatusCode >= 300)
			{
				switch (nStatusCode)
				{
					case HTTP_INTERNAL_ERROR:
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.REGISTRATION_COMMS_ERR, false,
							new Integer[] { new Integer(nStatusCode) }));
					// Status codes above 999 are sent by the repository for specific registration
					// failures.
					case 1001:	// invalid registration credentials
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.INV_REGISTRATION_CREDS, false));
					case 1002:	// SQL error on the server
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.REGISTRATION_SQLERR, false,
							new String[] { response.getReasonLine() }));
					case 1003:	// duplicate registration
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.DUP_REG_ID, false));
					case 1004:	// bad registration parameters
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.BAD_REGISTRATION_PARAMS, false));
					default:
						throw new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.HTTP_FAILURE, false,
							new Object[] { new Integer(nStatusCode), response.getReasonLine(), response.getText() }));
				}
			}

			retXML = response.getText();

			// after getting entire response, print it if in debug mode
			if(s_logger.isDebugEnabled())
				s_logger.debug("Result from the registerUser() request is: " + retXML);
		}
		catch(InterruptedIOException iioe)
		{
			InputStream is = null;
			
			try
			{
				// On a timeout, any partly read response stream is closed before the error is
				// raised. Errors from closing are ignored so they do not hide the timeout.
				if(response != null)
				{
					is = response.getInputStream();
					
					if(is != null)
						is.close();
				}
			}
			catch(Exception e)
			{
				// do nothing. Eat it.
			}
			
			throw(new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.REGISTRATION_COMMS, false), iioe));
		}
		catch(IOException ioe)
		{
			throw(new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.REGISTRATION_COMMS, false), ioe));
		}
		catch(ModuleException me)
		{
			throw(new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.LINK_ERR, false)));
		}
		catch (ParseException e)
		{
			// this exception is not expected
			throw(new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.REGISTRATION_RESPONSE_ERR, false), e));
		}

		return retXML;
	}

	/**
	 * Sends a single file to the collector repository
	 * @param collectionFile   <code>File</code> containing content to be sent to the repository
	 */
	public void sendContent(File collectionFile)
		throws NetworkException
	{
		// set the size of the file
		m_collFileSize = collectionFile.length();

		// m_collFileSize must be set before the private sendContent, which sizes the output stream
		// from it.
		CollectionInputStream collection = new CollectionInputStream(collectionFile);

		sendContent(collection);
	}

	/**
	 * Actual function to send the content
	 * @param collection    the collection stream to be sent
	 */
	private void sendContent(CollectionInputStream collection)
		throws NetworkException
	{
		NVPair[] headers = null;
		String   urlParamString = null;
		String   handshakeResponse = null;
		String   urlFile = null;

		HttpOutputStream os = null;
		HTTPResponse response = null;
		int size = 0;
		byte buffer[] = new byte[PACKAGE_SIZE];

		try
		{
			// create a Stream directly to the HTTPConnection
			os = new HttpOutputStream((int)m_collFileSize);

			// Make sure the collection file is valid XML and extract the target information

			CollectionXMLFileParser parser = new CollectionXMLFileParser(collection.getCollectionFile());
			// An invalid collection file raises SAXException, reported below as a
			// NetworkException.
			headers = setupHeaders(parser);

			// The same pairs go both as request headers and as query parameters on the URL.
			urlParamString = getURLParamString(headers);
			
			// append the parameter string to the file URL
			urlFile = m_URL.getFile();
			
			// With no non-null pairs, the path is posted without a "?".
			if(urlParamString.length() > 0)
				urlFile = urlFile + "?" + urlParamString;
				
			if(s_logger.isDebugEnabled())
			{
				// keep the registration key out of the log
				String logFile = (m_strRegistrationKey != null) ? urlFile.replace(m_strRegistrationKey, "********") : urlFile;
				s_logger.debug("Sending load request to " + m_URL.toExternalForm());
				s_logger.debug("\tParams = " + logFile);
			}
				
			// post the data to the server and populate the HTTPResponse object
			response = m_connection.Post(urlFile, os, headers);

			// write out data
			while((size = collection.read(buffer)) > 0)
			{
				os.write(buffer, 0, size);
			}
			// All data is written and the stream closed before any response header is read below.
			os.flush();

			// close stream
			os.close();
			
			// check for 'EM_SERVER_HANSHAKE' failure from the response object's header info
			handshakeResponse = response.getHeader("X-ORCL-EMRS");
			// A missing X-ORCL-EMRS header is not a failure here; only a value other than SUCCESS,
			// in any case, fails.
			if((handshakeResponse != null) && (!handshakeResponse.equalsIgnoreCase("SUCCESS")))
			{
				String msg = s_msgBundle.getMessage(NetMgrMsgID.HANDSHAKE_FAILED, false,
						new Object[]{m_URL.toString(), handshakeResponse});
				s_logger.error(NetMgrMsgID.HANDSHAKE_FAILED, new Object[]{m_URL.toString(), handshakeResponse});
				throw new NetworkException(msg);
			}

			// check for any other 'non-handshake' response status information
			String reply = response.getHeader(UPLOAD_RESPONSE_HEADER_NAME);
			// Unlike the check above, a missing header fails the upload. Only a prefix is tested,
			// so "SUCCESS" followed by any text is accepted.
			if (reply == null || !reply.startsWith("SUCCESS"))
			{
				//if we don't get the expected header then use the HTTP status text as the reason for the failure
				String reason = null;
				if(reply == null)
					reason = response.getReasonLine();
				else
					reason = reply;

				//get a language specific message and throw as a NetworkException
				String msg = s_msgBundle.getMessage(NetMgrMsgID.INVALID_RESPONSE, false,
						new Object[]{m_URL.toString(), reason});
				s_logger.error(NetMgrMsgID.INVALID_RESPONSE, new Object[]{m_URL.toString(), reason});
				throw new NetworkException(msg);
			}
		}
		catch (SAXException e)
		{
			// invalid XML file
			throw new NetworkException(e.toString());
		}
		catch(IOException ioe)
		{
			String msg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false, new Object[]{m_URL.toString(), ioe.getMessage()});
			s_logger.error(NetMgrMsgID.INVALID_RESPONSE, new Object[]{m_URL.toString(), ioe.getMessage()});

			throw new NetworkException(msg);
		}
		catch(ModuleException me)
		{
			String msg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false, new String[]{m_URL.toString(), me.getMessage()});
			s_logger.error(NetMgrMsgID.INVALID_RESPONSE, new String[]{m_URL.toString(), me.getMessage()});

			throw new NetworkException(msg, me);
		}
	}

	/**
	 * Send a diagnostic request to the server.
	 *
	 * @param uriPath  pass in the HTTP URI path.  This path is
	 * 		   assumed to be from the document root name.
	 * @param data  byte array that contains data to be sent
	 * @param headers NVPair array of header parameters
	 * @throws NetworkException  identifies problems encountered while
	 * handling this request 
	 * @return byte[]  byte array that contains the response 
	 */
	public byte[] sendDiagnosticRequest(String uriPath, byte[] data, NVPair[] headers)
		throws NetworkException
	{
		String   urlFile = uriPath;
		String paramString = null;

		HTTPResponse response = null;

		try
		{
			// Pairs with a null value are left out of the query but still passed as headers.
			paramString = getURLParamString(headers);

			if(paramString != null && paramString.length() > 0)
			{
				urlFile = urlFile + "?" + paramString;
			}


			if (s_logger.isDebugEnabled())
			{
				s_logger.debug("Sending upload request to diagnostic server. ");
				s_logger.debug("URI: " + urlFile);
			}

			response = m_connection.Post(urlFile, data, headers);

			int nStatusCode = response.getStatusCode();
			if (s_logger.isDebugEnabled())
				s_logger.debug("Server response code for diagnostic request:  " + nStatusCode);

			// Any status of 300 or above fails; the message names the status and reason only.
			if (nStatusCode >= 300)
			{
				String strStatus = nStatusCode + " " + response.getReasonLine();
				String msg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
					new Object[] { m_URL.toString(), strStatus });
				NetworkException e = new NetworkException(msg);

				s_logger.error(NetMgrMsgID.ERROR_SENDING, new Object[] { m_URL.toString(), strStatus });

				throw e;
			}

			if (s_logger.isDebugEnabled())
			{
				s_logger.debug("Response received from server: ");
				// The response bytes are decoded with the platform default charset for this log
				// line only.
				s_logger.debug(new String(response.getData()));
			}

			return response.getData();
		}
		catch (IOException ioe)
		{
			String msg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
				new Object[] { m_URL.toString(), ioe.getMessage() });
			s_logger.error(NetMgrMsgID.INVALID_RESPONSE, new Object[] { m_URL.toString(), ioe.getMessage() });

			throw new NetworkException(msg);
		}
		catch (ModuleException me)
		{
			String msg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
				new String[] { m_URL.toString(), me.getMessage() });
			s_logger.error(NetMgrMsgID.INVALID_RESPONSE, new String[] { m_URL.toString(), me.getMessage() });

			throw new NetworkException(msg, me);
		}
	}

	/**
	 * Allows clients to replace the global AuthorizationPrompter
	 * provided by the EndPoint.
	 * @param prompter		an instance of the AuthorizationPrompter
	 * to be used for setting HTTP and/or Proxy credentials.
	 */
	static void setAuthorizationHandler(AuthorizationPrompter prompter)
	{
		// This affects every HTTPClient connection in the process, not just this EndPoint.
		DefaultAuthHandler.setAuthorizationPrompter(prompter);
	}

	/**
	 * Configure the SSL environment.
	 * @throws SSLInitializationException
	 */
	static final void sslInit()
		throws SSLInitializationException
	{
		// do safety/efficiency check
		if(s_bSSLInitialized == true)
			return;
		
		// lock the class
		synchronized(EndPoint.class)
		{
			// make sure someone else hasn't sneaked in while
			// we were waiting for the lock.
			if(s_bSSLInitialized == true)
				return;
			
			// get our SecureRandom object
			try
			{
				// The SUN SHA1PRNG is preferred. If that algorithm or provider is missing, the
				// platform default is used instead.
				s_secureRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
			}
			catch(NoSuchAlgorithmException nsae)
			{
				s_secureRandom = new SecureRandom();
			}
			catch(NoSuchProviderException nspe)
			{
				s_secureRandom = new SecureRandom();
			}
				
			// get the KeyStore containing trusted certificates
			s_caKeystore = getTrustedCAKeystore();
			
			// and retrieve the list of TrustManagers from it.
			s_trustManagers = getTrustManagers(s_caKeystore);
			
			// construct and initialize the SSLContext
			try
			{
				s_sslContext = SSLContext.getInstance("SSL", new Provider());
			}
			catch(NoSuchAlgorithmException nsae)
			{
				throw(new SSLInitializationException("Unable to construct SSLContext", nsae));
			}
	
			try
			{
				// No key managers are passed, so no client certificate is presented. Trust rests
				// only on the trusted keystore.
				s_sslContext.init(null, s_trustManagers, s_secureRandom);
			}
			catch(KeyManagementException kme)
			{
				throw(new SSLInitializationException("Unable to initialize SSLContext", kme));
			}
			
			// set the flag so we don't do this next time...
			s_bSSLInitialized = true;
		}
	}

	/**
	 * Builds the HTTP headers from the supplied parser object.
	 * @param parser		a <code>CollectionXMLFileParser</code> containing target related information
	 * @throws NetworkException
	 * @return	a <code>NVPair[]</code> array containing the details of HTTP header information
	 */
	private NVPair[] setupHeaders(CollectionXMLFileParser parser)
		throws NetworkException
	{
		ArrayList list = new ArrayList();
		
		String hostname = Hostname.getHostname();

		// setup the necessary header information
		list.add(new NVPair("type", "data"));
		// These version headers are fixed and differ from COLLECTOR_PROTOCOL_VER.
		list.add(new NVPair("X-ORCL-EMCV", "4.0.0.0.0"));
		list.add(new NVPair("X-ORCL-EMSV", "4.0.0.0.0"));
		list.add(new NVPair("X-ORCL-EMOV", "4.0.0.0.0"));
		// These URLs use the local name from Hostname.getHostname, while X-ORCL-HOST uses the
		// hostname given to the constructor.
		list.add(new NVPair("EMD_URL", "http://" + hostname + "/CCR/"));
		list.add(new NVPair("X-ORCL-EMUR", "http://" + hostname + "/CCR/"));
		list.add(new NVPair("X-ORCL-CCRCOLLPROT", COLLECTOR_PROTOCOL_VER));
		list.add(new NVPair("X-ORCL-HOST", m_strHostname));
		list.add(new NVPair("X-ORCL-ORGI", m_strOrgId));
		list.add(new NVPair("X-ORCL-HOME", m_strHomePath));
		list.add(new NVPair("X-ORCL-CFGHOME", m_strCfgHomePath));
		
		if(parser.isProxyTarget())
		{
			// Inside this branch the value is always "true".
			list.add(new NVPair("X-ORCL-PROXY", new Boolean(parser.isProxyTarget()).toString()));
			list.add(new NVPair("X-ORCL-PHOST", parser.getProxyHost()));
			list.add(new NVPair("X-ORCL-PHOME", parser.getProxyHome()));
			list.add(new NVPair("X-ORCL-PCFGHOME", parser.getProxyCfgHome()));
		}

		// The key is sent only when a non-empty key was given to the constructor.
		if (m_strRegistrationKey != null)
			list.add(new NVPair("X-ORCL-EMAK", m_strRegistrationKey));

		NVPair[] paramArray = new NVPair[list.size()];
		list.toArray(paramArray);

		return(paramArray);
	}

	/**
	 * Verifies that the peer's certificate belongs to the host we
	 * connected to.
	 * @throws NetworkException	indicates a mismatch in the host component of the
	 * URL to which we are communicating and that of the CN= value of the peer's certificate.
	 * @throws SSLPeerUnverifiedException
	 */
	private void verifyConnection()
		throws NetworkException, SSLPeerUnverifiedException
	{
		// No SSL session on an https connection counts as unverified.
		SSLSession sslSession = m_connection.getSSLSession();
		
		if(sslSession != null)
		{
			// Only the first certificate in the chain, the peer's own, is compared with the URL
			// host.
			X509Certificate[] cert = sslSession.getPeerCertificateChain();
			
			if(cert.length == 0)
				throw(new SSLPeerUnverifiedException(s_msgBundle.getMessage(NetMgrMsgID.CERT_PEER_MISSING, false)));
			
			// Fetch the principal part from the certificate.
			Principal principal = cert[0].getSubjectDN();
			
			if(principal == null)
				throw(new SSLPeerUnverifiedException(s_msgBundle.getMessage(NetMgrMsgID.CERT_CNAME_ERR, false)));
				
			String certificateDN = principal.getName();
			
			if(certificateDN == null)
				throw(new SSLPeerUnverifiedException(s_msgBundle.getMessage(NetMgrMsgID.CERT_PRINCIPAL_ERR, false)));	
				
			// Retrieve the hostname associated with the URL and verify that it
			// matches the certificate's host. 
			if(!DNequalURLhost(certificateDN, m_URL.getHost()))
				throw(new NetworkException(s_msgBundle.getMessage(NetMgrMsgID.CERT_MISMATCH, false)));
		}
		else
		{
			throw(new SSLPeerUnverifiedException(s_msgBundle.getMessage(NetMgrMsgID.NOSSL_SESSION, false)));
		}		
	}	
}
