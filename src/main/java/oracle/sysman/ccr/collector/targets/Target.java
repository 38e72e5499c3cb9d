package oracle.sysman.ccr.collector.targets;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.XMLUploadWriter;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.collector.targets.metadata.DynamicProperties;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.collector.timezone.Timezone;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.XMLOps;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** 
 * This is the Target class.  This class keeps the information used
 * to identify a Target.
 *
**/

public class Target implements Serializable
{
  /**
   * After deserialization the transient logger, bundle, maps and date are null.
   */
  private static final long              serialVersionUID = -8027010743251500807L;

  private transient Logger               m_log;
  private transient MessageBundle        m_bundle;     // The Message Bundle containing all messages

  private transient HashMap              m_hashProperties = null;


  // Dynamic property values for this target
  public transient HashMap               m_env=null;

  private String                         m_strTargetName = null; 
  private String                         m_strTargetType = null; 
  private String                         m_strTimeZone   = null; 

  // New instance information, allows for more flexible Target management
  private String                         m_strDisplayName = "";
  private String                         m_strOnHost      = "";

  private boolean                        m_bDisabled      = false;

  // Since this is an attribute of the target we call it out specifically
  private String                         m_strVersion     = "";
  private boolean                        m_bOnHost = false;

  // Derived information that may or may not be an explicit part of the XML but 
  // that we need to support proxy targets
  private String                         m_oracleHome = null;
  private String                         m_configHome = null;
  private String                         m_hostName = null;

  // Indicates this is a target in another ORACLE_HOME
  private boolean                        m_isProxyTarget = false;

  /** 
   * Indicates that we should use the config home for generating a target
   * GUID as opposed to the oracle home. 
   */
  private boolean                        m_useCfgHomeForGUID = true;
  
  

  // The GUID for the Target
  private String                         m_strGUID = null;

  // target types we treat specially for ccr
  public static final String             HOST_TARGET = "host";
  private static final String            RAC_DATABASE = "rac_database"; 
  private static final String            WEBSPHERE_TARGET = "ibm";  // Websphere has an odd TARGET_TYPE
  private static final String            BEA_TARGET = "bea";
  private static final String            IAS_FARM_TARGET = "oracle_ias_farm";
  private static final String            IAS_CLUSTER_TARGET = "oracle_ias_cluster";
  private static final String            CLUSTER_TARGET = "cluster";

  // Timestamp override
  private transient Date                 m_dateCollection = null;

  // Instance Property Names we define for these targets
  public static final String             INSTANCE_PROP_IS_PROXY_TARGET = "IsProxyTarget";
  public static final String             INSTANCE_PROP_OCM_PROXY_HOST = "OcmProxyHost";
  public static final String             INSTANCE_PROP_OCM_PROXY_ORACLE_HOME = "OcmProxyOracleHome";
  public static final String             INSTANCE_PROP_OCM_PROXY_CONFIG_HOME = "OcmProxyConfigHome";
  public static final String             INSTANCE_PROP_OCM_CROSS_HOST = "OCM_CROSS_HOST";
  public static final String             INSTANCE_PROP_IS_REMOTE = "IS_REMOTE";
  private static final String            GUID_PROP = "GUID";
  private static final String            CCR_COLLECTION_TIMESTAMP_OVERRIDE = "CCR_COLLECTION_TIMESTAMP_OVERRIDE";
  
  // Public Attribute Names
  public static final String             ATTR_TYPE = "TYPE";
  public static final String             ATTR_NAME = "NAME";
  public static final String             ATTR_DISPLAY_NAME = "DISPLAY_NAME";
  public static final String             ATTR_ON_HOST = "ON_HOST";
  public static final String             ATTR_NO_EMD_URL = "NO_EMD_URL";
  public static final String             ATTR_TIMEZONE_REGION = "TIMEZONE_REGION";
  public static final String             ATTR_DISABLED = "DISABLED";
  public static final String             ATTR_VERSION = "VERSION";

  public static final String             TARGET = "Target";
  
