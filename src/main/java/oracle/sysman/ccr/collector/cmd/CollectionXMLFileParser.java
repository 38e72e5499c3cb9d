/*
 * SAX handler that parses a collection XML file in its constructor and records proxy settings from
 * the UPLOAD element. The constructor creates the parser, registers itself as the content handler
 * and turns off external entities where supported. It then parses the file and closes it. After
 * construction, the getters return whatever startElement recorded, and parse or IO failures come
 * out as a SAXException.
 */
package oracle.sysman.ccr.collector.cmd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Extracts proxy parameters from a collection XML file. The definition for a
 * proxy target is affected by the "PROXY" flag as well as the proxy home params in the UPLOAD
 * tag of the file.
 */
public class CollectionXMLFileParser extends DefaultHandler
{
    private static final String UPLOAD_TAG = "UPLOAD";
    /**
     * Defaults are used when no UPLOAD element carries a PROXY attribute: not a proxy target, with
     * empty strings for host and homes.
     */
    private boolean m_isProxyTarget = false;
    private String m_proxyHost = "";
    private String m_proxyHome = "";
    private String m_proxyCfgHome = "";

    public CollectionXMLFileParser(File collectionFile)
            throws SAXException
    {
        try
        {
            // createXMLReader throws a SAXException if the named parser class cannot be loaded;
            // the catch below adds the file name to it.
            XMLReader xmlReader =
                    XMLReaderFactory.createXMLReader(
                    "oracle.xml.parser.v2.SAXParser");
            xmlReader.setContentHandler(this);

            // Disable external entity resolution where the parser supports it
            try
            {
                xmlReader.setFeature(
                        "http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature(
                        "http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException e)
            {
                // parser does not support these features
            }

            FileInputStream collInputStream =
                    new FileInputStream(collectionFile);
            InputSource collInputSource = new InputSource(collInputStream);
            try
            {
                xmlReader.parse(collInputSource);
            }
            finally
            {
                // Closed in finally so that the file handle is released even when parsing throws.
                collInputStream.close();
            }
        }
        catch (IOException e)
        {
            // An IOException, such as a missing file, becomes a SAXException carrying only its
            // text, without the file name.
            throw new SAXException(e.toString());
        }
        catch (SAXException e)
        {
            // Also rewraps the SAXException thrown by startElement, so callers get the file name
            // with the message.
            throw new SAXException(
                    "Proxy parameter parsing failed for file " + collectionFile
                    .getName() + ". " + e.toString());
        }
    }

    public void endDocument()
            throws SAXException
    {
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
    }

    public String getProxyCfgHome()
    {
        return m_proxyCfgHome;
    }

    public String getProxyHome()
    {
        return m_proxyHome;
    }

    public String getProxyHost()
    {
        return m_proxyHost;
    }

    public boolean isProxyTarget()
    {
        return m_isProxyTarget;
    }

    public void startDocument()
            throws SAXException
    {
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attrib)
            throws SAXException
    {
        // Matched without regard to case, so "upload" also matches. Every matching element is
        // processed, and a later one overwrites the values from an earlier one.
        if (qName.equalsIgnoreCase(UPLOAD_TAG))
        {
            String proxyTargetAttrVal = attrib.getValue("PROXY");

            if (proxyTargetAttrVal != null)
            {
                // Boolean.valueOf gives true only for "true", ignoring case, so a value such as
                // "yes" marks the target as not a proxy and its proxy attributes are ignored.
                m_isProxyTarget = Boolean.valueOf(proxyTargetAttrVal)
                        .booleanValue();

                if (m_isProxyTarget)
                {
                    // getIndex checks only that the attributes are present, so PHOST="" passes
                    // this check.
                    if (attrib.getIndex("PHOST") == -1 || attrib.getIndex(
                            "PHOME") == -1)
                    {
                        throw new SAXException(
                                "For a proxy target, both PHOST and PHOME attributes must be present in the UPLOAD tag.");
                    }

                    m_proxyHost = attrib.getValue("PHOST");
                    m_proxyHome = attrib.getValue("PHOME");
                    // PCFGHOME is optional; when it is absent, getProxyCfgHome returns null from
                    // then on instead of the empty default.
                    m_proxyCfgHome =
                            attrib.getValue("PCFGHOME"); // may be either null or empty string
                }
            }
        }
    }
}
