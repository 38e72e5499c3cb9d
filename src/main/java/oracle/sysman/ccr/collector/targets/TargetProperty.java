/*
 * Holds one target property read from a Property XML element: its name, value, dynamic flag and a
 * three-state encryption code. The static block maps the ENCRYPTED attribute text to the ENCRYPT_*
 * codes. Only in grid agent mode does it also prepare the key that getValue uses to decrypt values
 * flagged ENCRYPT_TRUE. toXML writes the stored value back unchanged, so an encrypted value stays
 * encrypted across a round trip through XML.
 */
package oracle.sysman.ccr.collector.targets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;
import oracle.sysman.ccr.util.Utils;
import oracle.sysman.ccr.util.XMLOps;
import oracle.sysman.util.crypt.Crypt;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is a data-holder class to contain the folowing information for Target Properties:
 * 
 * Name Value Whether or not the property is a Dynamic Property Whether or not the property is encrypted
 * 
 */
public class TargetProperty {

	/**
	 * Name of the target property
	 */
	private String m_strName = null;

	/**
	 * Value of the target property
	 */
	private String m_strValue = "";

	/**
	 * Whether or not the property is a Dynamic Property
	 */
	private boolean m_bDynamic = false;

	/**
	 * Whether or not the property is a string that needs to be encrypted/decrypted
	 */
	private int m_nEncrypted = ENCRYPT_NOT_APPLICABLE;
	/**
	 * The Attributes constructor matches these attribute names case-insensitively.
	 */
	private static final String ATTR_VALUE = "VALUE";
	private static final String ATTR_NAME = "NAME";
	private static final String ATTR_ENCRYPTED = "ENCRYPTED";
	private static final String ATTR_IS_DYNAMIC = "IS_DYNAMIC";
	private static final String ENCRYPT_TRUE_STR = "TRUE";
	private static final String ENCRYPT_FALSE_STR = "FALSE";
	private static final String ENCRYPT_NA_STR = "NA";
	public static final int ENCRYPT_FALSE = 0;
	public static final int ENCRYPT_TRUE = 1;
	public static final int ENCRYPT_NOT_APPLICABLE = 2;
	public static final String PROPERTY = "Property";
	/**
	 * Captured once when the class loads. getValue decrypts only when this is true, and
	 * m_encryptionKey is set only in that mode.
	 */
	private static boolean gridAgentMode = false;
	private static String m_encryptionKey = null;
	/**
	 * Maps upper-case attribute text to an ENCRYPT_* code. It is used forwards when parsing and
	 * searched in reverse by toXML.
	 */
	private static HashMap m_hashEncryptValueMap = null;
	static {
		m_hashEncryptValueMap = new HashMap();
		m_hashEncryptValueMap.put(ENCRYPT_FALSE_STR,new Integer(ENCRYPT_FALSE));
		m_hashEncryptValueMap.put(ENCRYPT_TRUE_STR,new Integer(ENCRYPT_TRUE));
		m_hashEncryptValueMap.put(ENCRYPT_NA_STR,new Integer(ENCRYPT_NOT_APPLICABLE));
		if (UplinkPath.gridAgentMode()) {
			gridAgentMode = true;
			m_encryptionKey = AgentConfig.getAgentSeed(); 
			// The agent seed is preferred. Without it, the key is built from the host name, or
			// from the PROPERTY constant when no host name is available.
			if(m_encryptionKey == null) {
				String hostName = Hostname.getHostname();
				if(hostName == null) {
					hostName = PROPERTY;
				}

				m_encryptionKey = new StringBuffer().append(hostName).append(1.5 * hostName.length()).toString();
			} // if
		} // if

	} // static

	/**
	 * Constructor
	 * 
	 * @param name
	 *            name of the target property
	 * @param value
	 *            value of the target property
	 */
	public TargetProperty(String name, String value) {
		// The value is stored as given, and the flags keep their defaults: not dynamic and
		// ENCRYPT_NOT_APPLICABLE.
		m_strName = name;
		m_strValue = value;

	} // TargetProperty()

	/**
	 * Copy constructor
	 * 
	 * @param property TargetProperty to be copied
	 */
	public TargetProperty(TargetProperty property){
		m_strName = property.m_strName;
		m_strValue = property.m_strValue;
		m_bDynamic = property.m_bDynamic;
		m_nEncrypted = property.m_nEncrypted;
	} // TargetProperty()