  /**
   * Constructor for Target
   *
   * @param strTargetName        The target name
   * @param strTargetType        The target type
   * @param bDisabled            Whether or not the target is disabled
   * @param displayName          A non-unique name for this target that can
   *                             be changed.
   * @param noEmd                If true the target has no EMD.
   * @param onHostNm             The host name of this target.
   * @param home                 The Oracle home that corresponds to the 
   *                             this target. 
   * @param config               The configuration home
   * @param isProxyTarget        Whether this is a target recognized by OCM
   *                             but managed in another home or not.
   * @param hostName             The remote host of this target, if any.
   * @param timezone             The time zone to use.
   * @param version              The version for the target.
   * @exception SAXException 
   */
  public Target(String strTargetName, 
                String strTargetType, 
                boolean bDisabled, 
                String displayName,
                boolean noEmd, 
                String onHostNm, 
                String home, 
                String config,
                boolean isProxyTarget,
                String hostName,
                String timezone,
                String version)
    throws SAXException
  {
    m_log = Logger.getInstance(Target.class);
    m_bundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.targets.Targets");
    // Both maps must exist before any addProperty call, including the proxy host call in the
    // constructor body.
    m_hashProperties = new HashMap();
    m_env = new HashMap();
    
    // Set the provided attributes
    m_strTargetName = strTargetName;
    m_strTargetType = strTargetType;
    m_bDisabled = bDisabled;
    m_strDisplayName = displayName;
    // The noEmd flag shares a field with the NO_EMD_URL attribute.
    m_bOnHost = noEmd;
    m_hostName = onHostNm;
    
    // Add the configuration home for GUID generation
    m_useCfgHomeForGUID = true;
    // With no config home the GUID falls back to the oracle home.
    if(config == null || config.length() == 0)
    {
      m_useCfgHomeForGUID = false;
    }
    
    m_oracleHome = home;
    m_configHome = config;
    m_isProxyTarget = isProxyTarget;
    m_strOnHost = hostName;
    
    // If this is a proxy target the remote host name (when given)
    // becomes the target host and is stored as the proxy host property
    if(m_isProxyTarget)
    {
      // For a proxy, the remote host is lowercased and becomes the target host. When it is null,
      // onHostNm is kept unchanged.
      m_hostName = (m_strOnHost == null) ? m_hostName : m_strOnHost.toLowerCase();
      addProperty(Target.INSTANCE_PROP_OCM_PROXY_HOST, m_hostName);
    }
    
    // Set the version of the target
    m_strVersion = version;
    
    // Perform the postCreation instructions
    postCreation(false, timezone); 
  }

  /**
   * Constructor for Target
   * 
   * @param attrib    A list of Attributes from the parser (these are attributes
   *                  of the AttributeType <Target ... /> element
   * @exception SAXException 
   */
  public Target(Attributes          attrib)
         throws SAXException
  {
    m_log = Logger.getInstance(Target.class);
    m_bundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.targets.Targets");
    m_hashProperties = new HashMap();
    m_env = new HashMap();

    // Parsed targets start with the collector's own homes and the local host, and only ON_HOST or
    // proxy properties replace them.
    m_oracleHome = Collector.getOracleHome();
    m_configHome = Collector.getConfigHome();
    m_useCfgHomeForGUID = true;
    if(m_configHome == null || m_configHome.length() == 0)
    {
      m_useCfgHomeForGUID = false;
    }
    
    m_hostName = Hostname.getHostname();

    // Parse the attribute settings
    for (int i=0; i<attrib.getLength(); i++)
    {
      // Get the name of the attribute qualified with the name of the element
      String attrname = attrib.getQName(i);
      if (attrname.equals(Target.ATTR_NAME))
        m_strTargetName = attrib.getValue(i);
      else if (attrname.equals(Target.ATTR_TYPE))
      {
        m_strTargetType = attrib.getValue(i);
      }
      else if (attrname.equals(Target.ATTR_DISABLED))
      {
        // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" mean false.
        m_bDisabled  = Boolean.valueOf(attrib.getValue(i)).booleanValue();
      }
      else if (attrname.equals(Target.ATTR_DISPLAY_NAME))
      {
        m_strDisplayName = attrib.getValue(i);
      }
      else if (attrname.equals(Target.ATTR_NO_EMD_URL))
      {
        m_bOnHost  = Boolean.valueOf(attrib.getValue(i)).booleanValue();
      }
      else if (attrname.equals(Target.ATTR_ON_HOST))
      {
        // An ON_HOST attribute makes the target a proxy. Its config home is dropped, so the GUID
        // uses the oracle home unless an OcmProxyConfigHome property restores it. m_hostName is
        // lowercased, while m_strOnHost keeps the original case.
        m_strOnHost = attrib.getValue(i);
        
        // A target with an ON_HOST attribute is managed in another home;
        // its config home is cleared and not used for the GUID.
        m_isProxyTarget = true;
        m_configHome = null;
        m_useCfgHomeForGUID = false;

        m_hostName = (attrib.getValue(i)).toLowerCase();
        addProperty(Target.INSTANCE_PROP_OCM_PROXY_HOST, m_hostName);
      }
      else if (attrname.equals(Target.ATTR_TIMEZONE_REGION))
        m_strTimeZone = attrib.getValue(i);
      else if (attrname.equals(Target.ATTR_VERSION))
        m_strVersion = attrib.getValue(i);
      else
        // We found an unexpected attribute -- throw a SAXException
        throw new SAXException("Unknown Target Attribute " + attrname);
    }

    // Perform the postCreation instructions
    postCreation(true, null);
  }
  
