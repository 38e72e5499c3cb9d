/*
 * Keeps an in-memory registry of targets, grouped by target type and then by target key, together
 * with the metadata for each type. processTargets reads the default targets.xml, then the custom
 * one, then (in grid agent mode) the agent's one, each through a SAX content handler.
 * processTargetMetadata must run after that: it loads metadata for each type, evaluates GUID and
 * dynamic properties, and drops types whose metadata cannot be read. Enabled/disabled state can be
 * overridden per target, and the disabled targets can be written back to the custom targets.xml
 * through a temporary file. All state is static and shared by the single instance built in the
 * static initializer.
 */
package oracle.sysman.ccr.collector.targets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.sysman.ccr.collector.cmd.CommandException;
import oracle.sysman.ccr.collector.cmd.DiscoveryCommandException;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.common.exception.CCRException;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;
import oracle.sysman.ccr.util.Utils;
import oracle.sysman.ccr.util.XMLOps;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TargetManager {
	// ccr.metric.host.ecm_hw_nic.inet_address
	public static final String	DISABLE_COL_NAMESPACE	= "ccr.metric";
	public static final String	DISABLE_COL_DELIM		= ".";
	private static Logger s_log = Logger.getInstance(TargetManager.class);
	private static MessageBundle s_msgBundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.targets.Targets");

	/**
	 * Created by the static block at class load, so getInstance never returns null once the class
	 * is initialised.
	 */
	private static TargetManager						m_instance				= null;
	/**
	 * Maps a target type String to a HashMap from target key (a Vector) to Target. It is assigned
	 * once in the static block and never replaced.
	 */
	private static HashMap								m_hashTargets			= null;
	/**
	 * Maps a target type to its parsed TargetMetadata. Filled lazily by addTargetMetadata, so
	 * entries exist only after processTargetMetadata has run for that type.
	 */
	private static HashMap								m_hashTargetMetadata	= null;

	private static final String TARGETS_XML = "targets.xml";
	private static final String TEMP_TARGETS_XML = "tempTargets.xml";
	public static final String TARGETS = "Targets";

	/**
	 * Returns an instance of this TargetManager
	 */
	public static TargetManager getInstance() {
		return m_instance;
	} // getInstance()

	private TargetManager() {
		// Records each supported column whose UplinkHomeConfig property is false. The value is
		// null, so only the key matters; a missing property defaults to enabled. This relies on
		// m_disabledColumns already existing, which the static block guarantees.
		for (int i = 0; i < m_disableSupportedColumns.length; i++) {
			Config config = UplinkHomeConfig.getInstance();
			String propName = m_disableSupportedColumns[i];
			boolean isColumnEnabled = config.getProperty(propName, true);
			if (isColumnEnabled == false) {
				m_disabledColumns.put(propName, null);
			} // if ( isColumnEnabled == false )
		} // for
	}

	
	void addTarget(Target target) {
		if (target == null) {
			return;
		}
		// In grid agent mode, remote targets are dropped before they ever reach the registry.
		if (UplinkPath.gridAgentMode() && target.isRemote()) {
			s_log.debug(new StringBuffer().append("Ignoring target ").append(target.getTargetName())
					.append(" of type ").append(target.getTargetType())
					.append(" because it is defined as remote").toString());
			return;
		}

		// The per-type map is created lazily when the first target of that type arrives.
		HashMap hashTargets = (HashMap) m_hashTargets.get(target.getTargetType());
		if (hashTargets == null) {
			hashTargets = new HashMap();
			m_hashTargets.put(target.getTargetType(), hashTargets);
		}
		Target t = (Target) hashTargets.get(target.getTargetKey());
		// The first target with a given key wins, except that a proxy replaces a local one. Local
		// then proxy keeps the proxy; proxy then local ignores the local; two locals keep the
		// first.
		if ((t == null) || ((t.isProxyTarget() == false) && target.isProxyTarget())) {
			hashTargets.put(target.getTargetKey(), target);
			if ((t != null) && s_log.isEnabledFor(Logger.DEBUG)) {
				s_log.debug("Target discovered as both local and proxy. Choosing proxy over local target.");
			}
		} else if (s_log.isEnabledFor(Logger.DEBUG)) {
			s_log.debug(new StringBuffer().append("Ignoring target ").append(target.getTargetName()).append(
					" of type ").append(target.getTargetType()).append(
					" because it has already been discovered").toString());
		}
	}

	/**
	 * Creates and adds a target md instance to the hashTargetMetadata
	 * 
	 * @param strType
	 *            String
	 * @throws CommandException
	 * @throws TargetTypeUndefinedException
	 */
	private boolean addTargetMetadata(String strType) throws CommandException, TargetTypeUndefinedException {
		// Metadata is parsed at most once per type and cached, but every call re-evaluates the
		// type's target properties. A SAX parse error is only logged: metadata stays null, the
		// method returns false and the caller drops the type. A missing metadata file instead
		// surfaces as TargetTypeUndefinedException.
		TargetMetadata metadata = null;

		/**
		 * Read metadata into a TargetMetadata instance
		 */
		try {
			if (m_hashTargetMetadata.containsKey(strType) == false) {
				metadata = new TargetMetadata(strType);
				m_hashTargetMetadata.put(strType, metadata);
			} else {
				metadata = (TargetMetadata) m_hashTargetMetadata.get(strType);
			}
		} catch (SAXException e) {
			s_log.error(TargetsMsgID.ERR_METADATA_PARSE, new String[] { strType }, e);
		} catch (FileNotFoundException e) {
			throw new TargetTypeUndefinedException(new StringBuffer().append(strType).append(
					" is not a supportable type").toString(), e);
		}

		// determine dynamic props
		if (metadata != null) {
			evaluateTargetProperties(strType, metadata);
			return true;
		}
		return false;
	} // addTargetMetadata()

	public void clearTemporaryCollectionState() {
		String strTempDirSpec = 
            FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(), UplinkPath.STATE_TEMP_PATH });
		File tempDir = new File(strTempDirSpec);
		String[] tempFiles = null;
		try {
			// File.list returns null when the path is not a directory or cannot be read. That case
			// is handled below the same way as a SecurityException.
			tempFiles = tempDir.list();
		} catch (SecurityException e) {
			if (s_log.isEnabledFor(Logger.ERROR)) {
				s_log.error(TargetsMsgID.ERR_LISTING_TEMP_DIR, new String[] { strTempDirSpec }, e);
			}
		}

		// nothing to delete when the directory could not be listed
		if (tempFiles == null) {
			return;
		}

		for (int i = 0; i < tempFiles.length; i++) {
			// Only direct children are visited. File.delete returns false for a non-empty
			// subdirectory, and that result is not checked, so such entries remain.
			String strTempFileSpec = FileSpec.catfile(new String[] { strTempDirSpec, tempFiles[i] });
			File tempFile = new File(strTempFileSpec);
			try {
				tempFile.delete();
			} catch (SecurityException e) {
				if (s_log.isEnabledFor(Logger.ERROR)) {
					s_log.error(TargetsMsgID.ERR_DEL_TEMP_DIR, new String[] { strTempFileSpec }, e);
					String strMsg = 
                        s_msgBundle.getMessage(TargetsMsgID.ERR_DEL_TEMP_DIR,
							false, new String[] { strTempFileSpec });
					throw new RuntimeException(strMsg);
				}
			}
		}
	}

	
	public void discover() throws DiscoveryCommandException {
		// This is the same default targets.xml that processTargets later reads first.
		File targetsXML = 
            new File(FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(), 
                    UplinkPath.HOST_DEFAULT_CONFIG_PATH, TARGETS_XML }));

		DiscoveryEngine engine = DiscoveryEngine.getInstance();

		engine.discover(targetsXML);
	}

	/**
	 * Determine dynamic target properties and hydrate targets
	 * 
	 * @param strType
	 *            String
	 * @param metadata
	 *            TargetMetadata
	 */
	private void evaluateTargetProperties(String strType, TargetMetadata metadata) {
		Target target = null;
		// Called only for types already present in m_hashTargets, so the per-type map is non-null
		// here.
		HashMap hashTargetInstances = (HashMap) m_hashTargets.get(strType);
		Set setTargetInstances = hashTargetInstances.keySet();
		for (Iterator iter = setTargetInstances.iterator(); iter.hasNext();) {
			try {
				Vector targetKey = (Vector) iter.next();
				target = (Target) hashTargetInstances.get(targetKey);

				/**
				 * Generate the GUID
				 */
				target.generateTargetGUIDProperty();

				/**
				 * Evaluate the dynamic properties
				 */
				target.evaluateDynProps(metadata.getDynProps());
			} catch (SAXException e) {
				// target is assigned before either call that can throw, so the logged name belongs
				// to the failing target; the loop then continues with the next target.
				String targetName = "";
				if (target != null) {
					targetName = target.getTargetName();
				}
				s_log.error(TargetsMsgID.ERR_EVAL_TARGET_PROPS, new String[] { targetName, strType }, e);
			} // try
		} // for
	} // evaluateTargetProperties()

	public HashMap getAllCustomTargets() {
		// Builds a map from type to (key to Target) holding only targets whose isDisabled() is
		// true. Types with no disabled targets are left out, so an all-enabled registry yields an
		// empty map. The result has the shape writeCustomTargets expects.
		HashMap hashCustomTargets = new HashMap();
		boolean empty = true;
		HashMap customTargets = null;
		String[] targetTypes = getTargetTypes();
		for (int type = 0; type < targetTypes.length; type++) {
			HashMap hashTargets = (HashMap) m_hashTargets.get(targetTypes[type]);
			if (hashTargets != null) {
				Set targetKeys = hashTargets.keySet();
				customTargets = new HashMap();
				empty = true;
				for (Iterator it = targetKeys.iterator(); it.hasNext();) {
					Vector targetKey = (Vector) it.next();
					Target target = (Target) hashTargets.get(targetKey);
					if (target.isDisabled()) {
						customTargets.put(targetKey, target);
						empty = false;
					}
				}

				if (!empty) {
					hashCustomTargets.put(targetTypes[type], customTargets);
				}
			}
		}
		return hashCustomTargets;
	}


	public Target getTarget(Vector targetKey, String targetType) {
		Target target = null;
		// Returns null when either the type or the key is unknown. Keys are Vectors, so the lookup
		// uses Vector.equals, which compares elements in order.
		HashMap hashTargets = (HashMap) m_hashTargets.get(targetType);
		if (hashTargets != null) {
			target = (Target) hashTargets.get(targetKey);
		}
		return target;
	}

	/**
	 * Return a collection of target instances of the specified type
	 * 
	 * @param strTargetType
	 *            String
	 * @return Target[]
	 */
	public Target[] getTargetInstances(String strTargetType) {
		// An unknown type yields an empty array, never null. The element order follows HashMap
		// iteration and is unspecified.
		Target listTargets[] = new Target[0];
		HashMap hashTargets = (HashMap) m_hashTargets.get(strTargetType);
		if (hashTargets != null) {
			Collection targets = hashTargets.values();
			listTargets = new Target[targets.size()];
			int i = 0;
			for (Iterator targetIter = targets.iterator(); targetIter.hasNext();) {
				listTargets[i] = (Target) targetIter.next();
				i++;
			}
			return listTargets;
		}
		return listTargets;
	} // getTargetInstances()

	/**
	 * Gets the normalized metadata representation for a given TargetType
	 * 
	 * @param strTargetType
	 *            String
	 * @return TargetMetadata
	 */
	public TargetMetadata getTargetMetadata(String strTargetType) {
		// Returns null until processTargetMetadata has loaded metadata for this type.
		return (TargetMetadata) m_hashTargetMetadata.get(strTargetType);
	} // getTargetMetadata()

	/**
	 * Returns Target Type Display String based on Target Type.
	 * 
	 * @param targetType
	 *            String
	 * @return String
	 */
	public String getTargetTypeDisplayName(String targetType) {
		// Returns an empty string, not null, when no metadata has been loaded for the type.
		String strDisplayName = "";
		TargetMetadata md = 
			(TargetMetadata) m_hashTargetMetadata.get(targetType);
		if (md != null) {
			strDisplayName = md.getTypeDisplayString();
		}
		return strDisplayName;
	} // getTargetTypeDisplayName()

	/**
	 * Returns array of target types currently supported
	 * 
	 * @return String[]
	 */
	public String[] getTargetTypes() {

		// After processTargetMetadata, only types whose metadata loaded remain in the registry.
		// The order is that of HashMap iteration.
		Set typeSet = m_hashTargets.keySet();
		String strResultArray[] = new String[typeSet.size()];
		int i = 0;
		for (Iterator iterType = typeSet.iterator(); iterType.hasNext();) {
			strResultArray[i] = (String) iterType.next();
			i++;
		}
		return strResultArray;
	} // getTargetTypes()

	/**
	 * Returns disabled or enabled targets
	 * 
	 * @param enabled
	 *            boolean
	 * @return Vector
	 */
	public Vector getTargets(boolean enabled) {
		Vector targets = new Vector();
		boolean targetEnabled = false;

		// get our supported target types
		Set typeSet = m_hashTargets.keySet();
		// cycle through target types
		for (Iterator iterType = typeSet.iterator(); iterType.hasNext();) {
			Target targetArr[] = getTargetInstances((String) iterType.next());
			// cycle through all targets of the given type
			for (int i = 0; i < targetArr.length; i++) {
				// The two tests below are mutually exclusive, so each target is added at most
				// once. Passing true selects targets with isDisabled() false; passing false
				// selects the disabled ones.
				targetEnabled = !targetArr[i].isDisabled();
				if (enabled && targetEnabled) { // return enabled
					targets.add(targetArr[i]);
				}
				if (!enabled && !targetEnabled) { // return disabled
					targets.add(targetArr[i]);
				}
			}
		}
		return targets;
	} // getTargets()

	/*
	 * Overrides an enabled/disabled setting for an existing target This could be
	 * a discovered or custom target
	 */
	public boolean overrideTarget(CustomTarget target) {
		boolean overridden = false;

		// Only the disabled flag of the given target is applied, and only to a registered target
		// of the same type and key. When no such target exists, nothing changes and false is
		// returned.
		Target discoveredTarget = getTarget(target.getTargetKey(), target.getTargetType());
		if (discoveredTarget != null) {
			discoveredTarget.disable(target.isDisabled());
			overridden = true;
		}
		return overridden;
	}

	private void processAgentTargets() throws CommandException {
		TargetsXMLParser parser = new TargetsXMLParser();
		String agentTargetsXML = 
			FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(), 
					UplinkPath.AGENT_EMD_PATH, TARGETS_XML });
		File file = new File(agentTargetsXML);
		// The agent file is read only when it is a non-empty regular file. A parse failure here is
		// swallowed, so a bad agent file never stops processing.
		if (file.isFile() && (file.length() != 0)) {
			try {
				readTargets(agentTargetsXML, parser);
			} catch (CommandException e) {
				/*
				 * A failure to parse the agent targets.xml is not fatal; it is
				 * only logged when debug logging is enabled.
				 */
				if (s_log.isEnabledFor(Logger.DEBUG)) {
					s_log.debug("Error in parsing agent targets.xml.");
					s_log.error(e);
				}
			}
		}
	}

	private void processCustomTargets() throws CommandException {
		// Uses CustomTargetsXMLParser. A missing or empty custom file is skipped, but unlike the
		// agent file, a parse failure propagates as CommandException.
		TargetsXMLParser parser = new CustomTargetsXMLParser();
		String customTargetsXML = 
			FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(), 
					UplinkPath.HOST_CONFIG_PATH, TARGETS_XML });
		File file = new File(customTargetsXML);
		if (file.isFile() && (file.length() != 0)) {
			readTargets(customTargetsXML, parser);
		}
	} // processCustomTargets()

	/**
	 * Removals are collected and applied after the loop, because removing from m_hashTargets while
	 * iterating its keySet would throw ConcurrentModificationException. A type is dropped when its
	 * metadata is undefined or fails to parse.
	 */
	public void processTargetMetadata() throws CommandException {
		// List of types we are getting rid of
		ArrayList typesToRemove = new ArrayList();

		// get our supported target types
		Set setTypes = m_hashTargets.keySet();

		for (Iterator iter = setTypes.iterator(); iter.hasNext();) {
			String strTargetType = (String) iter.next();
			try {
				if (s_log.isEnabledFor(Logger.DEBUG)) {
					s_log.debug(new StringBuffer().append("Getting the targetMetadata for ").append(
							strTargetType).toString());
				}

				if (!addTargetMetadata(strTargetType)) {
					typesToRemove.add(strTargetType);
				}
			} catch (TargetTypeUndefinedException e) {
				typesToRemove.add(strTargetType);
				// Retrieve and log out any CCRExceptions
				Throwable e1 = e;
				// Logs each throwable in the cause chain, but follows causes only through
				// CCRException. The first throwable that is not a CCRException is logged and ends
				// the walk.
				while (e1 != null) {
					s_log.error(e1);
					if (e1 instanceof CCRException) {
						e1 = e1.getCause();
					} else {
						e1 = null;
					}
				}

			}

		}

		// now remove the target types
		for (int i = 0; i < typesToRemove.size(); i++) {
			String type = (String) typesToRemove.get(i);
			m_hashTargets.remove(type);
		}
	} // processTargetMetadata()


	public void processTargets() throws CommandException {
		// The default file is required: if it is missing or malformed, readTargets throws before
		// the custom or agent files are read.
		String targetsXML = 
			FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(), 
					UplinkPath.HOST_DEFAULT_CONFIG_PATH, TARGETS_XML });

		TargetsXMLParser parser = new TargetsXMLParser();
		readTargets(targetsXML, parser);
		processCustomTargets();

		if (UplinkPath.gridAgentMode()) {
			processAgentTargets();
		}
	}

	/**
	 * Read the target information into the TargetManager
	 * 
	 * @throws CommandException
	 */
	private void readTargets(String targetsXML, TargetsXMLParser parser)
			throws CommandException {

		FileInputStream inputStream;

		try {
			inputStream = new FileInputStream(targetsXML);
			// createXMLReader throws SAXException if the named parser class cannot be loaded. That
			// failure is reported as a parse error.
			XMLReader xmlReader = XMLReaderFactory.createXMLReader("oracle.xml.parser.v2.SAXParser");

			xmlReader.setContentHandler(parser);
			InputSource targets = new InputSource(inputStream);
			try {
				// The content handler receives the parse events and keeps the resulting state. The
				// stream is closed whether the parse succeeds or fails.
				xmlReader.parse(targets);
			} finally {
				inputStream.close();
			}
		} catch (SAXException e) {
			throw new CommandException("Error parsing targets.xml", e);
		} catch (FileNotFoundException e) {
			StringBuffer sb = new StringBuffer();
			sb.append("Unable to access ");
			sb.append(targetsXML);
			throw new CommandException(sb.toString(), e);
		} catch (IOException e) {
			throw new CommandException("Error reading targets.xml", e);
		}
	} // readTargets()

	/**
	 * Writes the disabled targets to the custom targets.xml, going through a
	 * temporary file.
	 * 
	 * @param hashTargets
	 *            HashMap of target lists by target type
	 */
	public void writeCustomTargets(HashMap hashTargets) throws IOException {
		// Writes to tempTargets.xml first, then deletes targets.xml and renames the temp file over
		// it. If the rename fails, for example across filesystems, the temp file is copied over
		// and then deleted. An IOException during the swap removes the temp file and is rethrown.
		String tempTargetsXML = 
			FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(), 
					UplinkPath.HOST_CONFIG_PATH, TEMP_TARGETS_XML });
		String customTargetsXML = 
			FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(), 
					UplinkPath.HOST_CONFIG_PATH, TARGETS_XML });
		FileWriter fWriter = null;
		File tempFile = new File(tempTargetsXML);
		BufferedWriter bWriter = null;
		PrintWriter pWriter = null;
		try {
			fWriter = new FileWriter(tempTargetsXML);
			bWriter = new BufferedWriter(fWriter);
			pWriter = new PrintWriter(bWriter);
			writeTargetsToStream(pWriter, hashTargets);
		} finally {
			// PrintWriter.close also closes the writers it wraps, so the later close calls act on
			// writers that are already closed.
			if (pWriter != null) {
				pWriter.close();
			}
			if (bWriter != null) {
				bWriter.close();
			}
			if (fWriter != null) {
				fWriter.close();
			}
		}
		try {
			File targetsFile = new File(customTargetsXML);
			targetsFile.delete();
			if (tempFile.renameTo(targetsFile) == false) {
				Utils.copyFile(tempFile, targetsFile);
				tempFile.delete();
			}
		} catch (IOException e) {
			tempFile.delete();
			s_log.error(e);
			throw e;
		}
	} // writeCustomTargets()

	/**
	 * Writes targets to a stream.
	 * 
	 * @param pWriter
	 *            PrintWriter
	 * @param hashTargets
	 *            HashMap
	 */
	private void writeTargetsToStream(PrintWriter pWriter, HashMap hashTargets) {
		// hashTargets must map each type to a HashMap of Targets, as getAllCustomTargets returns.
		// Enabled targets are skipped, so passing the full registry still writes only disabled
		// ones inside the Targets root element.
		pWriter.println(XMLOps.createXMLDirective(true));
		pWriter.println(XMLOps.getStartTag(TARGETS));
		Set typeSet = hashTargets.keySet();
		Target target = null;
		Collection targets = null;
		Iterator itType = typeSet.iterator();
		while (itType.hasNext()) {
			targets = ((HashMap) hashTargets.get(itType.next())).values();
			for (Iterator targetIter = targets.iterator(); targetIter.hasNext();) {
				target = (Target) targetIter.next();
				if (target.isDisabled()) {
					pWriter.print(target.toXML());
				}
			}
		}
		pWriter.println(XMLOps.getEndTag(TARGETS));
	} // writeTargetsToStream()

	/**
	 * Keys are the disabled property names taken from m_disableSupportedColumns; the values are
	 * always null. The map is filled once by the constructor.
	 */
	public static HashMap 		m_disabledColumns = null;

	/**
	 * Only these properties are consulted by the constructor. Each one begins with
	 * DISABLE_COL_NAMESPACE followed by DISABLE_COL_DELIM.
	 */
	private static String m_disableSupportedColumns [] = new String [] {
		"ccr.metric.host.ecm_hw_nic.inet_address",
		"ccr.metric.host.ecm_hw_nic.mac_address"
	};

	static {
		// Static initialisers run in source order, so the null initialisers declared above have
		// already run. These assignments must therefore come here, before the constructor uses the
		// maps.
		m_disabledColumns = new HashMap();
		m_hashTargets = new HashMap();
		m_hashTargetMetadata = new HashMap();

		// The instance is created last, once the static maps above exist.
		m_instance = new TargetManager();
	}
}