	/**
	 * This constructor parses the attributes of a target property into a TargetProperty object
	 * 
	 * @param attrib
	 *            Attributes
	 * @throws SAXException
	 */
	public TargetProperty(Attributes attrib) throws SAXException {
		// Any attribute other than NAME, VALUE, IS_DYNAMIC or ENCRYPTED aborts the parse with
		// SAXException. An omitted attribute keeps its default: name null, value empty, not
		// dynamic, not applicable.
		String qName = null;
		for (int i = 0; i < attrib.getLength(); i++) {
			qName = attrib.getQName(i);
			if (qName.equalsIgnoreCase(ATTR_NAME)) {
				m_strName = attrib.getValue(i);
			} else if (qName.equalsIgnoreCase(ATTR_VALUE)) {
				m_strValue = attrib.getValue(i);
			} else if (qName.equalsIgnoreCase(ATTR_IS_DYNAMIC)) {
				// Any IS_DYNAMIC value other than TRUE, in any letter case, means false.
				m_bDynamic = attrib.getValue(i).equalsIgnoreCase("TRUE");
			} else if (qName.equalsIgnoreCase(ATTR_ENCRYPTED)) {
				String strEncryptValue = attrib.getValue(i);
				// The value is upper-cased before lookup, so "true", "False" and "na" are all
				// accepted. Anything else, such as "yes", throws.
				strEncryptValue = strEncryptValue.toUpperCase();
				Integer intEncryptValue = (Integer) m_hashEncryptValueMap.get(strEncryptValue);
				if (intEncryptValue == null) {
					throw new SAXException("Unexpected value to ENCRYPTION property.");
				}
				m_nEncrypted = intEncryptValue.intValue();
			} else {
				throw new SAXException(new StringBuffer().append("Unknown Target attribute (").append(qName).append(") encountered.").toString());
			} // else
		} // for

	} // TargetProperty()

	private String decryptValue (String encValue) {
		Crypt cryptContext = new Crypt();

		// Called only from getValue in grid agent mode, where m_encryptionKey has been set. The
		// key is turned into bytes with the platform default charset, and the decrypted text is
		// trimmed.
		byte [] encrValArray = Utils.asciiStringToByteArray(encValue);
		byte [] decrValArray = cryptContext.decryptAsByteArray(encrValArray, m_encryptionKey.getBytes());

		return (new String(decrValArray)).trim();
	} // decryptValue

	/**
	 * Determines if this TargetProperty is equal to another
	 * 
	 * @param property
	 *            TargetProperty
	 * @return boolean
	 */
	public boolean equals(TargetProperty property) {
		// This takes a TargetProperty parameter, so it is an overload. Calls to equals(Object),
		// including HashMap and Vector lookups, still use Object's identity comparison. A property
		// with a null name or value equals only itself.
		boolean fResult = false;
		if (property != null) {
			if (property == this) {
				fResult = true;
			} else if (m_strName != null && m_strName.equals(property.m_strName) && m_strValue != null && m_strValue.equals(property.m_strValue) && m_bDynamic == property.m_bDynamic && m_nEncrypted == property.m_nEncrypted) {
				fResult = true;
			} // if
		} // if
		return fResult;

	} // equals()

	/**
	 * Gets the name of the target property
	 * 
	 * @return String
	 */
	public final String getName() {
		return m_strName;
	} // getName()

	/**
	 * Gets the value of the target property
	 * 
	 * @return String
	 */
	public final String getValue() {
		// Decryption runs on every call. Outside grid agent mode, the stored text is returned even
		// when the property is flagged encrypted.
		if (m_nEncrypted == ENCRYPT_TRUE && gridAgentMode) { 
			return decryptValue(m_strValue);
		} else {
			return m_strValue;
		}
	} // getValue()

	/**
	 * Tells whether or not the property is a Dynamic Property
	 * 
	 * @return boolean
	 */
	public final boolean isDynamic() {
		return m_bDynamic;
	} // isDynamic()

	/**
	 * Tells whether or not the property is a string that needs to be encrypted/decrypted
	 * 
	 * @return int one of ENCRYPT_FALSE, ENCRYPT_TRUE or ENCRYPT_NOT_APPLICABLE
	 */
	public final int isEncrypted() {
		// Returns one of the three int codes, not a boolean.
		return m_nEncrypted;
	} // isEncrypted()

	/**
	 * Returns an XML representation of this object
	 * 
	 * @return StringBuffer
	 */
	public StringBuffer toXML() {
		// Writes the raw stored value, not the decrypted text from getValue.
		StringBuffer xmlStr = new StringBuffer();
		xmlStr.append("<").append(PROPERTY).append(" ");
		xmlStr.append(XMLOps.makeNVPair(ATTR_NAME, m_strName));
		xmlStr.append(XMLOps.makeNVPair(ATTR_VALUE, m_strValue));
		xmlStr.append(XMLOps.makeNVPair(ATTR_IS_DYNAMIC, String.valueOf(m_bDynamic)));
		Set encryptKeys = m_hashEncryptValueMap.keySet();
		String key = null;
		int val;
		// Each code maps to exactly one string, so the reverse lookup writes exactly one ENCRYPTED
		// attribute.
		for (Iterator it = encryptKeys.iterator(); it.hasNext();) {
			key = (String) it.next();
			val = ((Integer) m_hashEncryptValueMap.get(key)).intValue();
			if (val == m_nEncrypted) {
				xmlStr.append(XMLOps.makeNVPair(ATTR_ENCRYPTED, key));
				break;
			}
		}
		xmlStr.append("/>");
		// Each element ends with the platform line separator, so the output has one Property per
		// line.
		xmlStr.append(System.getProperty("line.separator"));
		return xmlStr;
	} // toXML
} // TargetProperty