  /**
   * This adds all of our default instance properties that we know out
   * of the box.
   */
  void addDefaultInstanceProperties()
  {
    // Add the Instance Properties for our sql scripts that extract
    // instance data specific to the Target Type we are processing
    addProperty(Target.ATTR_NAME, getTargetName());
    addProperty(Target.ATTR_TYPE, getTargetType());
    addProperty(Target.ATTR_DISPLAY_NAME, getDisplayName());

    // Create an instance property to codify whether this target
    // is managed in another home or not.
    addProperty(Target.INSTANCE_PROP_IS_PROXY_TARGET, (new Boolean(m_isProxyTarget)).toString());

    // Setup whether this is a remote grid agent or not.
    boolean isRemote = Collector.isRemoteGridAgentMode();
    
    // This reflects the collector's mode and is independent of isRemote().
    addProperty(Target.INSTANCE_PROP_IS_REMOTE, (new Boolean(isRemote)).toString());
  }

  /**
   * This adds a new property (either a dynamic property that has been
   * generated or some other generated property).  We also check for 
   * the timestamp overrride here
   */
  void addProperty(String name, String value)
  {
    // Construct and add the property
    m_hashProperties.put(name, new TargetProperty(name,value));
    
    // For the moment we just process the collection date
    setCollectionTimestamp(name, value);
    
  }
  
  /**
   * This adds a new property to this Target
   *
   * @param  attrib  The SAXParser passes an attribute list with the
   *                 new property.
   */
  void addProperty(Attributes attrib)
         throws SAXException
  {
    
    // Construct and add the property
    TargetProperty prop = new TargetProperty(attrib);
    
    // don't allow proxy props to overwrite this settings 
    if(m_isProxyTarget && prop.getName().equals(Target.INSTANCE_PROP_OCM_PROXY_HOST))
    {
      if (m_log.isEnabledFor(Logger.WARN)) 
      {
        m_log.warn(TargetsMsgID.PROXY_HOST_PROP_IGNORED, new String[]{m_strTargetName});
      }
      return;
    }
    
    m_hashProperties.put(prop.getName(), prop);
    

    // For the moment we just process the collection date
    setCollectionTimestamp(prop.getName(), prop.getValue());
    
    // Set the local flags
    if(m_isProxyTarget && prop.getName().equals(Target.INSTANCE_PROP_OCM_PROXY_ORACLE_HOME))
    {
      m_oracleHome = prop.getValue();
      
      if(m_configHome == null)
      {
        m_useCfgHomeForGUID = false;
      }
    }
    
    if(m_isProxyTarget && prop.getName().equals(Target.INSTANCE_PROP_OCM_PROXY_CONFIG_HOME))
    {
      m_configHome = prop.getValue();
      // This is set even when the value is empty, which makes the install location in the GUID
      // empty.
      m_useCfgHomeForGUID = true;
    }
  }

  /**
   * Sets the disabled setting. True is disabeled, False is Enabeled
   * @param bDisabled Enabeled / Disabeled
   */
  public void disable(boolean bDisabled)
  {
    m_bDisabled = bDisabled;
  }

  /**
   * This is used by the TargetFactory to determine of two target's
   * attributes are the same.
   */
  public boolean equals(Target target)
  {
     boolean bRetVal = false;

     // No such object
     if (target == null)
       return bRetVal;

     // Identify --
     if (target == this)
     {
       bRetVal = true;
       return bRetVal;
     }

     // Compare the attributes of target
     if ((Objects.equals(m_strTargetName, target.m_strTargetName)) &&
         (Objects.equals(m_strTargetType, target.m_strTargetType)) &&
         (Objects.equals(m_strDisplayName, target.m_strDisplayName)) &&
         (Objects.equals(m_strOnHost, target.m_strOnHost)) &&
         (Objects.equals(m_strTimeZone, target.m_strTimeZone)) &&
         (Objects.equals(m_strVersion, target.m_strVersion)) &&
         (m_bDisabled == target.m_bDisabled) &&
         (m_bOnHost == target.m_bOnHost))
     {
       // Compare the child elements
       Set set1 = m_hashProperties.keySet();
       Set set2 = target.m_hashProperties.keySet();
       // We know that all the names in set1 are unique.
       // For every name in set1, there must be a
       // matching name in set2.
       Iterator iterator1 = set1.iterator();
       boolean bPropsEqual = true;
       // Ok, our props must have the same names
       // every property must match exactly
       if(set1.size() != set2.size())
       {
    	   bPropsEqual = false;
       }
       
       // The loop stops at the first mismatch.
       while (iterator1.hasNext() && bPropsEqual)
       {
         String key = (String) iterator1.next();
         TargetProperty tP1 = (TargetProperty) m_hashProperties.get(key);
         TargetProperty tP2 = (TargetProperty) target.m_hashProperties.get(key);
         bPropsEqual = tP1.equals(tP2);
       }
       
       // If they aren't the same, then we must not be the same
       if(!bPropsEqual)
       {
         bRetVal = false;
         return bRetVal;
       }
       
       // Like the properties, all things in m_env must
       // match between both targets
       Set envSet1 = m_env.keySet();
       Set envSet2 = target.m_env.keySet();
       Iterator envIterator = envSet1.iterator();
       boolean bEnvEquals = true;
       
       
       // We must have the SAME environment
       if(envSet1.size() != envSet2.size())
       {
    	   bEnvEquals = false;
       }
       
       // Compare the env variables
       while(envIterator.hasNext() && bEnvEquals)
       {
    	   String key = (String) envIterator.next();
    	   String envValue1 = (String) m_env.get(key);
    	   String envValue2 = (String) target.m_env.get(key);
    	   // Environment values are compared as Strings, key by key.
    	   bEnvEquals = (envValue1.equals(envValue2));
       }

       if(!bEnvEquals)
       {
         bRetVal = false;
         return bRetVal;
       }

       // If we have reached here, then we must be equal
       bRetVal = true;
     }
     return bRetVal;
  }

  /**
   * This is a wrapper method to evaluate all the dynamic properties registered on 
   * this target.
   *
   * @param  dynProps Vector with list of dynamic properties for this target type
   * @exception SAXException
   *
   */
  public void evaluateDynProps(Vector dynProps) throws SAXException
  {
    // Dynamic properties are evaluated in vector order.
    for(int i = 0; i < dynProps.size(); i++)
    {
      DynamicProperties d = (DynamicProperties) dynProps.get(i);
      d.evaluate(this);
    }
  }
  

  /**
   * This is a wrapper function that takes care of creating the host
   * independent hash (an MD5 sum) which is then stored as the GUID
   * property for the target.
   */
  private String generateGUID()
    throws SAXException
  {
    /**
     * The idea is to create and use a deterministic key for the target based
     * on values known to us in the collection, so that the key is reproducible.
     *
     * We combine the customer org id with the target host, the
     * target name, the install location of the target and its target type.
     */
    SecurityMgr securityMgr = SecurityMgr.getInstance();
    String strOrgId = securityMgr.getCustomerOrgId();
    return generateGuid(strOrgId, getTargetHostForGUID());
  }
  
  /**
   * This is a wrapper function that takes care of creating the host
   * independent hash (an MD5 sum) which is then stored as the GUID
   * property for the target.  It is used by TargetsImport.
   * @param strOrgId The customer_id
   * @param targetHostForGUID The host on which this target is running
   */
  public void generateGUIDForImport(String strOrgId, String targetHostForGUID)
    throws SAXException
  {
    m_strGUID = generateGuid(strOrgId, targetHostForGUID);
    m_log.debug("target GUID is " + m_strGUID);
    // The caller's host is used as given, so the cross-host rules of getTargetHostForGUID apply
    // only if the caller passes "".
    addProperty(Target.GUID_PROP, m_strGUID);
  }
  
  /**
   * This is a wrapper function that takes care of creating the host
   * independent hash (an MD5 sum) which is then stored as the GUID
   * property for the target.
   * @param strOrgId  The customer ID
   * @param targetHostForGUID  The host on which this target is running
   */
  private String generateGuid(String strOrgId, String targetHostForGUID)
    throws SAXException
  {
    String orgId = (strOrgId == null ? "" : strOrgId);
    String guidHostName = (targetHostForGUID == null ? "" : targetHostForGUID);
    String installLocation = getTargetHomeForGUID();
    if(installLocation == null)
    {
      installLocation = "";
    }
    
    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      String msg = orgId + ":" + guidHostName;
      // The key lowercases org id and host together, keeps the target name's case, keeps the
      // install location as is and lowercases the type. For example "Org1", "HostA", "DB1",
      // "/u01/h", "Oracle_Database" give "org1:hosta:DB1:/u01/h:oracle_database", so renaming
      // "DB1" to "db1" changes the GUID but changing host case does not.
      msg = msg.toLowerCase() + ":" + getTargetName() + ":" + installLocation + ":" + getTargetType().toLowerCase();
      if (m_log.isEnabledFor(Logger.DEBUG)) 
      {
        m_log.debug("Target " + getTargetName() + "," + getTargetType() + " is using a MD5 key of: " + msg);
      }
      // getBytes() uses the platform default charset, so names with non-ASCII characters can hash
      // differently on hosts with different default encodings.
      byte[] byteMD5 = md.digest(msg.getBytes());
      StringBuffer sb = new StringBuffer();
      
      for(int i = 0; i < byteMD5.length; i++)
      {
        // The mask keeps each byte in 0..255, so a byte of -1 becomes "ff" rather than a
        // sign-extended "ffffffff".
        int ndata = 0xFF & byteMD5[i];
        String str = Integer.toHexString(ndata);
        // Single digits are padded, for example 0x0A gives "0a", so the 16 MD5 bytes always give
        // 32 hex characters, uppercased below.
        if(str.length() == 1)
        {
          str = "0" + str;
        }
        sb.append(str);
      }

      return sb.toString().toUpperCase();
    }
    catch (NoSuchAlgorithmException ex)
    {
      // A missing MD5 provider surfaces as a SAXException, the same as other target errors.
      throw new SAXException("Unable to get MD5 GUID\n" + ex.getMessage());
    }
  }
  
  /**
   * This takes care of creating a Target GUID hash which is then
   * stored as an instance property of the Target.
   */
  void generateTargetGUIDProperty() throws SAXException
  {
    // The result depends on OCM_CROSS_HOST and on the homes set by proxy properties, so this must
    // run after all properties are added or the GUID will differ.
    m_strGUID = generateGUID();
    m_log.debug("target GUID is " + m_strGUID);
    addProperty(Target.GUID_PROP, m_strGUID);
  }

  private String getAttributesStr()
  {
    // Only NAME, TYPE, ON_HOST for proxies (as the lowercased host) and DISABLED are written.
    // Display name, version, timezone and the no-EMD flag are not.
    Boolean bDisabled  = new Boolean(m_bDisabled);

    StringBuffer attribs = new StringBuffer();

    attribs.append(XMLOps.makeNVPair(Target.ATTR_NAME, m_strTargetName));
    attribs.append(XMLOps.makeNVPair(Target.ATTR_TYPE, m_strTargetType));
    
    // For proxy targets we use the controlling host name
    if(m_isProxyTarget)
    {
      attribs.append(XMLOps.makeNVPair(Target.ATTR_ON_HOST, m_hostName));
    }
    
    // Write out the disabled attribute
    attribs.append(XMLOps.makeNVPair(Target.ATTR_DISABLED, bDisabled.toString()));
    return attribs.toString().trim();
   }

   /**
    * Gets the time that this Target was collected
    * @return Date when target was collected
    */
   public Date getCollectionTimestamp()
   {
     return m_dateCollection;
   }
   
   /**
    * Gets the time that this Target was collected
    * @return Date when target was collected
    */
   public Date getCollectionTimestampOverride()
   {
     return m_dateCollection;
   }

   /**
    * Gets the config directory associated with the target
    * @return The config directory
    */
   public final String getConfigHome()
   {
     return m_configHome;   
   }
   
   /**
    * Get the User Defined Display Name
    * @return Display Name
    */
   public String getDisplayName()
   { return m_strDisplayName; }

   /**
    * Gives the GUID hash for this target.  This value is made up of:
    *
    *    * The Customer ID
    *    * The host of the target (empty for targets that cross hosts)
    *    * The name of the target 
    *    * The install location of the target (empty for some target types)
    *    * The target type
    */
   public String getGUID()
   { 
      // This throws until generateTargetGUIDProperty, generateGUIDForImport or setGUID has run.
      if (m_strGUID != null)
        return m_strGUID;

      // This should not happen under any condictions.
      throw new RuntimeException("Target is not fully instatiated!");
   }

  /**
   * Produces the XML string for the property elements of this
   * Target object.
   *
   * @return  an XML String with the Property element tags and the data
   */
  private String getPropertyElmtsStr()
  {
    Set set = m_hashProperties.keySet();
    StringBuffer strProperties = new StringBuffer();

    // HashMap iteration order applies, so property element order is not fixed.
    Iterator iterator = set.iterator();
    while (iterator.hasNext())
    {
      String key = (String)iterator.next();
      
      // Don't write out the GUID_PROP since there is no such thing
      // as a GUID property -- GUID is an attribute of the the Target
      // -- this is why we filter here
      if(!key.equals(Target.GUID_PROP))
      {
        TargetProperty tP = (TargetProperty)m_hashProperties.get(key);
        strProperties.append(tP.toXML().toString());
      }
    }

    return strProperties.toString();
  }

   /**
    * Gets the oracle_home associated with the target
    * @return The oracle_home
    */
   public final String getTargetHome()
   {
     return m_oracleHome;   
   }
   
   /**
   * Gets the target home information for the GUID property
   * on this target.
   */
   private String getTargetHomeForGUID()
   {
     // These types get an empty install location, with types compared ignoring case.
     if(getTargetType().equalsIgnoreCase(Target.HOST_TARGET)
        || getTargetType().equalsIgnoreCase(Target.BEA_TARGET)
        || getTargetType().equalsIgnoreCase(Target.WEBSPHERE_TARGET)
        || getTargetType().equalsIgnoreCase(Target.IAS_FARM_TARGET)
        || getTargetType().equalsIgnoreCase(Target.IAS_CLUSTER_TARGET))
     {
       return "";
     }
     else
     {
       return (m_useCfgHomeForGUID == true ? m_configHome : m_oracleHome);
     }
   }
   
  /**
   * This returns the host name of the target
   */
   public final String getTargetHost()
   {
     return m_hostName;
   }
   
   /**
    * Gets the host that we should use in the GUID calculation
    */
   private String getTargetHostForGUID()
   {
     TargetManager tmgr = TargetManager.getInstance();
     // Metadata must be registered for this target type, because tm is dereferenced below without
     // a null check.
     TargetMetadata tm = tmgr.getTargetMetadata(getTargetType());
     
     // Ok, see if we have the OCM_CROSS_HOST instance property --
     // if so we need to special case the GUID generation for this case 
     
     String ocmCrossHost = getTargetProperty(Target.INSTANCE_PROP_OCM_CROSS_HOST);
     // Only the value "true", in any case, marks the target as crossing hosts.
     boolean bOcmCrossHost = (ocmCrossHost != null && ocmCrossHost.equalsIgnoreCase("TRUE"));
     
     
     // If this is not special then just return the target host
     // Don't return this for special targets that cross hosts
     if(!(tm.targetTypeCrossesHosts() || bOcmCrossHost
          || getTargetType().equals(Target.RAC_DATABASE) 
          || getTargetType().equals(Target.CLUSTER_TARGET)
          || getTargetType().equals(Target.IAS_FARM_TARGET)
          || getTargetType().equals(Target.IAS_CLUSTER_TARGET)))
     {
       return m_hostName;
     }
     
     // Otherwise we will just send back a no value
     return "";
   }

   /**
    * Gets the Key that identifies this target -- this of course does nto necessarily
    * have to be unique.
    */
   public Vector getTargetKey()
   {
     return getTargetKey(getTargetHost(), getTargetHome(), getTargetType(), getTargetName());
   }
   
   /**
    * Gives a key for use in the hash maps -- 
    */
   public static Vector getTargetKey(String targetHost, String targetHome, String targetType, String targetName)
   {
     // The order is host, home, type, name. Vector equality and hash codes are element-wise, so
     // equal keys find the same map entry. The key uses the oracle home, not the config home used
     // for the GUID.
     Vector key = new Vector(4);
     key.addElement(targetHost);
     key.addElement(targetHome);
     key.addElement(targetType);
     key.addElement(targetName);

     return key;
   }

   /**
    * Gets the name associated with the target
    * @return The target name
    */
   public final String getTargetName()
   {
     return m_strTargetName;
   }
   
   
   /**
    * Get the specified instance property from the instance metadata
    * @return Instance Property
    */
   public String getTargetProperty(String propertyName)
   {
     // Explicit properties shadow m_env entries of the same name. The result is null when neither
     // holds the name.
     TargetProperty prop = (TargetProperty)m_hashProperties.get(propertyName);
     
     // Get the dynamic prop -- if its not defined we just return
     // null
     if(prop == null) {
       String dynProp = (String) m_env.get(propertyName); 
       if(dynProp == null)
         if (m_log.isEnabledFor(Logger.DEBUG)) 
           m_log.debug("Instance Property (" + propertyName + ") not found for target (" 
                       + getTargetName() + "," + getTargetType() + ")");
       return dynProp;
     }
     
     return prop.getValue();
   }

   /**
    * Gets the type associated with the target
    * @return The target type
    */
   public final String getTargetType()
   {
     return m_strTargetType;
   }

   /**
    * Get the Timezone of the target
    * @return Return the timezone in a String 
    *    Note:  This string corresponds to a timezone type.
    */
   public String getTimeZone()
   { return m_strTimeZone; }
   
   /**
    * Get the disabeled setting of the target
    * @return true if the target is disabeled, false if the target is enabeled.
    */
   public boolean isDisabled()
   { return m_bDisabled; }
   
   /**
    * Gives whether we managed in another home or not.
    */
   public boolean isProxyTarget()
   {
     return m_isProxyTarget;
   }
   
   /** 
    * This indicates whether its a remote target or not.
    * @return boolean remote true/false
    */
   public boolean isRemote()
   {
     // A null and an empty ON_HOST both count as local.
     if(m_strOnHost != null && m_strOnHost.length() > 0)
     {
       return true;
     }
     return false;
   }


   /**
    * Stuff to do after the vars are set (in constructors only)
    * @param timezoneFlag    If true the default supported timezone is used
    * @param timezoneString  The timezone to look up when timezoneFlag is false
    * @exception SAXException 
    */
   private void postCreation(boolean timezoneFlag, String timezoneString)
           throws SAXException
   {
      // Check required attributes
      if ((m_strTargetName == null) ||
          (m_strTargetType == null))
        throw new SAXException("TARGET element does not have a NAME or TYPE");


      // Add the instance properties which are derived from the target
      addDefaultInstanceProperties();
      
      // Set Time Zone if necessary
      if (timezoneFlag == true)
        setTimeZone();
      else if(timezoneString != null)
      {
        Timezone l_timezone = Timezone.getInstance();
        m_strTimeZone = l_timezone.findSupportedRegion(timezoneString);
      }
      else
        m_strTimeZone = null; 

      m_log.info(TargetsMsgID.PROCESSING_TARGET, new String[] {getTargetName(), 
                                        getTargetType()});
   }
   
   /**
    * Checks for the CCR_COLLECTION_TIMESTAMP_OVERRIDE property -- as found
    * this date is used at collection time.
    * @param name  The name of the property to check
    * @param value The value to check for
    */
   private void setCollectionTimestamp(String name, String value)
   {
     if(name.equals(Target.CCR_COLLECTION_TIMESTAMP_OVERRIDE))
     {
       // A value that parses to null clears any earlier override and logs a warning.
       m_dateCollection = XMLUploadWriter.parseCollectionDate(value);
       
       if((m_dateCollection == null) && (m_log.isEnabledFor(Logger.WARN)))
       {
         m_log.warn(TargetsMsgID.INVALID_COLLECTION_TS_OVERRIDE, new String[]{ m_strTargetName, m_strTargetType, value});
       }
     }
   }

   /**
    * This method allows us to change the guid for a target.
    * @param guid  the guid to set
    */
   public void setGUID(String guid)
   {
     // The GUID is replaced without being recomputed, and the GUID property follows it.
     m_strGUID = guid;
     m_log.debug("SETGUID target GUID is " + m_strGUID);
     addProperty(Target.GUID_PROP, m_strGUID);
   }
   
   /**
    * Sets the timezone of the target to the supported region
    * given by the Timezone utility.
    */
   private void setTimeZone()
   {
      Timezone l_timezone = Timezone.getInstance();
      m_strTimeZone = l_timezone.getSupportedRegion();
   }

   /**
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
     StringBuffer sb = new StringBuffer();
     
     sb.append("Target (name,value) = ");
     sb.append(m_strTargetName);
     sb.append(", ");
     sb.append(m_strTargetType);
     sb.append("\n");
     
     Set set = m_hashProperties.keySet();

     Iterator iterator = set.iterator();
     while (iterator.hasNext())
     {
       String key = (String)iterator.next();
       sb.append("\t\t");
       TargetProperty tP = (TargetProperty)m_hashProperties.get(key);
       sb.append("Name = ");
       sb.append(tP.getName());
       sb.append(", Value = ");
       sb.append(tP.getValue());
       sb.append(", Encrypted = ");
       sb.append(tP.isEncrypted());
       sb.append(", isDynamic = ");
       sb.append(tP.isDynamic());
       sb.append("\n");
     }
     
     return sb.toString();
   }

   /**
    * This takes a Target and converts it into its XML representation -- This
    * converts into the XMLTagType -TARGET- format which represents some instance of a 
    * Target
    * @return XML representation of this object
    */
   public String toXML()
   {
     // Create the Target element and its attributes
     StringBuffer xmlStr = new StringBuffer();
     xmlStr.append("<Target ");
     xmlStr.append(getAttributesStr());
     xmlStr.append(">");
     xmlStr.append(getPropertyElmtsStr());

     xmlStr.append(XMLOps.getEndTag(Target.TARGET));
     xmlStr.append(System.getProperty("line.separator"));
     
     return xmlStr.toString();
   }

}
